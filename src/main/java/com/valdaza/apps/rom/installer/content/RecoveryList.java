/*
 * Builds and shows a sectioned list of the recovery images that RecoveryParser.readManifest
 * returns for the device name stored in RomPrefs. load() hides the list, shows a square progress
 * bar, and reads and groups the manifest on a background thread into header and entry rows held in
 * the static sListItems; it then calls loadListView on the UI thread. loadListView either shows an
 * empty-state message with an animated progress effect or fades the list in, backed by
 * RecoveryListAdapter, which reads sListItems directly. Tapping an entry row passes its Recovery
 * and the stored flash listener to RecoveryInstaller.requestInstall. onResume re-runs load when
 * the stored device changes, and reload rebinds the current sListItems without reading the
 * manifest again.
 */
package com.valdaza.apps.rom.installer.content;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.util.Log;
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

import com.valdaza.adhelper.Ad;
import com.valdaza.apps.rom.installer.premium.PremiumVersion;
import com.valdaza.apps.rom.installer.recovery.RecoveryInstaller;
import com.valdaza.apps.rom.installer.recovery.RecoveryParser;
import com.valdaza.apps.rom.installer.recovery.RecoveryParser.Recovery;
import com.valdaza.apps.rom.installer.util.RomPrefs;
import com.valdaza.apps.util.ui.Font;
import com.valdaza.apps.views.AndroidView;
import com.valdaza.apps.views.SquareProgressBar;
import com.valdaza.apps.views.SquareProgressRainbow;
import com.jrummyapps.rominstaller.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class RecoveryList extends AndroidContent {

    private static final String TAG = RecoveryList.class.getName();

    /**
     * Shared by every instance and replaced wholesale by each load; the adapter reads it on every
     * call, so it must be set before loadListView or reload runs.
     */
    public static List<ItemHolder> sListItems;

    /**
     * Read only when a row is clicked, so setFlashListener may be called before or after load.
     */
    private RecoveryInstaller.FlashListener mFlashListener;
    /**
     * These initializers run after the superclass constructor returns, which is why findViewById
     * can already search the root view passed to super.
     */
    private RomPrefs mRomPrefs = new RomPrefs(getContext());
    /**
     * Device name used for the manifest request; onResume compares it with the current preference
     * to decide whether to reload.
     */
    private String mBuildDevice = mRomPrefs.getBuildDevice();
    private ListView mListView = (ListView) findViewById(android.R.id.list);
    private SquareProgressBar mSquareProgress = (SquareProgressBar) findViewById(R.id.square_progress);
    private TextView mTextEmpty = (TextView) findViewById(R.id.text);
    private SquareProgressRainbow mMagicalRainbow = new SquareProgressRainbow(mSquareProgress, mHandler);
    private Ad mAd;

    /**
     * One list row: a HEADER row carries only a title, while a NORMAL row also carries its
     * Recovery and an image address; the viewType value is later reused as the row view's id.
     */
    private class ItemHolder {

        public static final int HEADER = 1;
        public static final int NORMAL = 2;

        public String title;
        public String imageUrl;
        public RecoveryParser.Recovery recovery;
        public int viewType;

        /**
         * Entry-row constructor: the title is the recovery's display name, and the image address
         * is chosen from recoveryType.
         */
        public ItemHolder(Recovery recovery) {
            this.title = recovery.displayName;
            this.viewType = NORMAL;
            this.recovery = recovery;
            // CLOCKWORKMOD_RECOVERY and CLOCKWORKMOD_UNOFFICIAL_RECOVERY share one image, while
            // STOCK_RECOVERY and any unknown type fall to the default icon.
            switch (recovery.recoveryType) {
                case Recovery.CLOCKWORKMOD_RECOVERY:
                case Recovery.CLOCKWORKMOD_UNOFFICIAL_RECOVERY:
                    imageUrl = "http://recoveries.example/android/recoveries/images/clockworkmod.png";
                    break;
                case Recovery.CLOCKWORKMOD_RECOVERY_TOUCH:
                    imageUrl = "http://recoveries.example/android/recoveries/images/clockworkmodtouch.png";
                    break;
                case Recovery.TEAMWIN_RECOVERY:
                    imageUrl = "http://recoveries.example/android/recoveries/images/twrp.png";
                    break;
                default:
                    imageUrl = "http://recoveries.example/android/ROM/manifests/images/android_icon_1.png";
                    break;
            }
        }

        /**
         * Header-row constructor; recovery and imageUrl stay null, so callers must check viewType
         * before touching them.
         */
        public ItemHolder(String title) {
            this.viewType = HEADER;
            this.title = title;
        }
    }

    /**
     * Uses the activity's existing root view as the content root instead of inflating a layout.
     */
    public RecoveryList(Activity activity) {
        this(activity, AndroidView.getRootView(activity));
    }

    /**
     * Inflates recovery_list with root only as the layout parent (attachToRoot is false), so the
     * caller attaches the result.
     */
    public RecoveryList(Activity activity, LayoutInflater inflater, ViewGroup root) {
        this(activity, (ViewGroup) inflater.inflate(R.layout.recovery_list, root, false));
    }

    public RecoveryList(Context context, int layout) {
        this(context, (ViewGroup) LayoutInflater.from(context).inflate(layout, null, false));
    }

    /**
     * Every other constructor ends here; the superclass must receive the root first because the
     * field initializers look up views inside it.
     */
    public RecoveryList(Context context, ViewGroup root) {
        super(context, root);
        // When PremiumVersion.showAds is false the default_ad container is hidden and mAd stays
        // null, which onDestroy relies on.
        if (PremiumVersion.showAds(getContext())) {
            mAd = new Ad(getActivity(), (LinearLayout) findViewById(R.id.default_ad), R.drawable.ad);
            mAd.loadAdFromJSON();
        } else {
            findViewById(R.id.default_ad).setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the background thread started by load, so it must not touch views; it returns header
     * rows each followed by their entries, or an empty list when there are no recoveries.
     */
    private List<ItemHolder> loadListItems() {
        List<ItemHolder> listItems = new ArrayList<ItemHolder>();
        try {
            List<Recovery> recoveries = RecoveryParser.readManifest(mBuildDevice);
            List<Recovery> latest = new ArrayList<Recovery>();
            List<Recovery> twrps = new ArrayList<Recovery>();
            List<Recovery> otherCwms = new ArrayList<Recovery>();
            List<Recovery> stocks = new ArrayList<Recovery>();
            List<Recovery> unknowns = new ArrayList<Recovery>();

            // The first recovery of each known type is listed under the latest ones.
            boolean twrp = true;
            // Each flag is true until the first recovery of its type has been placed in latest.
            boolean cwm = true;
            boolean cwmt = true;
            boolean stock = true;
            boolean otherCwm = true;

            // Example in manifest order: TEAMWIN a, TEAMWIN b, CLOCKWORKMOD c,
            // CLOCKWORKMOD_RECOVERY_TOUCH d, STOCK e, and an unrecognized type f give latest = a,
            // c, d, e; twrps = b; stocks and otherCwms empty; unknowns = f.
            for (Recovery recovery : recoveries) {
                if (recovery.recoveryType == Recovery.TEAMWIN_RECOVERY) {
                    if (twrp) {
                        latest.add(recovery);
                        twrp = false;
                    } else {
                        twrps.add(recovery);
                    }
                } else if (recovery.recoveryType == Recovery.CLOCKWORKMOD_RECOVERY) {
                    if (cwm) {
                        latest.add(recovery);
                        cwm = false;
                    } else {
                        // Later entries of all three CLOCKWORKMOD kinds are merged into the single
                        // otherCwms section.
                        otherCwms.add(recovery);
                    }
                } else if (recovery.recoveryType == Recovery.CLOCKWORKMOD_RECOVERY_TOUCH) {
                    if (cwmt) {
                        latest.add(recovery);
                        cwmt = false;
                    } else {
                        otherCwms.add(recovery);
                    }
                } else if (recovery.recoveryType == Recovery.CLOCKWORKMOD_UNOFFICIAL_RECOVERY) {
                    if (otherCwm) {
                        latest.add(recovery);
                        otherCwm = false;
                    } else {
                        otherCwms.add(recovery);
                    }
                } else if (recovery.recoveryType == Recovery.STOCK_RECOVERY) {
                    if (stock) {
                        latest.add(recovery);
                        stock = false;
                    } else {
                        stocks.add(recovery);
                    }
                } else {
                    unknowns.add(recovery);
                }
            }

            // Sections are added in a fixed order, and a section whose list is empty gets no
            // header, so the example above yields five headers and six entries in total.
            if (!latest.isEmpty()) {
                listItems.add(new ItemHolder("LATEST RECOVERIES"));
                for (Recovery recovery : latest) {
                    listItems.add(new ItemHolder(recovery));
                }
            }

            if (!twrps.isEmpty()) {
                listItems.add(new ItemHolder("TEAMWIN RECOVERY PROJECT"));
                for (Recovery recovery : twrps) {
                    listItems.add(new ItemHolder(recovery));
                }
            }

            if (!otherCwms.isEmpty()) {
                listItems.add(new ItemHolder("CLOCKWORKMOD RECOVERY"));
                for (Recovery recovery : otherCwms) {
                    listItems.add(new ItemHolder(recovery));
                }
            }

            if (!stocks.isEmpty()) {
                listItems.add(new ItemHolder("STOCK RECOVERIES"));
                for (Recovery recovery : stocks) {
                    listItems.add(new ItemHolder(recovery));
                }
            }

            if (!unknowns.isEmpty()) {
                listItems.add(new ItemHolder("UNKNOWN RECOVERY"));
                for (Recovery recovery : unknowns) {
                    listItems.add(new ItemHolder(recovery));
                }
            }

            // The stored count is the number of rows, headers included, so the example above
            // stores 11.
            RomPrefs romPrefs = new RomPrefs(mContext);
            romPrefs.setInt("number_of_recoveries", listItems.size());

        } catch (Exception e) {
            // On failure the rows built so far are still returned; if readManifest throws, that
            // list is empty and loadListView shows the empty-state message.
            Log.e(TAG, "Failed listing recoveries for " + Build.DEVICE, e);
        }
        return listItems;
    }

    /**
     * Lets the background thread update the progress bar by posting the change to the UI thread.
     */
    private void setSquareProgress(final int progress) {
        runOnUiThread(new Runnable() {

            public void run() {
                mSquareProgress.setProgress(progress);
            }
        });
    }

    /**
     * Must be called on the UI thread because it changes views before starting the worker; returns
     * this so calls can be chained.
     */
    @SuppressWarnings("deprecation")
    public RecoveryList load() {
        mListView.setVisibility(View.GONE);
        mSquareProgress.setImage(R.drawable.square_progress_image);
        mSquareProgress.setVisibility(View.VISIBLE);
        mSquareProgress.setColor(getColor(R.color.ics));
        mSquareProgress.setWidth(5);
        mSquareProgress.setProgress(0.0);
        new Thread() {

            @Override
            public void run() {
                int progress;
                setSquareProgress(5);
                // The progress bar shows 5 until the manifest has been read, however long that
                // takes.
                sListItems = loadListItems();
                setSquareProgress(progress = 10);
                // The bar then shows 10, and after each of ten 50 ms pauses it shows 10, 20, …
                // 100; the loop ends when progress reaches 110, adding roughly half a second after
                // loading.
                while (progress <= 100) {
                    try {
                        sleep(50);
                    } catch (InterruptedException e) {
                    }
                    setSquareProgress(progress);
                    progress += 10;
                }
                // loadListView touches views, so it is posted to the UI thread once sListItems has
                // been assigned.
                runOnUiThread(new Runnable() {

                    public void run() {
                        loadListView();
                    }
                });
            }
        }.start();
        return this;
    }

    /**
     * Expects sListItems to be set already; load guarantees this, and direct callers must too.
     */
    public void loadListView() {
        // The empty-state text is HTML built from Build.MANUFACTURER in upper case, Build.MODEL
        // and Build.DEVICE in brackets.
        if (sListItems.isEmpty()) {
            mMagicalRainbow.setColorFilter = false;
            mMagicalRainbow.start();
            String text = "<big>No Available Recoveries</big><br>"
                    + "<small><strong><font color=\"#797979\">" + Build.MANUFACTURER.toUpperCase() + "</font></strong> "
                    + Build.MODEL + " <small><font color=\"#797979\">(" + Build.DEVICE
                    + ")</font></small></small>";
            mTextEmpty.setText(Html.fromHtml(text));
            mTextEmpty.setVisibility(View.VISIBLE);
        } else {
            final RecoveryListAdapter adapter = new RecoveryListAdapter();
            final Animation fadeOut = AnimationUtils.loadAnimation(getBaseContext(),
                    android.R.anim.fade_out);
            // The single fadeOut instance is started on both the progress bar and the empty text,
            // and all view changes wait until it ends.
            fadeOut.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationEnd(Animation animation) {
                    // Removing the listener on the first end keeps the hide-and-fade-in steps from
                    // running more than once.
                    fadeOut.setAnimationListener(null);
                    mTextEmpty.setVisibility(View.GONE);
                    mSquareProgress.setVisibility(View.GONE);
                    // Skips the fade-in when the list is already visible, such as after reload.
                    if (mListView.getVisibility() != View.VISIBLE) {
                        Animation fadeIn = AnimationUtils.loadAnimation(getBaseContext(),
                                android.R.anim.fade_in);
                        mListView.setVisibility(View.VISIBLE);
                        mListView.startAnimation(fadeIn);
                    }
                }

                public void onAnimationRepeat(Animation animation) {

                }

                public void onAnimationStart(Animation animation) {

                }
            });
            mSquareProgress.startAnimation(fadeOut);
            mTextEmpty.startAnimation(fadeOut);
            mListView.setAdapter(adapter);
            // Header rows ignore clicks; only NORMAL rows carry a Recovery to install.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ItemHolder item = adapter.getItem(position);
                    if (item.viewType == ItemHolder.NORMAL)
                        new RecoveryInstaller(mContext).requestInstall(item.recovery, mFlashListener);
                }
            });
        }
    }

    /**
     * The null checks matter for mAd, which is only created when ads are shown.
     */
    public void onDestroy() {
        if (mMagicalRainbow != null) {
            mMagicalRainbow.stop();
        }
        if (mAd != null) {
            mAd.onDestroy();
        }
    }

    /**
     * A fresh load happens only when the stored device name differs from the one last loaded;
     * equals throws if mBuildDevice is null.
     */
    public void onResume() {
        String newDevice = mRomPrefs.getBuildDevice();
        if (!mBuildDevice.equals(newDevice)) {
            mBuildDevice = newDevice;
            load();
        }
    }

    /**
     * Rebinds the existing sListItems with a new adapter and shows the list at once, without
     * reading the manifest or animating; callers need sListItems already loaded.
     */
    public void reload() {
        final RecoveryListAdapter adapter = new RecoveryListAdapter();
        final ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ItemHolder item = adapter.getItem(position);
                if (item.viewType == ItemHolder.NORMAL)
                    new RecoveryInstaller(mContext).requestInstall(item.recovery, mFlashListener);
            }
        });
        listView.setVisibility(View.VISIBLE);
        mTextEmpty.setVisibility(View.GONE);
        mSquareProgress.setVisibility(View.GONE);
    }

    public RecoveryList setFlashListener(RecoveryInstaller.FlashListener flashListener) {
        this.mFlashListener = flashListener;
        return this;
    }

    /**
     * Adapts sListItems directly, so its count and rows follow whatever list load last assigned.
     */
    class RecoveryListAdapter extends BaseAdapter {

        protected LayoutInflater mInflater = LayoutInflater.from(mContext);
        protected Typeface mTitleFont;
        protected Typeface mRegFont;

        private int mImageSize = 150;

        /**
         * The 65 dp icon size is converted to pixels for the screen and replaces the default of
         * 150; Picasso resizes remote icons to this square.
         */
        public RecoveryListAdapter() {
            AssetManager am = mContext.getAssets();
            mTitleFont = Font.getRobotoRegular(am);
            mRegFont = Font.getRobotoLight(am);
            float dp = 65.0F;
            mImageSize = (int) AndroidView.convertDpToPixel(dp, mContext);
        }

        public int getCount() {
            return sListItems.size();
        }

        public ItemHolder getItem(int position) {
            return sListItems.get(position);
        }

        /**
         * Row ids come from the ItemHolder object's hashCode, so they are not derived from the row
         * contents.
         */
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }

        /**
         * A recycled view is reused only if its id equals the row's viewType (1 or 2); otherwise a
         * layout for that type is inflated and tagged with its holder.
         */
        @SuppressWarnings({
                "rawtypes", "unchecked"
        })
        public View getView(int position, View view, ViewGroup parent) {
            ItemHolder item = getItem(position);

            Object holder = null;
            if (view != null && view.getId() == item.viewType) {
                holder = view.getTag();
            } else {
                if (item.viewType == ItemHolder.NORMAL) {
                    view = mInflater.inflate(R.layout.list_item_rom_manifest, null);
                    holder = new ViewHolder();
                    ((ViewHolder) holder).imageView = (ImageView) view.findViewById(R.id.rom_icon);
                    ((ViewHolder) holder).titleText = (TextView) view.findViewById(R.id.rom_name);
                    ((ViewHolder) holder).summaryText = (TextView) view.findViewById(R.id.rom_info);
                } else if (item.viewType == ItemHolder.HEADER) {
                    view = mInflater.inflate(R.layout.pinned_section_header_holo, null);
                    holder = new SectionHolder();
                    ((SectionHolder) holder).headerText = (TextView) view
                            .findViewById(R.id.section_header_text);
                } else {
                    view = null;
                }
                if (view != null) {
                    // Storing viewType as the id is what lets the check above tell header views
                    // from entry views when the list recycles them.
                    view.setId(item.viewType);
                    view.setTag(holder);
                }
            }

            if (holder instanceof ViewHolder) {
                ViewHolder h = (ViewHolder) holder;

                // The display-name prefix is checked in upper case, and "CWR TOUCH" is tested
                // before "CWR" because both begin with "CWR"; only the last two branches load
                // imageUrl through Picasso.
                if (item.recovery.displayName.toUpperCase().startsWith("TWRP"))
                    h.imageView.setImageResource(R.drawable.teamwinrecoveryproject);
                else if (item.recovery.displayName.toUpperCase().startsWith("CWR TOUCH"))
                    h.imageView.setImageResource(R.drawable.clockworkmod);
                else if (item.recovery.displayName.toUpperCase().startsWith("CWR")) {
                    Picasso.with(mContext).load(item.imageUrl)
                            .resize(mImageSize, mImageSize)
                            .centerCrop()
                            .placeholder(R.drawable.clockworkmod)
                            .into(h.imageView);
                } else {
                    Picasso.with(mContext).load(item.imageUrl)
                            .resize(mImageSize, mImageSize)
                            .centerCrop()
                            .placeholder(R.drawable.default_rom_icon)
                            .into(h.imageView);
                }

                // Wraps the "v. " part in grey small text; for example "TWRP v. 2.8" becomes "TWRP
                // <font color=\"#919191\"><small>v. 2.8</small></font>".
                String titleText = item.title;
                String version = "v. ";
                String smallString = "<font color=\"#919191\">";
                titleText = titleText.replace(version, smallString + "<small>" + version) + "</small></font>";

                switch (item.recovery.recoveryType) {
                    case Recovery.CLOCKWORKMOD_RECOVERY:
                        h.summaryText.setText(Html
                                .fromHtml("<font color=\"#919191\"><strong>CLOCKWORKMOD"
                                        + "</strong></font>"));
                        break;
                    // For this type the title is rebuilt from item.title, replacing the version
                    // markup above so that "unofficial" is shown grey and small instead.
                    case Recovery.CLOCKWORKMOD_UNOFFICIAL_RECOVERY:
                        String app = getString(R.string.app_name);
                        h.summaryText
                                .setText(Html.fromHtml("<font color=\"#919191\"><strong>"
                                        + "CLOCKWORKMOD FOR "
                                        + app.toUpperCase()
                                        + "</strong></font>"));
                        String unofficial = "unofficial";
                        titleText = item.title.replace(unofficial, smallString + "<small>" + unofficial)
                                + "</small></font>";
                        break;
                    case Recovery.CLOCKWORKMOD_RECOVERY_TOUCH:
                        h.summaryText.setText(Html
                                .fromHtml("<font color=\"#919191\">"
                                        + "<strong>CLOCKWORKMOD TOUCH" + "</strong></font>"));
                        break;
                    case Recovery.TEAMWIN_RECOVERY:
                        h.summaryText.setText(Html
                                .fromHtml("<strong><font color=\"#919191\">TEAM</font>"
                                        + "<font color=\"#0099CC\">WIN</font> <font "
                                        + "color=\"#919191\">RECOVERY PROJECT</font></strong>"));
                        break;
                    case Recovery.STOCK_RECOVERY:
                        h.summaryText.setText(Html
                                .fromHtml("<font color=\"#919191\"><strong>STOCK</strong></font>"));
                        break;
                    default:
                        h.summaryText
                                .setText(Html
                                        .fromHtml("<font color=\"#919191\"><strong>UNKNOWN RECOVERY"
                                                + "</strong></font>"));
                        break;
                }

                // The title is parsed as HTML only after the type switch, because one case
                // rewrites titleText.
                h.titleText.setText(Html.fromHtml(titleText));
                h.titleText.setTypeface(mTitleFont);
                h.summaryText.setTypeface(mRegFont);
            } else if (holder instanceof SectionHolder) {
                SectionHolder h = (SectionHolder) holder;

                // Header titles are shown in upper case with the same font as entry titles.
                h.headerText.setText(item.title.toUpperCase());
                h.headerText.setTypeface(mTitleFont);
            }
            return view;
        }

        /**
         * Caches the child views of an entry row so rebinding does not search the layout again.
         */
        class ViewHolder {
            ImageView imageView;
            TextView titleText;
            TextView summaryText;
        }

        /**
         * Caches the single text view of a header row.
         */
        class SectionHolder {
            TextView headerText;
        }
    }
}
