/*
 * Shows the ROM catalogue for the user's chosen build device as a sectioned list. A master
 * manifest is fetched once on a worker thread and cached in a static field, while a square
 * progress bar animates. It is then flattened into `mListItems`: uppercase category header
 * strings, each followed by its ROMs, plus an optional community section of sponsored websites.
 * `RomListAdapter` renders that mixed list. A tapped ROM opens a details screen. A tapped website
 * opens its URL or a dialog of its links. `onResume` rebuilds the list when the device, sort or
 * sponsored-site preferences have changed.
 */
package com.valdaza.apps.rom.installer.content;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.valdaza.adhelper.Ad;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.rom.installer.activities.RomDetailsActivity;
import com.valdaza.apps.rom.installer.fragments.RomDetailsFragment;
import com.valdaza.apps.rom.installer.manifests.parser.RomParser;
import com.valdaza.apps.rom.installer.manifests.types.MasterRomManifest;
import com.valdaza.apps.rom.installer.manifests.types.RomManifestInfo;
import com.valdaza.apps.rom.installer.manifests.types.SponsoredWebsite;
import com.valdaza.apps.rom.installer.premium.PremiumVersion;
import com.valdaza.apps.rom.installer.util.RomPrefs;
import com.valdaza.apps.util.download.NetworkUtil;
import com.valdaza.apps.util.ui.Font;
import com.valdaza.apps.views.Shimmer;
import com.valdaza.apps.views.ShimmerTextView;
import com.valdaza.apps.views.SquareProgressBar;
import com.jrummyapps.rominstaller.R;
import com.socialize.ViewUtils;
import com.socialize.entity.Entity;
import com.socialize.error.SocializeException;
import com.socialize.listener.view.ViewAddListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class MasterRomList extends AndroidContent implements AdapterView.OnItemClickListener {

	/**
	 * Total milliseconds shared out across the border-thinning steps after loading, divided by the
	 * starting border width in dp.
	 */
	private static final int POST_PROGRESS_DELAY = 100;
	/**
	 * Milliseconds slept between successive one-percent progress updates.
	 */
	private static final int PROGRESS_UPDATE_SPEED = 10;
	
	/**
	 * Static so every later instance reuses the parsed manifest and skips the network fetch in
	 * `load`.
	 */
	public static MasterRomManifest sMasterRomManifest;
	/**
	 * First visible row saved before opening ROM details and restored when the list is shown
	 * again; `onDestroy` resets it to 0.
	 */
	public static int sScrollPosition = 0;
	
	private ListView mListView;
	private RomPrefs mRomPrefs;
	private SquareProgressBar mSquareProgress;
	private ShimmerTextView mShimmerTextView;
	
	private boolean mDoneLoading;
	private int mProgress;
	
	/**
	 * Mixed list: String entries are section headers, and `RomManifestInfo` and `SponsoredWebsite`
	 * entries are rows; the adapter branches on each element's runtime type.
	 */
	private List<Object> mListItems = new ArrayList<Object>();
	private RomListAdapter mAdapter;
	private Ad mAd;
	
	private String mBuildDevice;
	private boolean mShowPremiumText;
	private boolean mShowSponsoredWebsites = true;
	/**
	 * -1 means keep the manifest's order; any other value is passed to `RomManifestComparator`.
	 */
	private int mSortOrder = -1;
	
	public MasterRomList(Activity context, LayoutInflater inflater, ViewGroup parent) {
		this(context, inflater.inflate(R.layout.master_rom_list, parent, false));
	}
	
	public MasterRomList(Context context, View view) {
		super(context, view);
		init();
	}

	protected void init() {
		mSquareProgress = (SquareProgressBar) findViewById(R.id.square_progress);
		mListView = (ListView) findViewById(android.R.id.list);
		mShimmerTextView = (ShimmerTextView) findViewById(R.id.text);
		mRomPrefs = new RomPrefs(getContext());
		mBuildDevice = mRomPrefs.getBuildDevice();
		// The default of -1 leaves ROMs unsorted until the user picks a sort type.
		mSortOrder = mRomPrefs.getInt("rom_list_sort_type", -1);
		mShowSponsoredWebsites = mRomPrefs.getBoolean("show_sponsored_websites", true);
		
		mListView.setOnItemClickListener(this);
		
		// Free, Basic and Developer users see the premium marker on premium ROMs; Premium and Gold
		// users do not.
		switch (PremiumVersion.getUser(mContext)) {
			case Free:
			case Basic:
			case Developer:
				mShowPremiumText = true;
				break;
			case Premium:
			case Gold:
				mShowPremiumText = false;
				break;
			default:
				break;
		}
		// When ads are off, the ad container is hidden so it takes no layout space.
		if (PremiumVersion.showAds(getContext())) {
			mAd = new Ad(getActivity(), (LinearLayout) findViewById(R.id.default_ad), R.drawable.ad);
			mAd.loadAdFromJSON();
		} else {
			findViewById(R.id.default_ad).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Posted to the UI handler once items are ready or the fetch has ended. An empty list leaves
	 * the progress views up and replaces the text with an error; otherwise both fade out and the
	 * list is revealed.
	 */
	private Runnable mOnFinishedLoadingRunnable = new Runnable() {
		
		@Override
		public void run() {
			// A new adapter is built on each run, so it reads whatever `mListItems` holds at that
			// moment.
			mAdapter = new RomListAdapter(getContext());
			mListView.setAdapter(mAdapter);
			mListView.setFastScrollEnabled(true);
			if (mListItems.isEmpty()) {
				mShimmerTextView.setText(R.string.error_retrieving_rom_list);
				mShimmerTextView.setTextSize(24f);
				return;
			}
			
			setSavedScrollPosition();
			
			// One fade-out instance drives both views, and its end callback swaps their visibility
			// for the list's.
			Animation animationOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
		    animationOut.setAnimationListener(new Animation.AnimationListener() {
		        @Override
		        public void onAnimationStart(Animation animation) {}
	
		        @Override
		        public void onAnimationRepeat(Animation animation) {}
	
		        @Override
		        public void onAnimationEnd(Animation animation) {
		            mSquareProgress.setVisibility(View.GONE);
		            mShimmerTextView.setVisibility(View.GONE);
		            mListView.setVisibility(View.VISIBLE);
		        }
		    });
		    mSquareProgress.startAnimation(animationOut);
		    mShimmerTextView.startAnimation(animationOut);
		}
	};
	
	// Method to pause execution
	private void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {}
	}
	
	/**
	 * The value goes into `mProgress` before posting, so the UI runnable applies the latest stored
	 * value when it runs. The completion loop in `load` also resumes counting from that field.
	 */
	private void updateSquareProgress(int progress) {
		mProgress = progress;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mSquareProgress.setProgress(mProgress);
			}
		});
	}

	/**
	 * A changed build device triggers a full `load`; with a cached manifest, that only regroups
	 * items for the new device.
	 */
	public void onResume() {
		String newBuildDevice = mRomPrefs.getBuildDevice();
		if (!mBuildDevice.equals(newBuildDevice)) {
			mBuildDevice = newBuildDevice;
			load();
		} else {
			// Falls back to the current order, so a missing preference never counts as a change.
			int newSortOrder = mRomPrefs.getInt("rom_list_sort_type", mSortOrder);
			boolean newShowSponsoredWebsites = mRomPrefs.getBoolean("show_sponsored_websites", true);
			boolean notify = false;
			// A sort change is only taken while loaded, so a fetch still running keeps its order
			// until a later resume.
			if (newSortOrder != mSortOrder && mDoneLoading) {
				mSortOrder = newSortOrder;
				notify = true;
			}
			if (newShowSponsoredWebsites != mShowSponsoredWebsites) {
				mShowSponsoredWebsites = newShowSponsoredWebsites;
				notify = true;
			}
			// Items are rebuilt in place and the existing adapter is told to refresh.
			if (mDoneLoading && notify) {
				loadListItems();
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * With a cached manifest, the list is built at once and revealed. Otherwise a progress screen
	 * is shown and two threads start: one animates simulated progress, and the other fetches,
	 * builds items, and runs the finishing animation.
	 */
	public void load() {
		if (sMasterRomManifest != null) {
			loadListItems();
			mDoneLoading = true;
			mHandler.post(mOnFinishedLoadingRunnable);
		} else {
			// The list stays hidden until the finishing runnable's fade-out ends.
			mListView.setVisibility(View.GONE);
			mSquareProgress.setImage(R.drawable.square_progress_image);
			mSquareProgress.setColor(getColor(R.color.ics));
			mSquareProgress.setWidth(5);
			mSquareProgress.setProgress(0);
			mSquareProgress.setVisibility(View.VISIBLE);
			mDoneLoading = false;
			mProgress = 0;
			mShimmerTextView.setText(R.string.loading);
			mShimmerTextView.setTypeface(Font.getRobotoThin(getAssets()), Typeface.BOLD);
			mShimmerTextView.setTextSize(32f);
			mShimmerTextView.setVisibility(View.VISIBLE);
			Shimmer shimmer = new Shimmer();
			shimmer.setRepeatCount(0);
			shimmer.setDuration(1100);
			shimmer.start(mShimmerTextView);
			// Simulated progress: up to 98 steps of 10 ms, reaching at most 97 after about one
			// second. It stops as soon as `mDoneLoading` is set, so real completion takes over.
			new Thread() {
				@Override
				public void run() {
					for (int i = 0; i < 98; i++) {
						pause(PROGRESS_UPDATE_SPEED);
						if (mDoneLoading) {
							break;
						}
						updateSquareProgress(i);
					}
				}
			}.start();
			// The fetch and item build happen off the UI thread; every view update goes through
			// `mHandler`.
			new Thread() {
				public void run() {
					try {
						sMasterRomManifest = RomParser
								.getMasterRomManifest("https://rom-manifests.example/android/ROM/manifests/master_rom_manifest.js");
						
						loadListItems();
						
						// Setting this stops the simulated-progress thread at its next check.
						mDoneLoading = true;
						
						// Finishes the bar from the current value. For example, from 40 it runs 61
						// steps of 10 ms, about 0.6 s, to reach 100.
						for (int i = mProgress; i <= 100; i++) {
							pause(PROGRESS_UPDATE_SPEED);
							updateSquareProgress(i);
						}
						
						// Animate square thinning effect
						int startWidth = (int) mSquareProgress.getSquareProgressView().getWidthInDp();
						// Integer division: a 5 dp border gives a 20 ms delay for each of 6 steps
						// (5 down to 0). Widths above 100 give a delay of 0.
						int delay = POST_PROGRESS_DELAY / startWidth;
						for (int i = startWidth; i >= 0; i--) {
							pause(delay);
							// Copied into a final local because the posted runnable runs later and
							// captures this iteration's width.
							final int newWidthInDp = i;
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mSquareProgress.setWidth(newWidthInDp);
								}
							});
						}
						
					} catch (Exception e) {}
					// Runs whether or not the fetch threw. A failed fetch leaves `mListItems`
					// empty, and the runnable then shows the error text.
					mHandler.post(mOnFinishedLoadingRunnable);
				};
			}.start();
		}
	}
	
	/**
	 * Section order is: featured, ROMs and extras first, then every other ROM category in order of
	 * first appearance. Each category is uppercased, so "Kernels" and "kernels" share one header.
	 * A category with no supported ROMs for the device gets no header.
	 */
	private void loadListItems() {
		mListItems.clear();
		List<String> categories = new ArrayList<String>();
		categories.add(getString(R.string.featured).toUpperCase());
		categories.add(getString(R.string.roms).toUpperCase());
		categories.add(getString(R.string.extras).toUpperCase());
		List<RomManifestInfo> romList = sMasterRomManifest.getSupportedRoms(mBuildDevice);
		for (RomManifestInfo r : romList) {
			final String category = r.category.toUpperCase();
			if (!categories.contains(category)) {
				categories.add(category);
			}
		}
		for (String category : categories) {
			// Skips a category whose header string is already in the list, so no section appears
			// twice.
			if (!mListItems.contains(category)) {
				List<RomManifestInfo> list = sMasterRomManifest.getSupportedRomsByCategory(mBuildDevice,
						category);
				if (!list.isEmpty()) {
					mListItems.add(category);
					// Sorting applies within each category only; section order is unchanged.
					if (mSortOrder != -1) {
						Collections.sort(list, new RomManifestInfo.RomManifestComparator(mSortOrder));
					}
					for (RomManifestInfo rom : list) {
						mListItems.add(rom);
					}
				}
			}
		}
		// The community header is added as a String like the others; the adapter uppercases it
		// when drawing.
		if (mShowSponsoredWebsites && !sMasterRomManifest.websites.isEmpty()) {
			mListItems.add(getString(R.string.community));
			mListItems.addAll(sMasterRomManifest.websites);
		}
	}
	
	/**
	 * Returns this so calls can be chained. The new order takes effect on the next
	 * `loadListItems`.
	 */
	public MasterRomList setSortOrder(int sortOrder) {
		mSortOrder = sortOrder;
		return this;
	}
	
	public MasterRomList setShowSponsoredWebsites(boolean show) {
		mShowSponsoredWebsites = show;
		return this;
	}
	
	/**
	 * Adapter over the shared `mListItems`. Header strings use a header layout, and ROM and
	 * website rows share one row layout built around a `ViewHolder`.
	 */
	private class RomListAdapter extends BaseAdapter {
		
		protected Context mContext;
		protected LayoutInflater mInflater;
		protected Typeface mRegFont;
		protected Typeface mTitleFont;
		
		public RomListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
			AssetManager am = context.getAssets();
			mTitleFont = Font.getRobotoRegular(am);
			mRegFont = Font.getRobotoLight(am);
		}

		@Override
		public int getCount() {
			return mListItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mListItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids come from the item's hash, so equal items report equal ids.
			return getItem(position).hashCode();
		}
		
		@Override
		public int getViewTypeCount() {
			// Must match the distinct values `getItemViewType` returns, 0 and 1, so recycled views
			// go to the right type.
			return 2;  // type normal row & type section header
		}
		
		@Override
		public int getItemViewType(int position) {
			Object obj = getItem(position);
			if (obj instanceof RomManifestInfo || obj instanceof SponsoredWebsite) {
				return 0;  // normal row
			} else if (obj instanceof String) {
				return 1;  // section header
			} else {
				return 0;
			}
		}
		
		class SectionHolder {
			TextView headerText;
		}
		
		class ViewHolder {
			ImageView imageView;
			TextView titleText;
			TextView summaryText;
			TextView premiumText;
		}
		
		/**
		 * The inflated view's id is set to its layout resource id. A recycled view is reused only
		 * when that id matches the layout this item needs; otherwise a new one is inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder holder = null;
				SectionHolder sectionHolder = null;
				int layout = 0;
				Object obj = getItem(position);
				if (obj instanceof RomManifestInfo || obj instanceof SponsoredWebsite) {
					layout = R.layout.list_item_rom_manifest;
				} else if (obj instanceof String) {
					layout = R.layout.pinned_section_header_holo;
				}
				
				if (convertView == null || convertView.getId() != layout) {
					if (layout == R.layout.list_item_rom_manifest) {
						convertView = mInflater.inflate(R.layout.list_item_rom_manifest, null);
						holder = new ViewHolder();
						holder.imageView = (ImageView) convertView.findViewById(R.id.rom_icon);
						holder.titleText = (TextView) convertView.findViewById(R.id.rom_name);
						holder.summaryText = (TextView) convertView.findViewById(R.id.rom_info);
						holder.premiumText = (TextView) convertView.findViewById(R.id.premium_indicator);
					} else if (layout == R.layout.pinned_section_header_holo) {
						convertView = mInflater.inflate(R.layout.pinned_section_header_holo, null);
						sectionHolder = new SectionHolder();
						sectionHolder.headerText = (TextView) convertView.findViewById(R.id.section_header_text);
					} else {
						return null;
					}
					convertView.setId(layout);
					// The tag holds whichever holder was just built, and the reuse branch casts it
					// back by layout.
					convertView.setTag(holder != null ? holder : sectionHolder);
				} else {
					if (layout == R.layout.list_item_rom_manifest) {
						holder = (ViewHolder) convertView.getTag();
					} else if (layout == R.layout.pinned_section_header_holo) {
						sectionHolder = (SectionHolder) convertView.getTag();
					} else {
						return null;
					}
				}

				if (obj instanceof RomManifestInfo) {
					RomManifestInfo romManifest = (RomManifestInfo) obj;
					// An empty icon URL shows the default icon. Otherwise Picasso loads the URL
					// and shows the default as a placeholder meanwhile.
					if (TextUtils.isEmpty(romManifest.iconUrl)) {
						holder.imageView.setImageResource(R.drawable.default_rom_icon);
					} else {
						Picasso.with(mContext).load(romManifest.iconUrl)
							.placeholder(R.drawable.default_rom_icon)
							.into(holder.imageView);
					}
					if (TextUtils.isEmpty(romManifest.summary)) {
						holder.summaryText.setVisibility(View.GONE);
					} else {
						// Newlines become HTML breaks, because `Html.fromHtml` would otherwise
						// collapse them.
						String info = romManifest.summary.replaceAll("\n", "<br>");
						holder.summaryText.setText(Html.fromHtml(info));
						holder.summaryText.setVisibility(View.VISIBLE);
					}
					// Guarded because the row layout might not contain the premium indicator view.
					if (holder.premiumText != null) {
						holder.premiumText.setVisibility(romManifest.isPremium && mShowPremiumText ? View.VISIBLE : View.GONE);
					}
					holder.titleText.setText(romManifest.name);
					holder.titleText.setTypeface(mTitleFont);
					holder.summaryText.setTypeface(mRegFont);
				} else if (obj instanceof SponsoredWebsite) {
					// The marker is hidden on website rows, since a recycled row may still show it
					// from a ROM.
					if (holder.premiumText != null) {
						holder.premiumText.setVisibility(View.GONE);
					}
					SponsoredWebsite website = (SponsoredWebsite) obj;
					if (TextUtils.isEmpty(website.iconUrl)) {
						holder.imageView.setImageResource(R.drawable.default_rom_icon);
					} else {
						Picasso.with(mContext).load(website.iconUrl)
							.placeholder(R.drawable.default_rom_icon)
							.into(holder.imageView);
					}
					if (TextUtils.isEmpty(website.summary)) {
						holder.summaryText.setVisibility(View.GONE);
					} else {
						String info = website.summary.replaceAll("\n", "<br>");
						holder.summaryText.setText(Html.fromHtml(info));
						holder.summaryText.setVisibility(View.VISIBLE);
					}
					holder.titleText.setText(website.name);
					holder.titleText.setTypeface(mTitleFont);
					holder.summaryText.setTypeface(mRegFont);
				} else if (obj instanceof String) {
					sectionHolder.headerText.setText(((String) obj).toUpperCase());
					sectionHolder.headerText.setTypeface(mTitleFont);
				}

				return convertView;
			} catch (Exception e) {
				return null;
			}
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row's current icon is passed on, so the website dialog can reuse it for its first
		// entry.
		Object obj = mAdapter.getItem(position);
		// Section headers have no icon view
		ImageView iconView = (ImageView) view.findViewById(R.id.rom_icon);
		Drawable icon = iconView != null ? iconView.getDrawable() : null;
		if (obj instanceof SponsoredWebsite) {
			showWebsiteDetails((SponsoredWebsite) obj, icon);
		} else if (obj instanceof RomManifestInfo) {
			RomManifestInfo romManifestInfo = (RomManifestInfo) obj;
			loadRomDetails(romManifestInfo, icon);
		}
	}
	
	private void loadRomDetails(RomManifestInfo romManifestInfo, Drawable icon) {
		// Saved so returning to this list scrolls back to the same place through
		// `setSavedScrollPosition`.
		MasterRomList.sScrollPosition = mListView.getFirstVisiblePosition();
		Intent intent = new Intent(getContext(), RomDetailsActivity.class);
		intent.putExtra(RomDetailsActivity.EXTRA_ROM_MANIFEST_INFO, romManifestInfo);
		// If starting the activity throws, the details open instead as a fragment inside the
		// sliding menu's content frame, with slide animations. That fragment is on the back stack
		// so Back returns here.
		try {
			startActivity(intent);
		} catch (Exception e) {
			FragmentTransaction transaction = ((SlidingFragmentActivity) getActivity()).getSupportFragmentManager().beginTransaction();
			transaction.setCustomAnimations(R.anim.fragment_slide_left_enter,
					R.anim.fragment_slide_left_exit,
					R.anim.fragment_slide_right_enter,
					R.anim.fragment_slide_right_exit);
			transaction.replace(R.id.content_frame, new RomDetailsFragment(romManifestInfo));
			transaction.addToBackStack(null);
			transaction.commit();
		}	
	}
	
	private void showWebsiteDetails(final SponsoredWebsite website, Drawable icon) {
		final String facebookUrl = website.facebookUrl;
		final String twitterUrl = website.twitterUrl;
		final String googlePlusUrl = website.googlePlusUrl;
		final String packageName = website.packageName;
		final String youtubeUrl = website.youtubeUrl;
		
		// Records a view of the site through Socialize, keyed by name and URL. Both callbacks are
		// empty, so the outcome does not affect what follows.
		Entity entity = new Entity(website.name, website.url);
		ViewUtils.view(getActivity(), entity, new ViewAddListener() {

			@Override
			public void onCreate(com.socialize.entity.View view) {}

			@Override
			public void onError(SocializeException error) {}
		});
		// With no social, store or package link, the dialog is skipped and the site URL opens
		// directly.
		if (TextUtils.isEmpty(twitterUrl) && TextUtils.isEmpty(facebookUrl) && TextUtils.isEmpty(googlePlusUrl)
				&& TextUtils.isEmpty(packageName)) {
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(website.url)));
		} else {

			// The first entry is always the site itself, labelled by its name. Other entries are
			// added only for non-empty links.
			final List<EasyDialog.ListItem> items = new ArrayList<EasyDialog.ListItem>();
			Resources res = getResources();
			items.add(new EasyDialog.ListItem(icon, website.name));
			
			if (!TextUtils.isEmpty(facebookUrl)) {
				Drawable fb = res.getDrawable(R.drawable.apps_facebook);
				items.add(new EasyDialog.ListItem(fb, getActivity().getString(R.string.facebook)));
			}
			if (!TextUtils.isEmpty(twitterUrl)) {
				Drawable twitter = res.getDrawable(R.drawable.apps_twitter);
				items.add(new EasyDialog.ListItem(twitter, getActivity().getString(R.string.twitter)));
			}
			if (!TextUtils.isEmpty(googlePlusUrl)) {
				Drawable googleplus = res.getDrawable(R.drawable.apps_googleplus);
				items.add(new EasyDialog.ListItem(googleplus, getActivity().getString(R.string.google_plus)));
			}
			if (!TextUtils.isEmpty(youtubeUrl)) {
				Drawable youtube = res.getDrawable(R.drawable.apps_youtube_old);
				items.add(new EasyDialog.ListItem(youtube, getActivity().getString(R.string.youtube)));
			}
			if (!TextUtils.isEmpty(packageName)) {
				Drawable playstore = res.getDrawable(R.drawable.apps_googleplaystore);
				items.add(new EasyDialog.ListItem(playstore, getActivity().getString(R.string.google_play)));
			}
			
			new EasyDialog.Builder(mContext).setTitle(website.name).setSubtitle(website.summary)
					.setCanceledOnTouchOutside(true).setItems(items, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Clicks are matched by label text, so the site entry is tested first.
							// A site whose name equals a link label opens its own URL.
							final String item = items.get(which).label;
							if (item.equals(website.name)) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(website.url)));
							} else if (item.equals(getString(R.string.youtube))) {
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeUrl)));
							} else if (item.equals(getString(R.string.facebook))) {
								try {
									// The page is looked up only when the social app is installed.
									// If it is missing, `NameNotFoundException` opens the web URL
									// instead.
									if (getPackageManager().getPackageInfo("com.facebook.katana", 0) != null) {
										new Thread() {
											public void run() {
												try {
													// Turns the page URL into a graph query and reads
													// the page id. On success, `facebookUrl` is
													// rewritten to an app deep link that later clicks
													// reuse. On failure, the original URL is kept.
													JSONObject json = new JSONObject(
															NetworkUtil.readFromUrl(website.facebookUrl.replaceFirst("www",
																	"graph")));
													String id = json.getString("id");
													website.facebookUrl = "fb://page/" + id;
												} catch (Exception e) {}
												
												// The intent starts from the UI thread after the
												// background lookup, whether or not it succeeded.
												runOnUiThread(new Runnable() {

													@Override
													public void run() {
														startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(website.facebookUrl)));
													}
												});
											};
										}.start();
									}
								} catch (PackageManager.NameNotFoundException e) {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(website.facebookUrl)));
								}
							} else if (item.equals(getString(R.string.twitter))) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(website.twitterUrl)));
							} else if (item.equals(getString(R.string.google_plus))) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(website.googlePlusUrl)));
							} else if (item.equals(getString(R.string.google_play))) {
								// Launches the installed app first. If that throws, for example
								// because no launch intent exists, it falls back to the store
								// details page. A missing store handler is ignored.
								try {
									startActivity(getContext().getPackageManager().getLaunchIntentForPackage(packageName));
								} catch (Exception e) {
									try {
										startActivity(new Intent(Intent.ACTION_VIEW,
												Uri.parse("market://details?id=" + packageName)));
									} catch (ActivityNotFoundException anfe) {}
								}
							}

						}
					}).show();

		}
	}
	
	/**
	 * The 100 ms delay gives the new adapter time to lay out rows before the smooth scroll.
	 */
	public void setSavedScrollPosition() {
		mListView.postDelayed(new Runnable() {

			@Override
			public void run() {
				mListView.smoothScrollToPosition(sScrollPosition);
			}
		}, 100);
	}
	
	/**
	 * Clearing the static position means a freshly created list starts at the top.
	 */
	public void onDestroy() {
		sScrollPosition = 0;
		if (mAd != null) {
			mAd.onDestroy();
		}
	}

}
