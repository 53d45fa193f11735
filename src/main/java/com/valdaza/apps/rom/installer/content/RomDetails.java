/*
 * Builds and fills a detail screen for one ROM entry, starting from a RomManifestInfo passed to
 * init. init finds the views, sets up the action bar, shows any screenshots already known, and
 * starts background threads for the description and the full ROM manifest. Each thread posts its
 * results back to the UI thread, so layout work stays there. Once the manifest arrives, loadRoms
 * builds the grouped download list and loadWebsites adds the developer links. The manifest fields,
 * the inflater and the build device are set during init and used later by those callbacks, so init
 * must run before anything else.
 */
package com.valdaza.apps.rom.installer.content;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.devspark.appmsg.AppMsg;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.quickaction.ActionItem;
import com.valdaza.apps.quickaction.QuickAction;
import com.valdaza.apps.quickaction.QuickAction3D;
import com.valdaza.apps.rom.installer.activities.RomDetailsActivity;
import com.valdaza.apps.rom.installer.activities.RomInstallerActivity;
import com.valdaza.apps.rom.installer.installer.RomDownloadHelper;
import com.valdaza.apps.rom.installer.manifests.parser.RomParser;
import com.valdaza.apps.rom.installer.manifests.types.ApplicationAddon;
import com.valdaza.apps.rom.installer.manifests.types.RomAddon;
import com.valdaza.apps.rom.installer.manifests.types.RomChoice;
import com.valdaza.apps.rom.installer.manifests.types.RomInfo;
import com.valdaza.apps.rom.installer.manifests.types.RomManifest;
import com.valdaza.apps.rom.installer.manifests.types.RomManifestInfo;
import com.valdaza.apps.rom.installer.util.RomPrefs;
import com.valdaza.apps.screenshots.ScreenshotViewer;
import com.valdaza.apps.util.download.NetworkUtil;
import com.valdaza.apps.util.file.FileUtil;
import com.valdaza.apps.util.main.Util;
import com.valdaza.apps.util.ui.Font;
import com.valdaza.apps.views.AndroidView;
import com.jrummyapps.rominstaller.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen content that the host activity creates and then fills by calling init. It keeps the
 * parsed manifests as fields, because click handlers and URL getters read them after the
 * background load has finished.
 */
public class RomDetails extends AndroidContent {

    /**
     * The %s is filled with mRomManifestInfo.id in loadDescription. The response is read as a
     * second URL, not as the description text itself.
     */
    private static final String PHP_SCRIPT_GET_DESCRIPTION_URL =  "http://roms.example/android/ROM/manifests/" +
            "get_description_url.php?id=%s";
    /**
     * Prefix for every developer-link icon except Homepage; getWebsiteUrls appends the title and
     * ".png", so "Github" becomes SOCIAL_IMAGES_BASE_URL + "Github.png".
     */
    private static final String SOCIAL_IMAGES_BASE_URL = "http://roms.example/android/ROM/manifests/images/";

    /**
     * Static, so one loaded icon is reused by every instance and both host activities until
     * onDestroy clears it. setActionBar fetches the icon only while this is null.
     */
    public static Drawable sActionBarIcon;

    /**
     * The {@link RomManifest} containing all the information of the ROMs.
     */
    private RomManifest mRomManifest;

    /**
     * The {@link RomManifest} containing all the addons for the ROMs.
     */
    private RomManifest mAddonsManifest;

    /**
     * The {@link RomManifestInfo} object containing the details of the current ROM.
     */
    private RomManifestInfo mRomManifestInfo;

    /**
     * The app's {@link RomPrefs}.
     */
    private RomPrefs mPrefs;

    /**
     * The name of the developers website titles and additionally the name of the image associated with it.
     */
    private static final String[] DEVELOPER_WEBSITE_TITLES =
            {           "Homepage",
                        "Facebook",
                        "Twitter",
                        "Google+",
                        "Github",
                        "Donate"
            };

    /**
     * The {@link LayoutInflater} used for inflating views.
     */
    private LayoutInflater mInflater;

    /**
     * The current users build device (ex. maguro, toro, etc.).
     */
    private String mBuildDevice;

    /**
     * The {@link ProgressBar} shown while the screenshots are loading.
     */
    private ProgressBar mScreenshotsProgress;

    /**
     * The {@link HorizontalScrollView} for the screenshot layout.
     */
    private HorizontalScrollView mScreenshotScroller;

    /**
     * The {@link LinearLayout} containing the individual screenshot views.
     */
    private LinearLayout mScreenshotsLayout;

    /**
     * The {@link LinearLayout} which will contain all the download views.
     */
    private LinearLayout mDownloadContainer;

    /**
     * Uses the activity's existing root view as the content, so that view must already contain the
     * rom_details ids that findViews looks up.
     */
    public RomDetails(Activity activity) {
        this(activity, AndroidView.getRootView(activity));
    }

    /**
     * Inflates rom_details with attachToRoot false, so the caller decides where the returned tree
     * is added; viewGroup only supplies layout parameters.
     */
    public RomDetails(Activity activity, LayoutInflater inflater, ViewGroup viewGroup) {
        this(activity, (ViewGroup) inflater.inflate(R.layout.rom_details, viewGroup, false));
    }

    /**
     * Every constructor ends here; no field is set until init runs.
     */
    public RomDetails(Context context, ViewGroup viewGroup) {
        super(context, viewGroup);
    }

