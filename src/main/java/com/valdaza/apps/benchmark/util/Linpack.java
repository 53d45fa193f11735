/*
 * Times a LINPACK-style solve of a dense 500-by-500 system and reports MFLOPS, elapsed time, a
 * normalized residual and a precision label. run_benchmark fills the matrix with matgen, then
 * factors it with dgefa (partial pivoting built on idamax, dscal and daxpy) and solves with dgesl,
 * timing only those two calls through second(). It then regenerates the same matrix and forms A·x
 * − b with dmxpy to check the answer. It also compares the rate against the previous run kept in
 * static fields, so successive calls report deltas. All routines treat a[k] as column k.
 */
package com.valdaza.apps.benchmark.util;

import com.valdaza.apps.cpu.control.util.CpuUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Linpack {

	/**
	 * Values are preformatted strings for display; freq is the maximum scaling frequency in MHz,
	 * read when the result is built.
	 */
	public static class BenchmarkResult {
		public String mflops;
		public String time;
		public String res;
		public String percision;
		public String mflopsLast;
		public String timeLast;
		public int freq;

		public BenchmarkResult(String mflops, String time, String res,
				String percision, String mflopsLast, String timeLast, int freq) {
			this.mflops = mflops;
			this.time = time;
			this.res = res;
			this.percision = percision;
			this.mflopsLast = mflopsLast;
			this.timeLast = timeLast;
			this.freq = freq;
		}
	}

	/**
	 * Origin of the benchmark clock in milliseconds; -1 marks it unset, and the first second()
	 * call fixes it for the life of the process.
	 */
	private static double second_orig = -1.0;

	/**
	 * Indices 0 to 6 number the seven BenchmarkResult fields in constructor order.
	 */
	public static final int MFLOPS = 0;
	public static final int TIME = 1;
	public static final int RES = 2;
	public static final int PERCISION = 3;
	public static final int MFLOPS_LAST = 4;
	public static final int TIME_LAST = 5;
	public static final int FREQ = 6;
	/**
	 * Results of the previous run_benchmark call in this process; run_benchmark treats zero as
	 * meaning there was no previous run.
	 */
	private static double mflops_prev;
	private static double time_prev;

	private static final double abs(double d) {
		return (d >= 0) ? d : -d;
	}

	/**
	 * Adds da times dx to dy over n elements from the given offsets; returns at once when n <= 0
	 * or da is 0, leaving dy unchanged.
	 */
	private static final void daxpy(int n, double da, double[] dx, int dx_off,
			int incx, double[] dy, int dy_off, int incy) {
		int i, ix, iy;
		if (n <= 0)
			return;
		if (da == 0.0)
			return;
		if (incx != 1 || incy != 1) {
			// A negative step starts at the far end, so with n = 4 and incx = -2, ix begins at 6
			// and walks 6, 4, 2, 0.
			if (incx >= 0)
				ix = 0;
			else
				ix = (-n + 1) * incx;
			if (incy >= 0)
				iy = 0;
			else
				iy = (-n + 1) * incy;
			for (i = 0; i < n; ++i) {
				dy[(iy + dy_off)] += da * dx[(ix + dx_off)];
				ix += incx;
				iy += incy;
			}
			return;
		}
		for (i = 0; i < n; ++i) {
			dy[(i + dy_off)] += da * dx[(i + dx_off)];
		}
	}

	/**
	 * Returns the dot product of n elements of dx and dy from the given offsets, or 0.0 when n <=
	 * 0; strides follow the same rules as daxpy.
	 */
	private static final double ddot(int n, double[] dx, int dx_off, int incx,
			double[] dy, int dy_off, int incy) {
		double dtemp = 0.0;
		if (n <= 0)
			return 0.0;
		int i, ix, iy;
		if (incx != 1 || incy != 1) {
			if (incx >= 0)
				ix = 0;
			else
				ix = (-n + 1) * incx;
			if (incy >= 0)
				iy = 0;
			else
				iy = (-n + 1) * incy;
			for (i = 0; i < n; ++i) {
				dtemp += dx[(ix + dx_off)] * dy[(iy + dy_off)];
				ix += incx;
				iy += incy;
			}
			return dtemp;
		}
		for (i = 0; i < n; ++i) {
			dtemp += dx[(i + dx_off)] * dy[(i + dy_off)];
		}
		return dtemp;
	}

	/**
	 * LU-factors the leading n-by-n block in place. For each column k it finds the
	 * largest-magnitude entry at or below the diagonal, records its row in ipvt[k] and swaps it
	 * onto the diagonal. It turns the rest of the column into negated multipliers, then updates
	 * each later column. Returns the index of a zero pivot if one is found, else 0; lda is not
	 * read.
	 */
	private static final int dgefa(double[][] a, int lda, int n, int[] ipvt) {

		int info = 0;

		int nm1 = n - 1;
		for (int k = 0; k < nm1; ++k) {
			double[] a_k = a[k];
			int kp1 = k + 1;

			// idamax works on the sub-column starting at row k, so its result is shifted by k to a
			// row index of the whole column.
			int l = idamax(n - k, a_k, k, 1) + k;
			ipvt[k] = l;

			// A zero pivot leaves the column unchanged and is only recorded in info; elimination
			// moves on to the next column.
			if (a_k[l] == 0) {
				info = k;

			} else {
				if (l != k) {
					double t = a_k[l];
					a_k[l] = a_k[k];
					a_k[k] = t;
				}

				double t = -1. / a_k[k];
				dscal(n - (kp1), t, a_k, kp1, 1);

				// The row swap chosen for column k is applied to every later column before t times
				// the multipliers is added to it.
				for (int j = kp1; j < n; ++j) {
					double[] a_j = a[j];
					t = a_j[l];
					if (l != k) {
						a_j[l] = a_j[k];
						a_j[k] = t;
					}
					daxpy(n - (kp1), t, a_k, kp1, 1, a_j, kp1, 1);
				}
			}
		}

		// The last column has nothing below its diagonal, so it pivots on itself.
		ipvt[n - 1] = n - 1;
		if (a[n - 1][n - 1] == 0) {
			info = n - 1;
		}
		return info;
	}

	/**
	 * Solves using the factors and pivots from dgefa, overwriting b with the solution. With job 0
	 * it applies the row swaps and multipliers forward, then back-substitutes with the upper
	 * triangle; any other job takes the separate transposed path.
	 */
	private static final void dgesl(double[][] a, int lda, int n, int[] ipvt,
			double[] b, int job) {

		int k;
		int l;

		double t;
		double[] a_k;

		int nm1 = n - 1;
		if (job == 0) {

			if (nm1 >= 1) {
				for (k = 0; k < nm1; ++k) {
					l = ipvt[k];
					t = b[l];
					if (l != k) {
						b[l] = b[k];
						b[k] = t;
					}
					daxpy(n - (k + 1), t, a[k], k + 1, 1, b, k + 1, 1);
				}
			}

			// k_inv runs from n-1 down to 0. Each entry is divided by its diagonal, and its
			// negated value times the column above the diagonal is added to the earlier entries.
			for (k = 0; k < n; ++k) {
				int k_inv = n - (k + 1);
				b[k_inv] /= a[k_inv][k_inv];
				t = -b[k_inv];
				daxpy(k_inv, t, a[k_inv], 0, 1, b, 0, 1);
			}
		} else {

			for (k = 0; k < n; ++k) {
				t = ddot(k, a[k], 0, 1, b, 0, 1);
				b[k] = (b[k] - t) / a[k][k];
			}

			if (nm1 >= 1) {
				int kb = 1;
				while (kb < nm1) {
					kb++;
					k = n - kb;
					l = k + 1;

					a_k = a[k];
					b[k] += ddot(n - (l), a_k, l, 1, b, l, 1);
					l = ipvt[k];
					if (l != k) {
						t = b[l];
						b[l] = b[k];
						b[k] = t;
					}
				}
			}
		}
	}

	/**
	 * Adds m times x to y, where m[j] is column j: y[i] gains x[j]*m[j][i] for j < n2 and i < n1.
	 * ldm is not read.
	 */
	private static final void dmxpy(int n1, double[] y, int n2, int ldm,
			double[] x, double[][] m) {
		for (int j = 0; j < n2; ++j) {
			for (int i = 0; i < n1; ++i)
				y[i] += x[j] * m[j][i];
		}
	}

	/**
	 * Multiplies n elements of dx from dx_off by da in place; nothing happens when n <= 0.
	 */
	private static final void dscal(int n, double da, double[] dx, int dx_off,
			int incx) {
		if (n <= 0)
			return;
		int i, nincx;
		if (incx != 1) {
			nincx = n * incx;
			for (i = 0; i < nincx; i += incx) {
				dx[(i + dx_off)] *= da;
			}
			return;
		}
		for (i = 0; i < n; ++i) {
			dx[(i + dx_off)] *= da;
		}
	}

	/**
	 * Returns the fixed double-precision epsilon scaled by |x|; run_benchmark passes 1.0 to get
	 * epsilon itself.
	 */
	private static final double epslon(double x) {
		// machine epsilon for double precision
		double a = 0.0;
		while (a == 0.0) {
			a = abs(-2.220446049250313E-16);
		}
		return a * abs(x);
	}

	/**
	 * Returns the zero-based position, relative to dx_off, of the largest-magnitude element among
	 * n; -1 when n < 1. Ties keep the earlier position because the test is strictly greater.
	 */
	private static final int idamax(int n, double[] dx, int dx_off, int incx) {
		int idamax;
		if (n < 1)
			idamax = -1;
		else if (n == 1)
			idamax = 0;
		else if (incx != 1) {
			int ix = 1 + incx;
			double dmax = abs(dx[dx_off + 0]);
			idamax = 0;
			for (int i = 1; i < n; ++i) {
				double d = abs(dx[ix + dx_off]);
				if (d > dmax) {
					idamax = i;
					dmax = d;
				}
				ix += incx;
			}
		} else {
			double dmax = abs(dx[dx_off + 0]);
			idamax = 0;
			for (int i = 1; i < n; ++i) {
				double d = abs(dx[i + dx_off]);
				if (d > dmax) {
					idamax = i;
					dmax = d;
				}
			}
		}
		return idamax;
	}

	/**
	 * Fills the n-by-n block from a fixed-seed congruential sequence, so every call yields the
	 * same matrix, with entries (init − 32768) / 16384 in [-2, 2). Sets b[i] to the sum of a[j][i]
	 * over j, so with a[j] as column j the exact solution is all ones. Returns the largest signed
	 * entry, not the largest absolute one.
	 */
	private static final double matgen(double[][] a, int lda, int n, double[] b) {
		int init = 1325;
		double norma = 0.0;
		for (int jcol = 0; jcol < n; ++jcol) {
			for (int icol = 0; icol < n; ++icol) {
				init = 3125 * init % 65536;
				a[icol][jcol] = (init - 32768.0) / 16384.0;
				if (a[icol][jcol] > norma)
					norma = a[icol][jcol];
			}
		}

		for (int jcol = 0; jcol < n; ++jcol)
			b[jcol] = 0.0;

		for (int jcol = 0; jcol < n; ++jcol) {
			for (int icol = 0; icol < n; ++icol)
				b[icol] += a[jcol][icol];
		}
		return norma;
	}

	public static BenchmarkResult run_benchmark() {

		int lda = 1001;
		int ldaa = 1000;
		int n = 500;

		double[][] a = new double[ldaa][lda];
		double[] b = new double[ldaa];
		double[] x = new double[ldaa];

		int[] ipvt = new int[ldaa];

		// Operation count for factor plus solve; with n = 500 this is 2·125e6/3 + 500000 ≈ 83.83
		// million.
		double ops = ((2. * n * n * n) / 3. + 2. * n * n);

		matgen(a, lda, n, b);

		// Only factor and solve are timed, at the millisecond resolution of second().
		double t1 = second();
		dgefa(a, lda, n, ipvt);
		dgesl(a, lda, n, ipvt, b, 0);
		double untime = second() - t1;

		double tm = untime;

		// Keeps the computed solution in x before b is overwritten.
		for (int i = 0; i < n; ++i) {
			x[i] = b[i];
		}
		// dgefa overwrote a with its factors, so the original matrix and right-hand side are
		// regenerated for the residual check; the fixed seed makes them identical.
		double norma = matgen(a, lda, n, b);

		// Negating b and then adding A·x leaves b = A·x − b, the residual vector.
		for (int i = 0; i < n; ++i) {
			b[i] = -b[i];
		}
		dmxpy(n, b, n, lda, x, a);

		double resid = 0.0;
		double normx = 0.0;
		for (int i = 0; i < n; ++i) {
			resid = (resid > abs(b[i])) ? resid : abs(b[i]);
			normx = (normx > abs(x[i])) ? normx : abs(x[i]);
		}
		double eps = epslon(1.0);

		// Scales the largest residual by n, the matrix measure, the solution size and epsilon.
		double residn = resid / (n * norma * normx * eps);

		// Rounds to 2 decimals by adding half a unit and truncating; a time of 0.4567 becomes
		// (int)46.17 / 100 = 0.46.
		resid = ((int) ((residn + 0.005) * 100)) / 100.;

		tm = ((int) ((0.005 + tm) * 100)) / 100.;

		// With 83.83 million operations and untime = 0.5 s, this gives 167.667.
		double mflops = ((int) ((ops / (1.0E6 * untime) + 0.0005) * 1000)) / 1000.;
		
		String mflops_diff = "";
		String time_diff = "";
		String percision = "";
		
		if(mflops_prev != 0) {
			// US symbols make the formatter emit '.' as the separator, which Double.valueOf needs
			// in any device locale; the round trip trims the difference to three decimals.
			double mflops_double_diff = Double.valueOf(new DecimalFormat("#.###", new DecimalFormatSymbols(Locale.US)).format(mflops - mflops_prev));
			// Positive differences get an explicit "+", negative ones keep their "-", and zero has
			// no sign.
			mflops_diff = ((mflops_double_diff > 0) ? "+" : "") + String.valueOf(mflops_double_diff);
		}
		if(time_prev != 0) {
			double time_double_diff = Double.valueOf(new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US)).format(tm - time_prev));
			time_diff = ((time_double_diff > 0) ? "+" : "") + String.valueOf(time_double_diff);
		}
		
		// A run within 10 percent of the previous rate, or a first run, reports epsilon; 105 after
		// 100 gives |5/105|·100 ≈ 4.8.
		if (abs((mflops - mflops_prev) / mflops * 100.0) < 10.0 || mflops_prev == 0)
			percision = Double.toString(eps);
		else
			percision = "Inaccurate Result";

		// Stored after the comparison, so the next call compares against this run.
		mflops_prev = mflops;
		time_prev = tm;
		
		return new BenchmarkResult(Double.toString(mflops),
				Double.toString(tm), Double.toString(resid), percision,
				mflops_diff, time_diff, CpuUtil.getScalingMaxFrequencyInMHz());
	}

	/**
	 * Returns seconds elapsed since the first call as a double; the first call itself returns 0.
	 */
	private static double second() {
		if (second_orig == -1.0) {
			second_orig = System.currentTimeMillis();
		}
		return (System.currentTimeMillis() - second_orig) / 1000;
	}
}
