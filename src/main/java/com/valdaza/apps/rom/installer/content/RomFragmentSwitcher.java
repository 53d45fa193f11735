/*
 * Builds a navigation panel: a scrolling list of five items, each an icon and an uppercase title,
 * split by 1dp lines, sits above a row of three social icons pinned to the bottom right. Tapping
 * an item tints only that item's icon blue and marks it selected. It then passes the host listener
 * a fragment from RomFragments, chosen by the item's id. Tapping the already-selected item only
 * calls onClickedCurrentFragment. The social icons grey while pressed and open their link on
 * release. The listener is called without a null check, so one must be supplied.
 */
package com.valdaza.apps.rom.installer.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valdaza.apps.rom.installer.fragments.RomFragments;
import com.valdaza.apps.util.main.Util;
import com.valdaza.apps.util.ui.Font;
import com.valdaza.apps.views.AndroidView;
import com.jrummyapps.rominstaller.R;

public class RomFragmentSwitcher extends AndroidView {

	/**
	 * Blue tint for the selected item's icon; on click every other item's icon is tinted white.
	 */
	private static final int COLOR_HOLO_DARK = 0xff0099cc;

	/**
	 * Titles and icons are parallel arrays read with the same index. Each title id also becomes
	 * its item's view id, which onClick maps to a fragment, so both arrays must keep the same
	 * order and length.
	 */
	private static final int[] NAVIGATION_TITLE_IDS = { R.string.download_rom,
			R.string.backup_and_restore, R.string.falsh_recovery,
			R.string.rom_installer, R.string.rom_updates };

	private static final int[] NAVIGATION_DRAWABLE_IDS = {
			R.drawable.ic_action_download, R.drawable.ic_action_folder_open,
			R.drawable.ic_action_android, R.drawable.ic_action_add,
			R.drawable.ic_action_alarm };

	/**
	 * Implemented by the host, which performs the actual fragment transaction.
	 */
	public interface OnFragmentSwitchListener {

		public void onClickedCurrentFragment();

		public void onReplaceFragment(Fragment fragment);
	}

	private LinearLayout mMainLayout;

	private OnFragmentSwitchListener mOnFragmentSwitchListener;

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			// Tapping the highlighted item leaves the selection as it is and builds no new
			// fragment; the host is only notified.
			if (v.isSelected()) {
				mOnFragmentSwitchListener.onClickedCurrentFragment();
				return;
			}