    /**
     * Adds a "more" button which, when clicked, shows the hidden downloads that follow it
     * and removes itself.
     */
    private void addMoreButton() {
        // The button goes into mDownloadContainer straight after the fifth row of a section, and
        // loadRoms hides every later row of that section.
        final TextView btnMore = new TextView(mContext);
        final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Adds a 4dp bottom margin so the button does not touch the next header.
        buttonParams.setMargins(0, 0, 0, convertDpToPx(4));
        btnMore.setLayoutParams(buttonParams);
        btnMore.setMinHeight(convertDpToPx(45));
        btnMore.setGravity(Gravity.CENTER);
        btnMore.setTextSize(24);
        btnMore.setTypeface(Font.getRobotoLight(getAssets()));
        btnMore.setClickable(true);
        btnMore.setText(R.string.more);
        btnMore.setBackgroundResource(R.drawable.list_selector_holo_dark);
        mDownloadContainer.addView(btnMore);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scans the container's children in order. Nothing is changed until the scan
                // reaches the clicked button itself.
                boolean shouldDisplay = false;
                // After the button, each GONE row is made visible. The first visible child,
                // usually the next section header, ends the scan, so only this section's hidden
                // rows are revealed.
                for (int i = 0; i < mDownloadContainer.getChildCount(); i++) {
                    View currentView = mDownloadContainer.getChildAt(i);
                    if (currentView == v) {
                        shouldDisplay = true;
                    } else if (currentView.getVisibility() == View.GONE && shouldDisplay) {
                        currentView.setVisibility(View.VISIBLE);
                    } else if (shouldDisplay){
                        break;
                    }
                }
                // Removes the button after one use. Because every row is now visible, the button
                // has nothing left to expand.
                mDownloadContainer.removeView(btnMore);
            }
        });
    }

    /**
     * Adds a section header (ics) type with the specified string.
     *
     * @param name specified string name of the header
     */
    private void addSectionHeader(String name) {
        // Inflated with attachToRoot false and then added by hand, so the header lands in order
        // with the rows loadRoms appends.
        View v = mInflater.inflate(R.layout.pinned_section_header_holo, mDownloadContainer, false);
        TextView txtTitle = (TextView) v.findViewById(R.id.section_header_text);
        // Section names are shown upper-cased, whatever case the manifest label uses.
        txtTitle.setText(name.toUpperCase());
        // The same translucent grey is used for the text and the divider, so both fade together.
        txtTitle.setTextColor(0x888a8a8a);
        v.findViewById(R.id.section_header_divider).setBackgroundColor(0x888a8a8a);
        mDownloadContainer.addView(v);
    }

    /**
     * Finds all the necessary views.
     */
    private void findViews() {
        // Must run before loadScreenshots, loadRoms or any other method that touches these fields;
        // init calls it first.
        mScreenshotScroller = (HorizontalScrollView) findViewById(R.id.hsv_screenshots);
        mScreenshotsProgress = (ProgressBar) findViewById(R.id.pbar_screenshots);
        mScreenshotsLayout = (LinearLayout) findViewById(R.id.screenshots);
        mDownloadContainer = (LinearLayout) findViewById(R.id.ll_roms);
    }

    /**
     * Opens the first url of the {@link ApplicationAddon}, or else launches the application.
     * If neither is available, then a market url will be launched.
     *
     * @param app the {@link ApplicationAddon} which contains all manifest information
     */
    private void handleApplicationAddon(ApplicationAddon app) {
        // The launch intent is looked up first, but any exception from that lookup is ignored and
        // leaves i null.
        Intent i = null;
        try {
            i = mContext.getPackageManager().getLaunchIntentForPackage(app.packagename);
        } catch (Exception e) {}
        // A non-empty URL list replaces the launch intent. The first URL therefore wins even when
        // the app is installed.
        if (app.urls != null && !app.urls.isEmpty()) {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(app.urls.get(0)));
        }
        // Reached only when there is no URL and no launch intent; the fallback opens the package's
        // market details page.
        if (i == null) {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.packagename));
        }
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // If no activity can handle the intent, an alert message is shown inside this screen's
            // root view instead of the app crashing.
            AppMsg appMsg = AppMsg.makeText(getActivity(), "Error launching any activity for " + app.name, AppMsg.STYLE_ALERT);
            appMsg.setParent(getRootView());
            appMsg.setDuration(AppMsg.LENGTH_LONG);
            appMsg.show();
        }
    }

    /**
     * Loads the list of downloadable ROMs for the current {@link RomManifest}.
     *
     */
    private void loadRoms() {
        // Holds ApplicationAddon and RomInfo objects together. Apps are added before ROMs, which
        // sets the row order inside each section.
        final List<Object> downloads = new ArrayList<>();
        // Section labels are kept in order of first appearance, without duplicates; that order
        // becomes the order of the headers.
        final List<String> labels = new ArrayList<>();
        // Maps each label to its number of entries. The more button is added only when a section
        // has more than five entries.
        final Map<String, Integer> labelObjects = new HashMap<>();
        final Typeface roboLight = Font.getRobotoLight(getAssets());
        final Typeface roboRegular = Font.getRobotoRegular(getAssets());

        if (mRomManifest.apps != null && !mRomManifest.apps.isEmpty()) {
            for (ApplicationAddon app : mRomManifest.apps) {
                // Skips the entry whose package is this app itself, so it never appears as a
                // download.
                if (app.packagename.equals(getContext().getPackageName())) continue;
                downloads.add(app);
                if (!labels.contains(app.label)) {
                    labels.add(app.label);
                }
            }
        }

        // Only ROMs whose isDeviceSupported accepts the device name stored in prefs are listed. A
        // label whose ROMs are all unsupported gets no header.
        for (RomInfo info : mRomManifest.roms) {
            if (info.isDeviceSupported(mBuildDevice)) {
                downloads.add(info);
                if (!labels.contains(info.label)) {
                    labels.add(info.label);
                }
            }
        }
        // Counts matching entries per label. For example, labels Stable and Nightly with 3 and 7
        // matching entries give {Stable=3, Nightly=7}.
        for (String object : labels) {
            int numObjects = 0;
            for (Object download : downloads) {
                if (download instanceof RomInfo) {
                    if (((RomInfo) download).label.equals(object)) numObjects++;
                } else if (download instanceof ApplicationAddon) {
                    if (((ApplicationAddon) download).label.equals(object)) numObjects++;
                }
            }
            labelObjects.put(object, numObjects);
        }

        for (String label : labels) {
            addSectionHeader(label);

            // i counts only the rows shown under the current label; it drives the row colours and
            // the five-row cutoff.
            int i = 0;
            // Each label scans the whole downloads list, so rows with that label keep their
            // original relative order.
            for (int x = 0; x < downloads.size(); x++) {
                final Object obj = downloads.get(x);
                final int numObjects = labelObjects.get(label);

                String labelType = null;
                String objectTitle = null;
                String objectSummary = null;
                String imageUrl = null;

                if (obj instanceof RomInfo) {
                    RomInfo info = (RomInfo) obj;
                    labelType = info.label;
                    objectTitle = info.name;
                    objectSummary = info.summary;
                    imageUrl = info.iconUrl;
                } else if (obj instanceof ApplicationAddon) {
                    ApplicationAddon app = (ApplicationAddon) obj;
                    labelType = app.label;
                    objectTitle = app.name;
                    objectSummary = app.summary;
                    imageUrl = app.iconUrl;
                }

                // Objects with a different label are skipped here and picked up on that label's
                // own pass.
                if (label.equals(labelType)) {
                    final View romView = mInflater.inflate(R.layout.list_item_rom_file, mDownloadContainer, false);
                    final RelativeLayout btnRom = (RelativeLayout) romView.findViewById(R.id.button);
                    final LinearLayout overflow = (LinearLayout) romView.findViewById(R.id.rom_overflow);
                    final TextView romTitle = (TextView) romView.findViewById(R.id.rom_name);
                    final TextView romSummary = (TextView) romView.findViewById(R.id.rom_info);
                    final ImageView icon = (ImageView) romView.findViewById(R.id.icon);

                    romTitle.setText(objectTitle);
                    // Newlines in the summary become <br> before HTML parsing, because
                    // Html.fromHtml would otherwise collapse them.
                    romSummary.setText(Html.fromHtml(objectSummary.replaceAll("\n", "<br>")));
                    // The icon is made visible only when a URL is present. Picasso shows the
                    // default icon while loading and leaves it in place if the load fails.
                    if (!TextUtils.isEmpty(imageUrl)) {
                        Picasso.with(mContext)
                                .load(imageUrl)
                                .placeholder(R.drawable.default_rom_icon)
                                .into(icon);
                        icon.setVisibility(View.VISIBLE);
                    }
                    romTitle.setTypeface(roboLight);
                    romSummary.setTypeface(roboRegular);

                    // The overflow area of the row layout is always hidden here; the whole row
                    // button handles clicks instead.
                    overflow.setVisibility(View.GONE);
                    btnRom.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // ROM rows open the action popup anchored on the title; app rows
                            // launch or open the app.
                            if (obj instanceof RomInfo) {
                                showQuickAction((RomInfo) obj, romTitle);
                            } else if (obj instanceof ApplicationAddon) {
                                handleApplicationAddon((ApplicationAddon) obj);
                            }
                        }
                    });
                    // Alternates two dark shades by row index within the section, restarting at
                    // each header because i restarts at zero.
                    romView.setBackgroundColor(i % 2 == 0 ?  0xFF191919 : 0xFF1D1D1D);
                    mDownloadContainer.addView(romView);
                    // With 7 Nightly rows: rows 0 to 4 are shown, the more button follows row 4,
                    // and rows 5 and 6 are hidden. With exactly 5 rows no button is added.
                    if (i == 4 && numObjects > 5) {
                        addMoreButton();
                    }
                    if (i > 4) {
                        romView.setVisibility(View.GONE);
                    }
                    i++;
                }
            }
        }
        // Hides the list spinner once every section has been built.
        findViewById(R.id.pbar_roms).setVisibility(View.GONE);
    }

    /**
     * Opens the specified url. Facebook pages are opened in the Facebook app when it is installed.
     *
     * @param url
     *            the specified url of the developers site.
     *
     */
    private void openWebsite(final String url) {
        // The special path applies only when the URL contains "facebook" and the package checked
        // here is installed; every other URL opens directly.
        if (url.contains("facebook")
                && Util.isPackageInstalled(mContext, "com.facebook.katana")) {
            // The lookup needs a network read, so it runs off the UI thread and starts the
            // activity later through mHandler.
            new Thread() {

                public void run() {
                    String id = null;
                    try {
                        final String userName = url.replaceFirst("www.",
                                "graph.");
                        final String fbPage = NetworkUtil.readFromUrl(userName);
                        final JSONObject json = new JSONObject(fbPage);
                        id = json.getString("id");
                    } catch (Exception e) {
                    }
                    // Any failure in the lookup leaves id null, and the original web URL is opened
                    // instead.
                    final String fbUrl = id == null ? url : "fb://page/" + id;
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // Errors from startActivity are ignored on both paths, so a failed
                                // open does nothing visible.
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(fbUrl)));
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }.start();
        } else {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows the QuickAction popup menu of all available operations for a specified download ROM.
     *
     * @param romInfo the specified {@link com.valdaza.apps.rom.installer.manifests.types.RomInfo}
     * @param v the view to show the quickaction from
     */
    private void showQuickAction(final RomInfo romInfo, View v) {
        // The local path is derived from the ROM's URL. Its existence decides both the first
        // item's title and whether Delete appears.
        final File downloadedFile = new File(romInfo.getDownloadPath(romInfo.getUrl()));

        // Items are added in a fixed order: download or install, then screenshots if any, details,
        // delete if the file exists, and changelog if one is set.
        final QuickAction qaRoms = new QuickAction3D(mContext, QuickAction3D.HORIZONTAL);

        final ActionItem downloadRom = new ActionItem();
        downloadRom.setIcon(R.drawable.ic_slide_download_rom);
        // The title reflects whether the file existed when the popup was built; either title leads
        // to the same download helper.
        downloadRom.setTitle(downloadedFile.exists() ? R.string.install : R.string.download);

        final ActionItem detailsItem = new ActionItem();
        detailsItem.setIcon(R.drawable.ic_action_info_blue);
        detailsItem.setTitle(R.string.details);

        final ActionItem deleteItem = new ActionItem();
        deleteItem.setIcon(R.drawable.ic_action_trash_blue);
        deleteItem.setTitle(R.string.delete);

        final ActionItem changelogItem = new ActionItem();
        changelogItem.setIcon(R.drawable.ic_action_info);
        changelogItem.setIconColorFilter(getColor(R.color.ics));
        changelogItem.setTitle(R.string.changelog);

        qaRoms.addActionItem(downloadRom);

        // Assumes getScreenshotUrls never returns null, because size is called on it without a
        // check.
        if (romInfo.getScreenshotUrls().size() > 0) {
            final ActionItem screenshotItem = new ActionItem();
            screenshotItem.setIcon(R.drawable.ic_action_picture_blue);
            screenshotItem.setTitle(R.string.screenshots);
            qaRoms.addActionItem(screenshotItem);
        }

        qaRoms.addActionItem(detailsItem);

        if (downloadedFile.exists()) {
            qaRoms.addActionItem(deleteItem);
        }

        if (!TextUtils.isEmpty(romInfo.changelog)) {
            qaRoms.addActionItem(changelogItem);
        }

        qaRoms.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                // Dispatches on the item's string id rather than its position, because optional
                // items shift the positions between popups.
                final int id = source.getActionItem(pos).getStringId();
                if (id == R.string.install
                        || id == R.string.download) {
                    RomDownloadHelper downloadHelper = new RomDownloadHelper(getContext());
                    downloadHelper.start(romInfo);
                } else if (id == R.string.details) {
                    showRomInfoDetailsDialog(romInfo);
                } else if (id == R.string.delete) {
                    // The result of delete is not checked, and the popup is not rebuilt; the next
                    // popup shows the updated state.
                    downloadedFile.delete();
                } else if (id == R.string.screenshots) {
                    final Intent i = new Intent(mContext, ScreenshotViewer.class);
                    // Passes all screenshots and opens the viewer at the first one.
                    i.putExtra("screenshot_urls", romInfo.getScreenshotUrls().toArray(new String[0]));
                    i.putExtra("screenshot_position", 0);
                    startActivity(i);
                } else if (id == R.string.changelog) {
                    try {
                        Intent changelog = new Intent(Intent.ACTION_VIEW, Uri.parse(romInfo.changelog));
                        startActivity(changelog);
                    } catch (ActivityNotFoundException ane) {
                        // Shown only when no activity can open the changelog URI.
                        showShortToast("Failed loading the changelog.");
                    }
                }
            }
        });
        qaRoms.show(v);
    }

    /**
     * Shows the dialog with detailed info for the specified {@link com.valdaza.apps.rom.installer.manifests.types.RomInfo}.
     *
     * @param romInfo specified object of which details is displayed
     */
    private void showRomInfoDetailsDialog(final RomInfo romInfo) {
        // The progress dialog stays open until the background thread has built the HTML and posts
        // back to dismiss it.
        final EasyDialog progressDialog = new EasyDialog.Builder(getContext(), EasyDialog.THEME_ICS)
                .setIndeterminateHorizontalProgress(getString(R.string.please_wait)).show();

        new Thread() {

            public void run() {
                final StringBuilder sb = new StringBuilder();

                final String fileUrl = romInfo.getUrl();

                // The dialog text is built as HTML: blue headings, small body text, and <br> for
                // breaks.
                sb.append("<font color=\"#0099CC\"><big>Description:</big></font><br>");
                sb.append("<small>" + romInfo.summary.replaceAll("\n", "<br>") + "</small>" + "<br>"
                        + "<br>");

                // The download URL is listed for every host except the one named in this check.
                if (!fileUrl.contains("carbonrom.org")) {
                    sb.append("<font color=\"#0099CC\"><big>URL:</big></font><br>");
                    sb.append("<small>" + fileUrl + "</small><br><br>");
                }

                HttpURLConnection c = null;
                try {
                    // The redirect setting is a static, process-wide switch on HttpURLConnection,
                    // not a setting of this one connection.
                    HttpURLConnection.setFollowRedirects(true);
                    c = (HttpURLConnection) new URL(fileUrl).openConnection();
                    // Asking for the headers sends the request; getLastModified returns 0 when the
                    // header is absent.
                    long uploadTime = c.getLastModified();
                    long fileSize = c.getContentLength();
                    // An unknown length (-1) or any size up to 1024 bytes throws, so the catch
                    // skips the Upload Date and File Size sections.
                    if (fileSize <= 1024) throw new Exception("");
                    // The date and time are formatted with the device's locale settings.
                    String formattedUploadTime = DateFormat.getLongDateFormat(getContext()).format(uploadTime) + " " + 
                            DateFormat.getTimeFormat(mContext).format(uploadTime);

                    String formattedFileSize = FileUtil.formatFileSize(fileSize);

                    sb.append("<font color=\"#0099CC\"><big>Upload Date:</big></font><br><small>"
                            + formattedUploadTime + "</small><br><br>");
                    sb.append("<font color=\"#0099CC\"><big>File Size:</big></font><br><small>"
                            + formattedFileSize + "</small><br><br>");
                    c.disconnect();
                } catch (Exception e) {
                } finally {
                    // Disconnects on both the success and the failure paths.
                    if (c != null) c.disconnect();
                }
                // Each choice group lists its addons as numbered links starting at 1, for example
                // "1) <a href=...>name</a>".
                if (romInfo.getChoices() != null && !romInfo.getChoices().isEmpty()) {
                    sb.append("<font color=\"#0099CC\"><big>ROM Choices:</big></font><br>");
                    for (RomChoice choice : romInfo.getChoices()) {
                        sb.append("Name: " + choice.name + "<br>");
                        for (int i = 0; i < choice.choices.size(); i++) {
                            RomAddon addon = choice.choices.get(i);
                            sb.append((i + 1) + ") <a href=\"" + addon.getUrl() + "\">"
                                    + addon.name + "</a><br>");
                        }
                        sb.append("<br>");
                    }
                    sb.append("<br>");
                }
                if (romInfo.getAddons() != null && !romInfo.getAddons().isEmpty()) {
                    sb.append("<font color=\"#0099CC\"><big>ROM Addons:</big></font><br>");
                    for (int i = 0; i < romInfo.getAddons().size(); i++) {
                        RomAddon addon = romInfo.getAddons().get(i);
                        sb.append((i + 1) + ") <a href=\"" + addon.getUrl() + "\">" + addon.name
                                + "</a><br>");
                    }
                    sb.append("<br>");
                }
                // The dialog must be created on the UI thread, so the finished text is handed over
                // through runOnUiThread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        EasyDialog romInfoDialog = new EasyDialog.Builder(getContext(), EasyDialog.THEME_ICS).setTitle(romInfo.name)
                                .setMessageFromHtml(sb.toString()).setPositiveButton(R.string.db_close, EasyDialog.DIALOG_DISMISS_LISTENER)
                                .create();
                        romInfoDialog.getMessageText().setTypeface(Font.getRobotoLight(getAssets()));
                        // Enabling the text view, plus making it selectable on API 11 and later,
                        // lets the user select the message.
                        romInfoDialog.getMessageText().setEnabled(true);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            romInfoDialog.getMessageText().setTextIsSelectable(true);
                        }
                        romInfoDialog.getPositiveButton().setTextColor(getColor(R.color.holo));
                        romInfoDialog.getTitleText().setTextSize(16);

                        // LinkMovementMethod makes the anchors in the message clickable.
                        romInfoDialog.getMessageText().setMovementMethod(LinkMovementMethod.getInstance());
                        romInfoDialog.show();
                    }
                });
            }
        }.start();
    }

    public String getDonateUrl() {
        // Like the other URL getters, this prefers the full manifest's value and falls back to the
        // manifest info. It returns null when both are empty or not loaded.
        if (mRomManifest != null && !TextUtils.isEmpty(mRomManifest.donateUrl)) return mRomManifest.donateUrl;
        else if (mRomManifestInfo != null && !TextUtils.isEmpty(mRomManifestInfo.donateUrl)) return mRomManifestInfo.donateUrl;

        return null;
    }

    public String getFacebookUrl() {
        if (mRomManifest != null && !TextUtils.isEmpty(mRomManifest.facebookUrl)) return mRomManifest.facebookUrl;
        else if (mRomManifestInfo != null && !TextUtils.isEmpty(mRomManifestInfo.facebookUrl)) return mRomManifestInfo.facebookUrl;

        return null;
    }

    public String getGithubUrl() {
        if (mRomManifest != null && !TextUtils.isEmpty(mRomManifest.githubUrl)) return mRomManifest.githubUrl;
        else if (mRomManifestInfo != null && !TextUtils.isEmpty(mRomManifestInfo.githubUrl)) return mRomManifestInfo.githubUrl;

        return null;
    }

    public String getGooglePlusUrl() {
        if (mRomManifest != null && !TextUtils.isEmpty(mRomManifest.googlePlusUrl)) return mRomManifest.googlePlusUrl;
        else if (mRomManifestInfo != null && !TextUtils.isEmpty(mRomManifestInfo.googlePlusUrl)) return mRomManifestInfo.googlePlusUrl;

        return null;
    }

    public String getHomepageUrl() {
        if (mRomManifest != null && !TextUtils.isEmpty(mRomManifest.homepageUrl)) return mRomManifest.homepageUrl;
        else if (mRomManifestInfo != null && !TextUtils.isEmpty(mRomManifestInfo.homepageUrl)) return mRomManifestInfo.homepageUrl;

        return null;
    }

    public String getTwitterUrl() {
        if (mRomManifest != null && !TextUtils.isEmpty(mRomManifest.twitterUrl)) return mRomManifest.twitterUrl;
        else if (mRomManifestInfo != null && !TextUtils.isEmpty(mRomManifestInfo.twitterUrl)) return mRomManifestInfo.twitterUrl;

        return null;
    }

    /**
     * Returns {url, iconUrl}, or null when either part is empty. The name must match one of
     * DEVELOPER_WEBSITE_TITLES exactly, or both parts stay null.
     */
    public String[] getWebsiteUrls(String name) {
        String url = null;
        String imageUrl = null;
        if (name.equals("Homepage")) {
            url = getHomepageUrl();
            // Homepage reuses the ROM's own icon, so it is dropped when that icon URL is empty
            // even if a homepage URL exists.
            imageUrl = mRomManifestInfo.iconUrl;
        } else if (name.equals("Facebook")) {
            url = getFacebookUrl();
            imageUrl = SOCIAL_IMAGES_BASE_URL + name + ".png";
        } else if (name.equals("Twitter")) {
            url = getTwitterUrl();
            imageUrl = SOCIAL_IMAGES_BASE_URL + name + ".png";
        } else if (name.equals("Google+")) {
            url = getGooglePlusUrl();
            imageUrl = SOCIAL_IMAGES_BASE_URL + name + ".png";
        } else if (name.equals("Github")) {
            url = getGithubUrl();
            imageUrl = SOCIAL_IMAGES_BASE_URL + name + ".png";
        } else if (name.equals("Donate")) {
            url = getDonateUrl();
            imageUrl = SOCIAL_IMAGES_BASE_URL + name + ".png";
        }

        // For example, a null facebookUrl returns null, and loadWebsites skips that entry.
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(imageUrl)) {
            return new String[] { url, imageUrl };
        } else {
            return null;
        }
    }

    public void init(RomManifestInfo romManifestInfo) {
        mRomManifestInfo = romManifestInfo;

        // The inflater must be set before loadRoms runs, and that happens later on the UI thread.
        mInflater = LayoutInflater.from(getContext());

        mPrefs = new RomPrefs(getContext());

        // The build device must be read before the manifest thread's callback calls loadRoms,
        // which filters ROMs by it.
        mBuildDevice = mPrefs.getBuildDevice();

        findViews();
        setActionBar();
        // This first call uses only the screenshots already in the manifest info; loadRomManifest
        // may fill the list and call it again.
        loadScreenshots();
        loadDescription();
        loadRomManifest();

        // Load the socialize widget.
        SocializeContainer socializeContainer = new SocializeContainer(getContext(), getRootView());
        // The entity key and name come from the manifest info, which identifies what the widget
        // attaches to.
        socializeContainer.load(mRomManifestInfo.getEntityKey(), mRomManifestInfo.getEntityName());

        Font.setTypeface(getRootView(), Font.getRobotoLight(getAssets()), R.id.description_title, R.id.downloads_title, R.id.developer_websites_title);
    }

    protected void loadDescription() {
        new Thread() {

            public void run() {
                // Two requests are made: the first returns the address of the description, and the
                // second fetches the text from that address.
                final String phpUrl = String.format(PHP_SCRIPT_GET_DESCRIPTION_URL, mRomManifestInfo.id);
                final String readableDesc = NetworkUtil.readFromUrl(phpUrl);
                final StringBuilder sb = new StringBuilder();
                if (!TextUtils.isEmpty(readableDesc)) {
                    String desc = NetworkUtil.readFromUrl(readableDesc);
                    // Falls back to the manifest info summary when either request returns nothing.
                    sb.append(desc != null ? desc : mRomManifestInfo.summary);
                } else {
                    sb.append(mRomManifestInfo.summary);
                }

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        final LinearLayout descriptionLayout = (LinearLayout) findViewById(R.id.ll_description);
                        final TextView desc = (TextView) findViewById(R.id.description);
                        final ImageView expandButton = (ImageView) findViewById(R.id.expand_description);
                        // Length is measured after the <br> replacement, so the limits count HTML
                        // characters, not visible ones.
                        String newDesc = sb.toString().replaceAll("\n", "<br>");
                        desc.setText(Html.fromHtml(newDesc));
                        desc.setTypeface(Font.getRobotoLight(getAssets()));

                        int len = newDesc.length();
                        // Descriptions of 50 characters or fewer hide the whole section. Those of
                        // 51 to 185 show without the expand icon; longer ones also show it.
                        if (len <= 50) {
                            descriptionLayout.setVisibility(View.GONE);
                            return;
                        }

                        if (descriptionLayout.getVisibility() != View.VISIBLE) {
                            descriptionLayout.setVisibility(View.VISIBLE);
                        }

                        if (len <= 185) {
                            expandButton.setVisibility(View.GONE);
                        }

                        // The tag holds the toggle state. Starting at false, the first click
                        // limits the text to five lines with the collapsed icon, and the second
                        // click restores up to 1000 lines.
                        expandButton.setTag(false);
                        descriptionLayout.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                boolean collapsed = (Boolean) expandButton.getTag();
                                if (collapsed) {
                                    desc.setMaxLines(1000);
                                    expandButton.setImageResource(R.drawable.expanded);
                                } else {
                                    desc.setMaxLines(5);
                                    expandButton.setImageResource(R.drawable.collapsed);
                                }
                                expandButton.setTag(!collapsed);
                            }
                        });
                    }
                });
            }
        }.start();
    }

    protected void loadRomManifest() {
        new Thread() {

            public void run() {
                try {
                    // An addon manifest named in the manifest info is tried first; its parse
                    // errors are swallowed, and the fallback below can still be tried.
                    if (!TextUtils.isEmpty(mRomManifestInfo.addonUrl)) {
                        try {
                            mAddonsManifest = RomParser.getRomManifest(mRomManifestInfo.addonUrl);
                        } catch (IOException | JSONException e) {}
                    }
                    if (!TextUtils.isEmpty(mRomManifestInfo.manifestUrl)) {
                        mRomManifest = RomParser.getRomManifest(mRomManifestInfo.manifestUrl);

                        // Falls back to the manifest's own addonsUrl only when the first attempt
                        // produced nothing. An error here goes to the outer catch and skips the
                        // screenshot step.
                        if (mAddonsManifest == null && !TextUtils.isEmpty(mRomManifest.addonsUrl)) {
                            mAddonsManifest = RomParser.getRomManifest(mRomManifest.addonsUrl);
                        }

                        // The addon manifest's addons and choices are copied into the ROM
                        // manifest, so the details dialog can show them.
                        if (mAddonsManifest != null) {
                            if (mAddonsManifest.getRomAddons() != null) {
                                mRomManifest.setRomAddons(mAddonsManifest.getRomAddons());
                            }
                            if (mAddonsManifest.getRomChoices() != null) {
                                mRomManifest.setRomChoices(mAddonsManifest.getRomChoices());
                            }
                        }

                        // The screenshot list is filled only when the manifest info has none of
                        // its own.
                        if (mRomManifestInfo.screenshotUrls == null || mRomManifestInfo.screenshotUrls.isEmpty()) {
                            if (mRomManifest.screenshotUrls != null && !mRomManifest.screenshotUrls.isEmpty()) {
                                mRomManifestInfo.screenshotUrls = mRomManifest.screenshotUrls;
                            } else {
                                mRomManifestInfo.screenshotUrls = new ArrayList<>();
                                // Collects screenshots ROM by ROM and stops once there are at
                                // least 8. Whole lists are added, so two ROMs with 5 each give 10.
                                for (RomInfo romInfo : mRomManifest.roms) {
                                    if (romInfo.getScreenshotUrls() != null && !romInfo.getScreenshotUrls().isEmpty()) {
                                        mRomManifestInfo.screenshotUrls.addAll(romInfo.getScreenshotUrls());
                                    }

                                    if (mRomManifestInfo.screenshotUrls.size() >= 8) {
                                        break;
                                    }
                                }
                            }
                            if (mRomManifestInfo.screenshotUrls != null || !mRomManifestInfo.screenshotUrls.isEmpty()) {
                                // loadScreenshots touches views, so it is posted to the handler.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadScreenshots();
                                    }
                                });
                            }
                        }
                    }
                } catch (IOException | JSONException e) {}
                // Runs even after a parse failure. In that case mRomManifest may be null, and only
                // the spinner is hidden.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (mRomManifest != null) {
                            loadRoms();
                        } else {
                            findViewById(R.id.pbar_roms).setVisibility(View.GONE);
                        }
                        // Called on both paths, because the URL getters fall back to the manifest
                        // info when the manifest is missing.
                        loadWebsites();
                    }
                });
            }
        }.start();
    }

    protected void loadScreenshots() {
        // With no URLs, the whole screenshot strip is hidden and nothing is loaded.
        if (mRomManifestInfo.screenshotUrls == null || mRomManifestInfo.screenshotUrls.isEmpty()) {
            mScreenshotScroller.setVisibility(View.GONE);
            return;
        }
        mScreenshotScroller.setVisibility(View.VISIBLE);
        mScreenshotsProgress.setVisibility(View.VISIBLE);
        // Clears old images first, so a second call after the manifest loads replaces the strip
        // instead of adding to it.
        mScreenshotsLayout.removeAllViews();
        final int padding = (int) AndroidView.convertDpToPixel(3, getContext());
        final int verticalPadding = (int) AndroidView.convertDpToPixel(1, getContext());

        final int len = mRomManifestInfo.screenshotUrls.size();
        for (int i = 0; i < len; i++) {
            ImageView screenshot = new ImageView(getContext());
            screenshot.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            screenshot.setAdjustViewBounds(true);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The first image has no left padding and the last has no right padding. A single
            // image takes the first branch, so it keeps its right padding.
            if (i == 0) {
                screenshot.setPadding(0, verticalPadding, padding, verticalPadding);
            } else if (i == len - 1) {
                screenshot.setPadding(padding, verticalPadding, 0, verticalPadding);
            } else {
                screenshot.setPadding(padding, verticalPadding, padding, verticalPadding);
            }
            imageParams.gravity = Gravity.CENTER_VERTICAL;
            screenshot.setLayoutParams(imageParams);
            screenshot.setBackgroundResource(R.drawable.list_selector_holo_dark);
            screenshot.setClickable(true);
            mScreenshotsLayout.addView(screenshot);

            // The index is copied into a final local so each click listener opens the viewer at
            // its own screenshot.
            final int pos = i;
            screenshot.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(RomDetails.this.getActivity(), ScreenshotViewer.class);
                    i.putExtra("screenshot_urls", mRomManifestInfo.screenshotUrls.toArray(new String[0]));
                    i.putExtra("screenshot_position", pos);
                    startActivity(i);
                }
            });

            Picasso.with(getContext())
                    .load(mRomManifestInfo.screenshotUrls.get(i))
                    .into(screenshot);
        }

        // The progress bar is hidden after a fixed 250 ms, whether or not the images have finished
        // loading.
        mScreenshotsProgress.postDelayed(new Runnable() {
            @Override
            public void run() {
                mScreenshotsProgress.setVisibility(View.GONE);
            }
        }, 250);
    }

    protected void loadWebsites() {
        final LinearLayout socialSitesLayout = (LinearLayout) findViewById(R.id.ll_social_sites);
        final LinearLayout devWebsitesLayout = (LinearLayout) findViewById(R.id.ll_dev_sites);
        // Clears earlier links, so calling this again does not duplicate them.
        devWebsitesLayout.removeAllViews();

        final int padding = AndroidView.convertDpToPx(getContext(), 4);
        final int imageSize = AndroidView.convertDpToPx(getContext(), 48);

        int viewCount = 0;

        // Links appear in the order of DEVELOPER_WEBSITE_TITLES, and entries without both URLs are
        // skipped.
        for (String name : DEVELOPER_WEBSITE_TITLES) {
            String[] urls = getWebsiteUrls(name);
            if (urls == null) continue;

            final String url = urls[0];
            final String imageUrl = urls[1];

            LinearLayout layout = new LinearLayout(getContext());
            ImageView icon = new ImageView(getContext());
            icon.setPadding(padding, padding, padding, padding);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setBackgroundResource(R.drawable.list_selector_holo_dark);
            layout.setClickable(true);
            layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openWebsite(url);
                }
            });

            layout.addView(icon);
            devWebsitesLayout.addView(layout);

            // Icons are resized to 48dp squares and center-cropped so every link has the same
            // size.
            Picasso.with(getContext())
                    .load(imageUrl)
                    .resize(imageSize, imageSize)
                    .centerCrop()
                    .into(icon);

            viewCount++;
        }

        // If there are links but the layout is INVISIBLE, the second branch still sets it to GONE.
        // With no links it is set to GONE unless it already is.
        if (viewCount > 0 && socialSitesLayout.getVisibility() != View.INVISIBLE) {
            socialSitesLayout.setVisibility(View.VISIBLE);
        } else if (socialSitesLayout.getVisibility() != View.GONE) {
            socialSitesLayout.setVisibility(View.GONE);
        }
    }

    public void onDestroy() {
        // Clears the shared icon so the next screen loads its own ROM icon instead of reusing this
        // one.
        sActionBarIcon = null;
    }

    /**
     * Sets the ActionBar options and icon for the hosting activity.
     */
    protected void setActionBar() {
        // Each of the two host activities is handled separately; any other host leaves the action
        // bar unchanged.
        if (getActivity() instanceof RomInstallerActivity) {
            RomInstallerActivity activity = (RomInstallerActivity) getActivity();
            final ActionBar ab =  activity.getSupportActionBar();
            ab.setDisplayUseLogoEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(mRomManifestInfo.name);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(false);

            // Sliding is turned off while this screen is shown in that activity.
            activity.getSlidingMenu().setSlidingEnabled(false);

            if (sActionBarIcon != null) {
                ab.setIcon(sActionBarIcon);
            } else {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Picasso's get() is synchronous, so it runs on a worker thread. Any
                            // failure uses the default ROM icon, so the icon is never left null.
                            Bitmap bitmap = Picasso.with(getContext()).load(mRomManifestInfo.iconUrl).get();
                            sActionBarIcon = new BitmapDrawable(getResources(), bitmap);
                        } catch (Exception e) {
                            sActionBarIcon = getDrawable(R.drawable.default_rom_icon);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The icon is applied on the UI thread after the static field is
                                // set, so later screens can reuse it without loading again.
                                ab.setIcon(sActionBarIcon);
                            }
                        });
                    }
                }.start();
            }
        } else if (getActivity() instanceof RomDetailsActivity) {
            RomDetailsActivity activity = (RomDetailsActivity) getActivity();
            final ActionBar ab = activity.getSupportActionBar();

            // This host shows the up arrow and does not change the title or the sliding menu.
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);

            if (sActionBarIcon != null) {
                ab.setIcon(sActionBarIcon);
            } else {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Same loading path as above: synchronous load off the UI thread, with
                            // the default icon on any failure.
                            Bitmap bitmap = Picasso.with(getContext()).load(mRomManifestInfo.iconUrl).get();
                            sActionBarIcon = new BitmapDrawable(getResources(), bitmap);
                        } catch (Exception e) {
                            sActionBarIcon = getDrawable(R.drawable.default_rom_icon);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ab.setIcon(sActionBarIcon);
                            }
                        });
                    }
                }.start();
            }
        }
    }
}
