package com.valdaza.apps.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose text is lit by a bright band that Shimmer sweeps across it. Without a running
 * Shimmer the text is drawn plainly.
 */
public class ShimmerTextView extends TextView {

	private LinearGradient mGradient;
	private Matrix mMatrix = new Matrix();
	private float mProgress;
	boolean mShimmering;

	public ShimmerTextView(Context context) {
		super(context);
	}

	public ShimmerTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Position of the band: 0 before the text, 1 past it. Called by Shimmer's animator. */
	public void setShimmerProgress(float progress) {
		mProgress = progress;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int color = getCurrentTextColor();
		mGradient = new LinearGradient(-w, 0, 0, 0, new int[] { color, 0xffffffff, color },
				new float[] { 0f, 0.5f, 1f }, Shader.TileMode.CLAMP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mShimmering && mGradient != null) {
			mMatrix.setTranslate(mProgress * 2 * getWidth(), 0);
			mGradient.setLocalMatrix(mMatrix);
			getPaint().setShader(mGradient);
		} else {
			getPaint().setShader(null);
		}
		super.onDraw(canvas);
	}
}
