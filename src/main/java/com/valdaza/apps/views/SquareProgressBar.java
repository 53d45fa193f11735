/*
 * Stacks an ImageView under a SquareProgressView of the same size in a FrameLayout. The outer
 * setters write straight into the inner view's paint, progress and width fields and invalidate it;
 * onDraw turns those into a stroke width in pixels and a stretch of the border path.
 */
package com.valdaza.apps.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valdaza.liberty.toolboxprp.R;

/**
 * An image (R.id.imageView1) framed by a square border that is drawn clockwise from the top-left
 * corner as far as the progress, 0 to 100.
 */
public class SquareProgressBar extends FrameLayout {

	private ImageView mImageView;
	private SquareProgressView mProgressView;

	public SquareProgressBar(Context context) {
		this(context, null);
	}

	public SquareProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mImageView = new ImageView(context);
		mImageView.setId(R.id.imageView1);
		mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mProgressView = new SquareProgressView(context);
		addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mProgressView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public SquareProgressView getSquareProgressView() {
		return mProgressView;
	}

	public void setColor(int color) {
		mProgressView.mPaint.setColor(color);
		mProgressView.invalidate();
	}

	public void setImage(int resId) {
		mImageView.setImageResource(resId);
	}

	public void setProgress(double progress) {
		mProgressView.mProgress = progress;
		mProgressView.invalidate();
	}

	public void setProgress(int progress) {
		setProgress((double) progress);
	}

	/** Sets the border's width in dp; the image is inset by the same width. */
	public void setWidth(int widthInDp) {
		mProgressView.mWidthInDp = widthInDp;
		int px = (int) AndroidView.convertDpToPixel(widthInDp, getContext());
		// The padding keeps the image inside the border stroke.
		mImageView.setPadding(px, px, px, px);
		mProgressView.invalidate();
	}

	public static class SquareProgressView extends View {

		private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private double mProgress;
		/**
		 * Border width in dp, 10 until setWidth changes it.
		 */
		private double mWidthInDp = 10;

		public SquareProgressView(Context context) {
			super(context);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(0xff0099cc);
		}

		public double getWidthInDp() {
			return mWidthInDp;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float stroke = AndroidView.convertDpToPixel((float) mWidthInDp, getContext());
			// Nothing is drawn for a zero width or a progress of 0 or below.
			if (stroke <= 0 || mProgress <= 0) return;
			mPaint.setStrokeWidth(stroke);
			// The path runs along the middle of the stroke, half a stroke in from each edge, so
			// the whole stroke stays inside the view.
			float h = stroke / 2;
			Path border = new Path();
			border.moveTo(h, h);
			border.lineTo(getWidth() - h, h);
			border.lineTo(getWidth() - h, getHeight() - h);
			border.lineTo(h, getHeight() - h);
			border.close();
			PathMeasure measure = new PathMeasure(border, false);
			Path drawn = new Path();
			// Values over 100 are drawn as 100. On a 200 x 200 px view with a 20 px stroke the
			// corners sit at 10 and 190 and the length is 4 x 180 = 720; progress 50 takes 360,
			// the whole top edge and the whole right edge.
			float part = (float) Math.min(mProgress, 100) / 100f;
			// Copies the measured stretch from the path's start into drawn, beginning with a
			// moveTo.
			measure.getSegment(0, measure.getLength() * part, drawn, true);
			canvas.drawPath(drawn, mPaint);
		}
	}
}
