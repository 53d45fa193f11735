package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

/**
 * Stand-in for JazzyViewPager (not part of the app): a ViewPager that animates the pages registered
 * with setObjectForPosition while they scroll. Standard is the plain slide; Tablet turns the two
 * pages about their inner edges, up to 30 degrees.
 */
public class JazzyViewPager extends ViewPager {

	public enum TransitionEffect {
		Standard, Tablet
	}

	private static final float ROTATION = 30f;

	private TransitionEffect mEffect = TransitionEffect.Standard;
	private HashMap<Integer, View> mObjs = new HashMap<Integer, View>();

	public JazzyViewPager(Context context) {
		super(context);
	}

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(TransitionEffect effect) {
		mEffect = effect;
	}

	public void setObjectForPosition(View view, int position) {
		mObjs.put(position, view);
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		if (mEffect == TransitionEffect.Tablet) {
			View left = mObjs.get(position), right = mObjs.get(position + 1);
			if (left != null) {
				left.setPivotX(left.getWidth());
				left.setPivotY(left.getHeight() / 2f);
				left.setRotationY(ROTATION * offset);
			}
			if (right != null) {
				right.setPivotX(0);
				right.setPivotY(right.getHeight() / 2f);
				right.setRotationY(-ROTATION * (1 - offset));
			}
		}
		super.onPageScrolled(position, offset, offsetPixels);
	}
}
