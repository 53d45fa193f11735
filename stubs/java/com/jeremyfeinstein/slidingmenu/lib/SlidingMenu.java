package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library (not part of the app): the content fills the view; a menu
 * (and in LEFT_RIGHT mode a secondary menu on the right) lies over it, as wide as the view less the
 * behind offset, shown by showMenu() or a swipe from the edge (anywhere in TOUCHMODE_FULLSCREEN)
 * and hidden by showContent() or a tap on the content still in sight (with no behind offset the
 * menu covers it all, and the content is out of sight). It shows at once, without sliding or
 * parallax.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnClosedListener {
		public void onClosed();
	}

	private FrameLayout mContent, mMenu, mSecondaryMenu;
	private int mMode = LEFT, mTouchMode = TOUCHMODE_MARGIN, mBehindOffset, mShadowWidth;
	private Drawable mShadow, mSecondaryShadow;
	private boolean mSlidingEnabled = true;
	private OnClosedListener mOnClosedListener;
	private float mDownX;

	public SlidingMenu(Context context) {
		super(context);
		mContent = addFrame(Gravity.NO_GRAVITY);
		mMenu = addFrame(Gravity.LEFT);
		mSecondaryMenu = addFrame(Gravity.RIGHT);
		setWillNotDraw(false);
	}

	private FrameLayout addFrame(int gravity) {
		FrameLayout frame = new FrameLayout(getContext());
		frame.setVisibility(gravity == Gravity.NO_GRAVITY ? VISIBLE : GONE);
		if (gravity != Gravity.NO_GRAVITY) { // a menu hides what lies under it, as the window does
			int[] attrs = { android.R.attr.windowBackground };
			TypedArray windowBackground = getContext().obtainStyledAttributes(attrs);
			frame.setBackground(windowBackground.getDrawable(0));
			windowBackground.recycle();
		}
		addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity));
		return frame;
	}

	private static void setChild(FrameLayout frame, View view) {
		frame.removeAllViews();
		frame.addView(view);
	}

	/** Puts view in the content frame and returns this view, for the activity's setContentView. */
	public View setContent(View view) {
		setChild(mContent, view);
		return this;
	}

	public void setMenu(View view) {
		setChild(mMenu, view);
	}

	public void setSecondaryMenu(View view) {
		setChild(mSecondaryMenu, view);
	}

	public void setMode(int mode) {
		mMode = mode;
		if (mode != LEFT_RIGHT && mSecondaryMenu.getVisibility() == VISIBLE) showContent();
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchMode = touchMode;
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	/** Kept for the callers; the menu shows without parallax. */
	public void setBehindScrollScale(float scale) {
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		mShadow = getResources().getDrawable(resId);
	}

	public void setSecondaryShadowDrawable(int resId) {
		mSecondaryShadow = getResources().getDrawable(resId);
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mOnClosedListener = listener;
	}

	public boolean isMenuShowing() {
		return mMenu.getVisibility() == VISIBLE || mSecondaryMenu.getVisibility() == VISIBLE;
	}

	public void showMenu() {
		mSecondaryMenu.setVisibility(GONE);
		mMenu.setVisibility(VISIBLE);
		mContent.setVisibility(mBehindOffset > 0 ? VISIBLE : INVISIBLE);
		invalidate();
	}

	public void showSecondaryMenu() {
		if (mMode != LEFT_RIGHT) return;
		mMenu.setVisibility(GONE);
		mSecondaryMenu.setVisibility(VISIBLE);
		mContent.setVisibility(mBehindOffset > 0 ? VISIBLE : INVISIBLE);
		invalidate();
	}

	public void showContent() {
		boolean wasShowing = isMenuShowing();
		mMenu.setVisibility(GONE);
		mSecondaryMenu.setVisibility(GONE);
		mContent.setVisibility(VISIBLE);
		invalidate();
		if (wasShowing && mOnClosedListener != null) mOnClosedListener.onClosed();
	}

	public void toggle() {
		if (isMenuShowing()) showContent();
		else showMenu();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int menuWidth = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset);
		mMenu.getLayoutParams().width = menuWidth;
		mSecondaryMenu.getLayoutParams().width = menuWidth;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mMenu.getVisibility() == VISIBLE && mShadow != null) {
			mShadow.setBounds(mMenu.getRight(), 0, mMenu.getRight() + mShadowWidth, getHeight());
			mShadow.draw(canvas);
		} else if (mSecondaryMenu.getVisibility() == VISIBLE && mSecondaryShadow != null) {
			int left = mSecondaryMenu.getLeft();
			mSecondaryShadow.setBounds(left - mShadowWidth, 0, left, getHeight());
			mSecondaryShadow.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		if (isMenuShowing()) {
			// A touch on the content beside the menu closes it and goes no further.
			View menu = mMenu.getVisibility() == VISIBLE ? mMenu : mSecondaryMenu;
			if (x >= menu.getLeft() && x < menu.getRight()) return false;
			if (ev.getAction() == MotionEvent.ACTION_DOWN) showContent();
			return true;
		}
		if (!mSlidingEnabled || mTouchMode == TOUCHMODE_NONE) return false;
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = x;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			float margin = mTouchMode == TOUCHMODE_FULLSCREEN ? getWidth()
					: 32 * getResources().getDisplayMetrics().density;
			if (x - mDownX > slop && mDownX < margin) {
				showMenu();
				return true;
			}
			if (mDownX - x > slop && mDownX > getWidth() - margin && mMode == LEFT_RIGHT) {
				showSecondaryMenu();
				return true;
			}
		}
		return false;
	}

	/** Follows a swipe that started where no child took the touch. */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		onInterceptTouchEvent(ev);
		return mSlidingEnabled && mTouchMode != TOUCHMODE_NONE;
	}
}
