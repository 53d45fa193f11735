/*
 * Animates a SquareProgressBar with a cycling rainbow color from a background thread, posting each
 * frame to the given Handler so view changes run on that handler's thread. start() installs tap
 * listeners and launches the loop. A tap sets runProgress, which drives one sweep from 100 down to
 * 1 and back to 100; otherwise the bar holds at 100 while its color keeps changing. stop() ends
 * the loop within about one 40 ms step.
 */
package com.valdaza.apps.views;

import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.jrummyapps.rominstaller.R;

public class SquareProgressRainbow {

	private SquareProgressBar progressBar;
	private ImageView imageView;
	private Handler mHandler;
	
	/**
	 * Volatile because listeners and stop() write these flags while the worker thread reads them.
	 */
	public volatile boolean stop = false;
	public volatile boolean runProgress = false;
	public boolean setColorFilter = false;
	
	public int r = 0, g = 192, b = 255;
	
	public SquareProgressRainbow(SquareProgressBar progressBar, Handler handler) {
		this.progressBar = progressBar;
		imageView = (ImageView) progressBar.findViewById(R.id.imageView1);
		mHandler = handler;
	}
	
	// Moves the color one step around the red-green-blue cycle
	private void nextRGB() {
		// Starting from 0,192,255 only the fourth check matches, so green falls by one per call
		// until 0, after which red rises; colors off these edges match nothing and stay fixed.
		if (r == 255 && g < 255 && b == 0) {
			g++;
		}
		if (g == 255 && r > 0 && b == 0) {
			r--;
		}
		if (g == 255 && b < 255 && r == 0) {
			b++;
		}
		if (b == 255 && g > 0 && r == 0) {
			g--;
		}
		if (b == 255 && r < 255 && g == 0) {
			r++;
		}
		if (r == 255 && b > 0 && g == 0) {
			b--;
		}
	}
	
	private void setListeners() {
		progressBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runProgress = !runProgress;
			}
		});

		progressBar.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				setColorFilter = !setColorFilter;
				// The posted frame only applies the tint while the flag is set, so turning it off
				// must clear it here.
				if (!setColorFilter && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
					imageView.setColorFilter(Color.TRANSPARENT);
				return true;
			}
		});
	}

	private void setSquareProgress(final int progress, final int color) {
		mHandler.post(new Runnable() {
			public void run() {
				progressBar.setColor(color);
				progressBar.setProgress(progress);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && setColorFilter) {
					imageView.setColorFilter(Color.argb(30, r, g, b));
				}
			}
		});
	}
	
	public int nextColor() {
		nextRGB();
		return Color.rgb(r, g, b);
	}
	
	public void start() {
		setListeners();
		new Thread() {
			public void run() {
				Looper.prepare();
				while (!stop) {
					if (runProgress) {
						// Cleared at once so a tap consumes one sweep; a tap during the sweep
						// queues another.
						runProgress = false;
						// 100 steps at 40 ms take about 4 seconds each way.
						for (int i = 100; i > 0; i--) {
							try {
								sleep(40);
							} catch (InterruptedException ie) {
							}
							if (stop) break;
							setSquareProgress(i, nextColor());
						}
						for (int i = 0; i <= 100; i++) {
							try {
								sleep(40);
							} catch (InterruptedException ie) {
							}
							if (stop) break;
							setSquareProgress(i, nextColor());
						}
					} else {
						try {
							sleep(40);
						} catch (InterruptedException ie) {
						}
						if (stop) break;
						setSquareProgress(100, nextColor());
					}
				}
			}
		}.start();
	}
	
	public void stop() {
		stop = true;
	}
	
}
