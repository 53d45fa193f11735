package com.valdaza.apps.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Pie chart of slices given as percentages, drawn clockwise from 12 o'clock in the order added.
 */
public class PieChartView extends View {

	private static final int[] COLORS = { 0xff33b5e5, 0xff99cc00, 0xffffbb33, 0xffff4444,
			0xffaa66cc, 0xff0099cc, 0xff669900, 0xffff8800, 0xffcc0000, 0xff9933cc };

	/** The palette colour for the slice at index i; colours repeat after the palette's end. */
	public static int getNextColor(int i) {
		return COLORS[i % COLORS.length];
	}

	private List<double[]> mSlices = new ArrayList<double[]>();
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mOval = new RectF();

	public PieChartView(Context context) {
		super(context);
	}

	public void addSlice(double percent, int color) {
		mSlices.add(new double[] { percent, color });
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth(), getHeight());
		mOval.set(0, 0, size, size);
		float start = -90f;
		for (double[] slice : mSlices) {
			// A NaN percent (every entry 0 bytes) draws nothing.
			float sweep = (float) (slice[0] * 3.6);
			if (!(sweep > 0)) continue;
			mPaint.setColor((int) slice[1]);
			canvas.drawArc(mOval, start, sweep, true, mPaint);
			start += sweep;
		}
	}
}