			for (int i = 0; i < mMainLayout.getChildCount(); i++) {

				View view = mMainLayout.getChildAt(i);

				// Skips children that are not LinearLayouts, such as the plain View separators
				// added after each item.
				if (!(view instanceof LinearLayout)) {
					continue;
				}

				// If a child has no ImageView under R.id.icon, the cast or the tint call throws,
				// and that child is left unchanged while the loop continues.
				try {

					ImageView icon = (ImageView) view.findViewById(R.id.icon);

					int color = RomFragmentSwitcher.COLOR_HOLO_DARK;

					boolean selected = false;

					if (view == v) {
						color = RomFragmentSwitcher.COLOR_HOLO_DARK;
						selected = true;
					} else {
						color = Color.WHITE;
						selected = false;
					}

					view.setSelected(selected);
					// The tint is applied only from FROYO upward; older devices change only the
					// selected state.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
						icon.setColorFilter(color);
					}

				} catch (Exception e) {
					continue;
				}
			}

			// Item ids are the title string ids set in the constructor. For example, tapping the
			// first item (id R.string.download_rom) sends the ROM list fragment.
			int fragmentId = v.getId();

			if (fragmentId == R.string.download_rom) {
				mOnFragmentSwitchListener.onReplaceFragment(RomFragments
						.getRomListFragment());
			} else if (fragmentId == R.string.backup_and_restore) {
				mOnFragmentSwitchListener.onReplaceFragment(RomFragments
						.getBackupListFragment());
			} else if (fragmentId == R.string.falsh_recovery) {
				mOnFragmentSwitchListener.onReplaceFragment(RomFragments
						.getRecoveryListFragment());
			} else if (fragmentId == R.string.rom_installer) {
				mOnFragmentSwitchListener.onReplaceFragment(RomFragments
						.getRomInstallerFragment());
			} else {
				mOnFragmentSwitchListener.onReplaceFragment(RomFragments
						.getUpdateFragment());
			}
		}
	};

	private static final int LIST_ITEM_SEPERATOR_COLOR = 0xcc222222;

	public RomFragmentSwitcher(Activity activity,
			OnFragmentSwitchListener onFragmentSwitchListener) {
		// Uses a fresh LinearLayout as the root, which the other constructor requires.
		this(activity, new LinearLayout(activity), onFragmentSwitchListener);
	}

	public RomFragmentSwitcher(Context context, ViewGroup rootView,
			OnFragmentSwitchListener onFragmentSwitchListener) {

		super(context, rootView);

		mOnFragmentSwitchListener = onFragmentSwitchListener;

		LayoutInflater li = LayoutInflater.from(getContext());

		// The root must be a LinearLayout; any other ViewGroup makes this cast throw.
		LinearLayout mRootLayout = (LinearLayout) mRootView;
		ScrollView mScrollView = new ScrollView(getContext());
		mMainLayout = new LinearLayout(getContext());

		mRootLayout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mRootLayout.setOrientation(LinearLayout.VERTICAL);

		mRootLayout.setBackgroundResource(R.drawable.bg_repeat_gray);

		mMainLayout.setOrientation(LinearLayout.VERTICAL);
		mMainLayout.setBackgroundColor(0xff191919);

		// Each pass adds an item and then a separator, so five entries give ten children that
		// alternate item, separator.
		for (int i = 0; i < NAVIGATION_DRAWABLE_IDS.length; i++) {

			View listItem = li.inflate(R.layout.list_item_navigation, null,
					false);
			ImageView mIcon = (ImageView) listItem.findViewById(R.id.icon);
			TextView mTitle = (TextView) listItem.findViewById(R.id.title);
			View mView = new View(getContext());

			listItem.setId(NAVIGATION_TITLE_IDS[i]);

			mIcon.setImageResource(NAVIGATION_DRAWABLE_IDS[i]);
			mTitle.setText(getString(NAVIGATION_TITLE_IDS[i]).toUpperCase());

			// The first item starts highlighted, in the same state onClick would give it.
			if (i == 0) {
				listItem.setSelected(true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					mIcon.setColorFilter(COLOR_HOLO_DARK);
				}
			}

			listItem.setOnClickListener(mOnClickListener);

			mView
					.setLayoutParams(new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, convertDpToPx(1)));
			mView.setBackgroundColor(LIST_ITEM_SEPERATOR_COLOR);

			mMainLayout.addView(listItem);
			mMainLayout.addView(mView);
		}

		LinearLayout mSocialIconsLayout = new LinearLayout(getContext());
		ImageView mFacebookIcon = new ImageView(getContext());
		ImageView mTwitterIcon = new ImageView(getContext());
		ImageView mGooglePlusIcon = new ImageView(getContext());

		mFacebookIcon.setImageResource(R.drawable.apps_facebook);
		mTwitterIcon.setImageResource(R.drawable.apps_twitter);
		mGooglePlusIcon.setImageResource(R.drawable.apps_googleplus);

		View.OnTouchListener onSocialIconTouchListener = new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ImageView view = (ImageView) v;
					// Pressing lays a translucent grey over the icon.
					view.setColorFilter(0x77d0d0d0, PorterDuff.Mode.SRC_ATOP);
					break;
				// ACTION_UP has no break and falls through to ACTION_CANCEL, so after the link
				// opens the grey is cleared too; a cancelled touch only clears it.
				case MotionEvent.ACTION_UP:

					if (v == mFacebookIcon) {
						Util.likeValdaZaAppsFacebookPage(getContext());
					} else if (v == mTwitterIcon) {
						Util.followValdazaAppsOnTwitter(getContext());
					} else if (v == mGooglePlusIcon) {
						Intent googlePlus = new Intent(Intent.ACTION_VIEW,
								Uri
										.parse("https://community.example/u/0/communities/100000000000000000000"));
						startActivity(googlePlus);
					}
				case MotionEvent.ACTION_CANCEL:
					ImageView iv = (ImageView) v;
					iv.clearColorFilter();
					v.invalidate();
					break;
				}
				// Consuming every event, ACTION_DOWN included, is what makes the later ACTION_UP
				// arrive at this listener.
				return true;
			}
		};

		mFacebookIcon.setOnTouchListener(onSocialIconTouchListener);
		mTwitterIcon.setOnTouchListener(onSocialIconTouchListener);
		mGooglePlusIcon.setOnTouchListener(onSocialIconTouchListener);

		// All three icons share one params object: 55dp square, with 2dp side margins and an 8dp
		// bottom margin.
		int imageSize = convertDpToPx(55);
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
				imageSize, imageSize);
		iconParams.leftMargin = iconParams.rightMargin = convertDpToPx(2);
		iconParams.bottomMargin = convertDpToPx(8);

		mSocialIconsLayout.setOrientation(LinearLayout.HORIZONTAL);
		mSocialIconsLayout.addView(mFacebookIcon, iconParams);
		mSocialIconsLayout.addView(mTwitterIcon, iconParams);
		mSocialIconsLayout.addView(mGooglePlusIcon, iconParams);

		TextView mFollowUs = new TextView(getContext());
		LinearLayout.LayoutParams followUsParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Uses the icons' right margin so the label's right edge lines up with the last icon.
		followUsParams.rightMargin = iconParams.rightMargin;
		mFollowUs.setLayoutParams(followUsParams);
		mFollowUs.setText("FOLLOW US");
		mFollowUs.setTypeface(Font.getRobotoThin(getAssets()));
		mFollowUs.setGravity(Gravity.RIGHT);

		LinearLayout mSocialIconsMainLayout = new LinearLayout(getContext());
		mSocialIconsMainLayout.setOrientation(LinearLayout.VERTICAL);

		mSocialIconsMainLayout.addView(mFollowUs);
		mSocialIconsMainLayout.addView(mSocialIconsLayout);

		// Fixed ids let RelativeLayout rules refer to these views. The ABOVE rule below uses the
		// social layout's id, so the two values must stay equal.
		mScrollView.setId(135666053);
		mSocialIconsMainLayout.setId(287709574);

		RelativeLayout mainLayout = new RelativeLayout(getContext());
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		RelativeLayout.LayoutParams socialParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		socialParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		socialParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		socialParams.rightMargin = convertDpToPx(8);

		RelativeLayout.LayoutParams navigationParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Keeps the scroll view between the top and the social block, so a long list scrolls
		// instead of covering the icons.
		navigationParams.addRule(RelativeLayout.ABOVE, 287709574);
		navigationParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		mScrollView.addView(mMainLayout);

		mainLayout.addView(mScrollView, navigationParams);
		mainLayout.addView(mSocialIconsMainLayout, socialParams);

		mRootLayout.addView(mainLayout);

	}
}
