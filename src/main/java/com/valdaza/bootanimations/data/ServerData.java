/*
 * Fetches a JSON catalog of boot animations, turns each entry into a BootAnimation and shows them
 * in a ListView, tracking download state, favorites and filters for each item. load() must run
 * first: it finds the views, creates the adapter and starts loadList, whose background thread
 * parses the catalog, marks favorites, sorts by name, stores mBootAnims and posts LOAD_LIST to
 * mHandler. The handler then copies the list into the adapter. Downloads run on their own threads
 * and report back through Downloader STATUS_UPDATE messages to the same handler, keyed by
 * animation id. Favorites persist as one semicolon-separated string in the default shared
 * preferences.
 */
package com.valdaza.bootanimations.data;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaza.apps.root.Root;
import com.valdaza.bootanimations.actions.BootAnimationActions;
import com.valdaza.bootanimations.adapters.BootListAdapter;
import com.valdaza.bootanimations.types.BootAnimation;
import com.valdaza.bootanimations.types.BootAnimation.DownloadStatus;
import com.valdaza.download.util.Downloader;
import com.valdaza.download.util.NetworkUtil;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.filelist.FileList.FileView;
import com.valdaza.file.manager.filelist.FileListPrefBuilder;
import com.valdaza.file.manager.filelist.OnFileListExitListener;
import com.valdaza.file.manager.toolbar.FileListToolbar;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;
import com.valdaza.file.manager.util.MainUtil;
import com.jrummyapps.bootanimations.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerData {

    private static final String TAG = "BootAnimData";
    /**
     * Holds the most recently constructed instance; each constructor call overwrites it, so
     * getBootAnimData returns null until one exists.
     */
    private static ServerData sBootAnimData;

    private static final String SDCARD = Root.getSdcardPath();
    /**
     * Every zip is stored under this directory, and getBootAnims skips entries whose file would
     * resolve outside it.
     */
    public static final String BOOT_ANIMATIONS_DIR = SDCARD + "/romtoolbox/boot_animations/";

    private static final String BOOT_ANIMS_JSON = "https://downloads.example/bootanimations/bootanimations.js";
    private static final String KEY_FAVS = "ba_key_favs";
    /**
     * Handler message code that signals mBootAnims is ready to be shown.
     */
    private static final int LOAD_LIST = 0;

    /**
     * Master list that search, filter and id lookups read from; the adapter always gets its own
     * copy, so clearing the visible list never empties this one.
     */
    private List<BootAnimation> mBootAnims;
    private Activity mActivity;
    private ViewGroup mRootView;
    private ListView mListView;
    private LinearLayout mEmptyListLayout;
    private ProgressBar mListViewProgress;
    private TextView mListViewText;
    private SharedPreferences mPrefs;
    /**
     * True while the favorites filter is shown; removeFromFavorites then also drops the item from
     * the visible list.
     */
    public boolean isFiltered;
    public BootListAdapter mAdapter;

    public ServerData(Activity activity) {
        // Uses the root view of the activity's content frame as the view container.
        this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView());
    }

    public ServerData(Activity activity, ViewGroup root) {
        sBootAnimData = this;
        mActivity = activity;
        mRootView = root;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    public static ServerData getBootAnimData() {
        return sBootAnimData;
    }

    /**
     * Created during construction, so it posts to the looper of the thread that builds this
     * object; every adapter and view update from the worker threads goes through it.
     */
    public Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_LIST:
                    // The copy matters: searchBootAnimations and the filters clear the adapter
                    // list and refill it from mBootAnims, which would wipe the master list if the
                    // two were the same object.
                    List<BootAnimation> bootList = new ArrayList<BootAnimation>();
                    bootList.addAll(mBootAnims);
                    mAdapter.setListItems(bootList);
                    mListView.setAdapter(mAdapter);
                    // Swaps the progress/empty layout for the list, or shows the empty text when
                    // the catalog gave nothing.
                    setEmptyList(bootList.isEmpty());
                    break;

                // download state updates sent by the Downloader; arg1 is the animation id
                case Downloader.STATUS_UPDATE:
                    // arg2 carries the kind of download event and arg1 the id set by
                    // downloadBootAnimation.
                    switch (msg.arg2) {
                        case Downloader.ERROR_OCCURRED:
                            // Null when no loaded animation has this id, for example while
                            // mBootAnims is still the empty list from load.
                            BootAnimation bootAni = getBootAnimById(msg.arg1);
                            if (bootAni == null) {
                                break;
                            }
                            bootAni.setDownloadStatus(DownloadStatus.Normal);
                            // Removes the partial zip so the next catalog load, which treats an
                            // existing file as Downloaded, does not mark it finished.
                            bootAni.getZipFile().delete();
                            mAdapter.notifyDataSetChanged();
                            Toast.makeText(mActivity, bootAni.getDownloader().getErrorMsg(), Toast.LENGTH_SHORT).show();
                            break;

                        case Downloader.PROGRESS_CHANGED:
                            mAdapter.notifyDataSetChanged();
                            break;

                        case Downloader.DOWNLOAD_FINISHED:
                            BootAnimation b = getBootAnimById(msg.arg1);
                            if (b == null) {
                                break;
                            }
                            b.setDownloadStatus(DownloadStatus.Downloaded);
                            mAdapter.notifyDataSetChanged();
                            break;

                        case Downloader.DOWNLOAD_ABORTED:
                            BootAnimation bootAnim = getBootAnimById(msg.arg1);
                            if (bootAnim == null) {
                                break;
                            }
                            bootAnim.setDownloadStatus(DownloadStatus.Normal);
                            bootAnim.getZipFile().delete();
                            mAdapter.notifyDataSetChanged();
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Blocking network read plus parse, so it must run off the main thread. A JSONException,
     * including one from a missing name, ani_url or icon_url, ends the loop; entries added before
     * it are still returned, and a failed parse gives an empty list.
     */
    public static List<BootAnimation> getBootAnims() {
        List<BootAnimation> bootAnims = new ArrayList<BootAnimation>();
        String jsonResult = NetworkUtil.readFromUrl(BOOT_ANIMS_JSON);
        try {
            JSONObject root = new JSONObject(jsonResult);
            JSONArray bootAnimations = root.getJSONArray("animations");
            for (int i = 0; i < bootAnimations.length(); i++) {
                JSONObject vals = bootAnimations.getJSONObject(i);
                String name = vals.getString("name");
                String desc = vals.optString("desc");
                // Only a leading "http:" is rewritten, so the archive is fetched over HTTPS; other
                // schemes are left as they are.
                String aniUrl = vals.getString("ani_url").replaceFirst("^http:", "https:");
                String iconUrl = vals.getString("icon_url");
                String gifUrl = vals.optString("gif_url");
                String previewUrl = vals.optString("preview_url");
                String creator = vals.optString("creator");
                String website = vals.optString("website");
                int numFolders = vals.optInt("num_parts");
                int width = vals.optInt("width");
                int height = vals.optInt("height");
                int framerate = vals.optInt("framerate");
                int numImages = vals.optInt("num_images");
                String size = vals.optString("size");
                String filename = vals.optString("filename");
                // Without a filename, one is derived from the icon URL: ".../icons/nexus.png"
                // gives name2 "nexus.png", ext ".png" and filename "nexus.zip". The icon name
                // needs a dot, or substring(-1) throws an exception that the JSONException handler
                // does not catch.
                if (filename.equals("")) {
                    String name2 = iconUrl.substring(iconUrl.lastIndexOf("/") + 1);
                    String ext = name2.substring(name2.lastIndexOf("."));
                    filename = name2.replace(ext, ".zip");
                }
                DownloadStatus status = DownloadStatus.Normal;
                File animation = new File(BOOT_ANIMATIONS_DIR, filename);
                // A name such as "../x.zip" resolves outside the directory, so the entry is logged
                // and skipped.
                if (!isInsideDirectory(new File(BOOT_ANIMATIONS_DIR), animation)) {
                    Log.w(TAG, "Skipping animation with invalid filename: " + filename);
                    continue;
                }
                // A zip already on disk marks the animation as Downloaded, with no check of its
                // contents.
                if (animation.exists()) {
                    status = DownloadStatus.Downloaded;
                }
                BootAnimation bootAnim = new BootAnimation();
                bootAnim.setPath(animation.getAbsolutePath());
                bootAnim.setName(name);
                bootAnim.setSummary(desc);
                bootAnim.setAnimUrl(aniUrl);
                bootAnim.setIconUrl(iconUrl);
                bootAnim.setNumFolders(numFolders);
                bootAnim.setNumImages(numImages);
                bootAnim.setWidth(width);
                bootAnim.setHeight(height);
                bootAnim.setSizeStr(size);
                bootAnim.setFramerate(framerate);
                bootAnim.setGifUrl(gifUrl);
                bootAnim.setPreviewUrl(previewUrl);
                bootAnim.setCreator(creator);
                bootAnim.setWebsite(website);
                bootAnim.setZipFile(animation);
                bootAnim.setDownloadStatus(status);
                // The id is the entry's index in the JSON array, so ids are unique but can have
                // gaps where entries were skipped, and they do not match list positions after
                // sorting.
                bootAnim.setId(i);
                bootAnims.add(bootAnim);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed parsing " + BOOT_ANIMS_JSON, e);
        }
        return bootAnims;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The appended separator stops a sibling such
     * as ".../boot_animations2/x.zip" from passing a plain prefix test, since the canonical
     * directory path has no trailing slash. An IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Shows the progress view at once, then does the network work on a new thread and hands the
     * result back through mHandler.
     */
    private void loadList() {
        showProgress();
        new Thread() {

            @Override
            public void run() {
                Looper.prepare();
                List<BootAnimation> bootAnims = ServerData.getBootAnims();
                // Favorites are matched by name, not id, so they survive changes to the catalog's
                // order.
                String[] favs = getFavorites();
                for (BootAnimation boot : bootAnims) {
                    for (String fav : favs) {
                        if (fav.equals(boot.getName())) {
                            boot.setFavorite(true);
                            break;
                        }
                    }
                }
                // Sorting happens after favorites are marked, so the adapter receives a sorted
                // list; ids stay tied to the JSON order.
                Collections.sort(bootAnims, new BootComparator());
                // The field is assigned before the message is sent, so the handler reads the new
                // list when it handles LOAD_LIST.
                mBootAnims = bootAnims;
                mHandler.sendEmptyMessage(LOAD_LIST);
            }
        }.start();
    }

    /**
     * Orders by name ignoring case, so "alpha" sorts before "Beta".
     */
    public static class BootComparator implements Comparator<BootAnimation> {

        @Override
        public int compare(BootAnimation object1, BootAnimation object2) {
            return object1.getName().compareToIgnoreCase(object2.getName());
        }

    }

    /**
     * Must be called once before any other instance method, since they use mAdapter and the views
     * set here. mBootAnims is an empty list until the loading thread replaces it.
     */
    public void load() {
        mBootAnims = new ArrayList<BootAnimation>();
        mAdapter = new BootListAdapter(mActivity);
        mListView = (ListView) mRootView.findViewById(R.id.listview);
        mEmptyListLayout = (LinearLayout) mRootView.findViewById(R.id.empty_listview_layout);
        mListViewProgress = (ProgressBar) mRootView.findViewById(R.id.listview_progress);
        mListViewText = (TextView) mRootView.findViewById(R.id.listview_emptytext);
        mListView.setFastScrollEnabled(true);
        mListView.setOnItemClickListener(mOnItemClickListener);
        loadList();
    }

    private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            // The position indexes the adapter's visible list, which may be filtered or searched,
            // not mBootAnims.
            BootAnimation bootAnim = mAdapter.getListItems().get(position);
            new BootAnimationActions(mActivity).show(bootAnim);
        }
    };

    /**
     * The downloader writes to the animation's zip path and tags its handler messages with the
     * animation id so the handler can find it again; status becomes Downloading before the thread
     * starts.
     */
    public void downloadBootAnimation(BootAnimation bootAnim) {
        Downloader downloader = new Downloader(bootAnim.getAnimUrl(), bootAnim.getZipFile().getAbsolutePath());
        downloader.setHandler(mHandler);
        downloader.setId(bootAnim.getId());
        bootAnim.setDownloader(downloader);
        bootAnim.setDownloadStatus(DownloadStatus.Downloading);
        new Thread(downloader).start();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the result of the file delete, but resets the status to Normal even when the delete
     * fails.
     */
    public boolean deleteBootAnimation(BootAnimation bootAnim) {
        boolean deleted = bootAnim.getZipFile().delete();
        bootAnim.setDownloadStatus(DownloadStatus.Normal);
        mAdapter.notifyDataSetChanged();
        return deleted;
    }

    /**
     * Opens a dialog holding a file browser set up to view the contents of the animation's zip
     * archive.
     */
    public void exploreBootAnimation(BootAnimation bootAnim) {
        final Dialog fb = new Dialog(mActivity, MainUtil.getDialogTheme());
        fb.setContentView(R.layout.fb_filelist);
        ViewGroup root = (ViewGroup) fb.findViewById(android.R.id.content).getRootView();
        final FileList filelist = new FileList(mActivity, root);
        FileListPrefBuilder builder = new FileListPrefBuilder(filelist);
        builder.setFileView(FileView.SIMPLE_LISTVIEW);
        builder.setShowHiddenFiles(true);
        builder.setAddParentFolder(false);
        builder.setShowStorageBar(false);
        builder.setExploreFiles(true);
        builder.setOnBackPressedBehavior("exit_on_second_attempt");
        builder.setNavigationBarBrowsing(true);
        ToolbarItem[] items = new ToolbarItem[] { ToolbarItem.GO_HOME,
                ToolbarItem.UP_DIR, ToolbarItem.GO_BACK, ToolbarItem.GO_FRWD,
                ToolbarItem.SORT_TYPE, ToolbarItem.FILTER,
                ToolbarItem.BOOKMARKS, ToolbarItem.REFRESH,
                ToolbarItem.FILE_VIEW, ToolbarItem.EXIT };
        builder.setActionToolbarItems(items);
        // Preferences are built before the toolbar and path are set, and setToolbar reads the
        // mActionToolbarItems that the build fills.
        builder.build();
        // Leaving the browser closes the whole dialog.
        filelist.setOnFileListExitListener(new OnFileListExitListener() {

            @Override
            public void onFileListExit() {
                fb.dismiss();
            }
        });
        filelist.setToolbar(FileListToolbar.ToolbarView.BTM_TOOLBAR, filelist.mActionToolbarItems);
        // The directory, archive path and zip flag are all set before openPath, which is called
        // with an empty path.
        filelist.mPath = bootAnim.getZipFile().getParent();
        filelist.mZipFile = bootAnim.getPath();
        filelist.mIsViewingZipArchive = true;
        filelist.openPath("");
        fb.show();
    }

    /**
     * Does nothing if the name is already stored. Otherwise it appends with a separator only when
     * the string is non-empty: "" becomes "Nexus", then "Nexus;Pixel".
     */
    public void saveToFavorites(BootAnimation bootAnim) {
        String name = bootAnim.getName();
        String favs = mPrefs.getString(KEY_FAVS, "");
        String[] newFavs = getFavorites();
        for (String fav : newFavs) {
            if (fav.equals(name)) {
                return;
            }
        }
        favs += ((favs.length() > 0) ? ";" + name : name);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(KEY_FAVS, favs);
        editor.commit();
        bootAnim.setFavorite(true);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the string with a ';' after each kept name: removing Nexus from "Nexus;Pixel"
     * stores "Pixel;". split drops trailing empty strings, so getFavorites still returns
     * ["Pixel"].
     */
    public void removeFromFavorites(BootAnimation bootAnim) {
        String name = bootAnim.getName();
        String favs = mPrefs.getString(KEY_FAVS, "");
        String[] newFavs = favs.split(";");
        StringBuilder builder = new StringBuilder();
        for (String fav : newFavs) {
            if (!fav.equals(name)) {
                builder.append(fav + ";");
            }
        }
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(KEY_FAVS, builder.toString());
        editor.commit();
        bootAnim.setFavorite(false);
        // With the favorites filter active, the item leaves the visible list but stays in
        // mBootAnims.
        if (isFiltered) {
            mAdapter.getListItems().remove(bootAnim);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Case-insensitive substring match on the name, always rebuilt from the full mBootAnims, so it
     * does not combine with the favorites filter; an empty query shows everything.
     */
    public void searchBootAnimations(String query) {
        if (mAdapter == null || mAdapter.getListItems() == null) {
            return;
        }
        mAdapter.getListItems().clear();
        for (BootAnimation bootAnim : mBootAnims) {
            String name = bootAnim.getName().toLowerCase();
            if (name.contains(query.toLowerCase())) {
                mAdapter.getListItems().add(bootAnim);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Linear scan of the master list; returns null when nothing matches.
     */
    public BootAnimation getBootAnimById(int id) {
        for (BootAnimation bootAnims : mBootAnims) {
            if (bootAnims.getId() == id) {
                return bootAnims;
            }
        }
        return null;
    }

    /**
     * Restores the full list in its sorted order and turns the favorites flag off.
     */
    public void clearFilter() {
        isFiltered = false;
        mAdapter.getListItems().clear();
        mAdapter.getListItems().addAll(mBootAnims);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reads only the in-memory flags, so it reports false before the catalog has loaded.
     */
    public boolean hasFavorites() {
        boolean hasFavs = false;
        for (BootAnimation bootAnim : mBootAnims) {
            if (bootAnim.isFavorite()) {
                hasFavs = true;
                break;
            }
        }
        return hasFavs;
    }

    /**
     * Rebuilds the visible list with only the animations flagged as favorites, keeping their
     * sorted order.
     */
    public void filterFavorites() {
        isFiltered = true;
        mAdapter.getListItems().clear();
        for (BootAnimation bootAnim : mBootAnims) {
            if (bootAnim.isFavorite()) {
                mAdapter.getListItems().add(bootAnim);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * An empty preference gives a one-element array holding "", not an empty array.
     */
    public String[] getFavorites() {
        return mPrefs.getString(KEY_FAVS, "").split(";");
    }

    /**
     * Each visibility check avoids replaying an animation on a view already in the target state.
     * The empty case also hides the progress bar, while the non-empty case hides the empty layout
     * that contains it.
     */
    public void setEmptyList(boolean isEmpty) {
        if (isEmpty) {
            mListViewText.setText(mActivity.getString(R.string.tv_no_boots));
            if (mListView.getVisibility() != View.GONE) {
                Animation disappear = AnimationUtils.loadAnimation(mActivity, R.anim.disappear);
                mListView.startAnimation(disappear);
                mListView.setVisibility(View.GONE);
            }
            if (mListViewProgress.getVisibility() != View.GONE) {
                mListViewProgress.setVisibility(View.GONE);
            }
            if (mEmptyListLayout.getVisibility() != View.VISIBLE) {
                Animation appear = AnimationUtils.loadAnimation(mActivity, R.anim.appear);
                mEmptyListLayout.startAnimation(appear);
                mEmptyListLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (mEmptyListLayout.getVisibility() != View.GONE) {
                Animation disappear = AnimationUtils.loadAnimation(mActivity, R.anim.disappear);
                mEmptyListLayout.startAnimation(disappear);
                mEmptyListLayout.setVisibility(View.GONE);
            }
            if (mListView.getVisibility() != View.VISIBLE) {
                Animation appear = AnimationUtils.loadAnimation(mActivity, R.anim.appear);
                mListView.startAnimation(appear);
                mListView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the progress indicator through the empty-list layout and leaves the list view's
     * visibility unchanged.
     */
    public void showProgress() {
        if (mListViewProgress.getVisibility() != View.VISIBLE) {
            mListViewProgress.setVisibility(View.VISIBLE);
        }
        if (mEmptyListLayout.getVisibility() != View.VISIBLE) {
            Animation appear = AnimationUtils.loadAnimation(mActivity, R.anim.appear);
            mEmptyListLayout.startAnimation(appear);
            mEmptyListLayout.setVisibility(View.VISIBLE);
        }
    }

}
