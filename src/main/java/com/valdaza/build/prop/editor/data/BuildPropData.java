/*
 * Loads build properties, either from the running system or from a given file, on a background
 * thread, and attaches descriptive metadata from a bundled JSON resource. It then shows them in a
 * ListView with sorting, name filtering, adding and editing. Each load method fills mPropFile and
 * mProps off the UI thread and posts SET_LIST_ITEMS to mHandler. The handler tells the load
 * listener, gives the adapter its own copy of the list and sorts both lists. mProps always holds
 * the full set, while the adapter list is the visible subset that queryProps rebuilds, and the
 * add, edit and sort callbacks update both. The root view must contain the listview, empty-layout,
 * progress and empty-text ids, because loadWidgets looks them up in the constructor and uses the
 * list view straight away.
 */
package com.valdaza.build.prop.editor.data;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.build.prop.editor.BuildProperties;
import com.valdaza.build.prop.editor.actions.AddProp;
import com.valdaza.build.prop.editor.actions.PropEditor;
import com.valdaza.build.prop.editor.data.BuildPropData.PropSorter.PropSortType;
import com.valdaza.build.prop.editor.slidingbar.SlidingBarView;
import com.valdaza.build.prop.editor.types.Property;
import com.valdaza.build.prop.editor.util.BuildPropLister;
import com.jrummyapps.buildpropeditor.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuildPropData {

  
  /**
   * Sorts property lists in place by name or value, ignoring case, in ascending or descending
   * order.
   */
  public static class PropSorter {

    public static class PropComparator implements Comparator<Property> {

      private PropSortType sortType;

      public PropComparator(PropSortType sortType) {
        this.sortType = sortType;
      }

      @Override
      public int compare(Property lhs, Property rhs) {
        // Both sides are lowercased first, so "ro.Build" and "ro.build" compare equal. The
        // descending cases swap the operands instead of negating the result.
        switch (sortType) {
          case NAME_ASC:
            return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
          case NAME_DESC:
            return rhs.getName().toLowerCase().compareTo(lhs.getName().toLowerCase());
          case VALUE_ASC:
            return lhs.getValue().toLowerCase().compareTo(rhs.getValue().toLowerCase());
          case VALUE_DESC:
            return rhs.getValue().toLowerCase().compareTo(lhs.getValue().toLowerCase());
          default:
          return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
        }
      }

    }

    private PropSortType mSortType;

    public PropSorter(PropSortType sortType) {
      mSortType = sortType;
    }

    /**
     * Returns false only for a null list, which is left alone. The list is reordered in place, so
     * every holder of that reference sees the new order. Collections.sort is stable, so entries
     * with equal keys keep their previous relative order.
     */
    public boolean sort(List<Property> props) {
      boolean sorted = false;
      if (props != null) {
        Collections.sort(props, new PropComparator(mSortType));
        sorted = true;
      }
      return sorted;
    }

	public enum PropSortType {
      NAME_ASC, NAME_DESC, VALUE_ASC, VALUE_DESC
    }

  }

  /**
   * Serves rows from whatever list setListItems last assigned. That list must be set before the
   * ListView asks for getCount, or the size call throws a NullPointerException.
   */
  private class PropListAdapter extends BaseAdapter {

     class ViewHolder {
      private ImageView mInfo;
      private LinearLayout mInfoLayout;
      private TextView mName, mValue;

      /**
       * The icon shows whether info is attached. Tapping the info area opens a dialog with the
       * info, or a fallback string when it is null, plus an Edit button that opens a new
       * PropEditor on this property.
       */
      private void setProp(final Property prop) {
        mName.setText(prop.getName());
        mValue.setText(prop.getValue());
        boolean haveInfo = prop.getInfo() != null ? true : false;
        if (haveInfo) {
          mInfo.setImageResource(R.drawable.prop_info);
        } else {
          mInfo.setImageResource(R.drawable.prop_unknown);
        }
        mInfoLayout.setClickable(true);
        // A new listener is created on every bind because rows are recycled, so the click always
        // acts on the property currently bound to this row.
        mInfoLayout.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            String propinfo = prop.getInfo();
            if (propinfo == null) {
              propinfo = mContext.getString(R.string.tv_no_prop_info);
            }
            new EasyDialog.Builder(mContext)
                .setCancelable(true)
                .setTitle(prop.getName())
                .setMessage(propinfo)
                .setNegativeButton(R.string.db_close,
                        new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                          }
                        })
                .setPositiveButton(R.string.db_edit,
                        new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                PropEditor editor = new PropEditor(mContext);
                editor.edit(prop);
              }
            }).show();
          }
        });
        // The style is applied on every bind, so setListStyle followed by notifyDataSetChanged
        // restyles the rows already on screen. SIMPLE_LIST hides both the value and the info area.
        switch (mListStyle) {
          case DETAILED_LIST:
            mInfoLayout.setVisibility(View.VISIBLE);
            mValue.setVisibility(View.VISIBLE);
            break;
          case SIMPLE_LIST:
            mInfoLayout.setVisibility(View.GONE);
            mValue.setVisibility(View.GONE);
            break;
        }
      }

    }

    private LayoutInflater mInflater;
    private ListStyle mListStyle;
    private List<Property> mProps;

    public PropListAdapter(Context context) {
      mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      return mProps.size();
    }

    @Override
    public Property getItem(int position) {
      return mProps.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    public List<Property> getListItems() {
      return mProps;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // Holder pattern: a row is inflated and its child views are looked up only once. Later binds
      // of a recycled view read them back from its tag.
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.bp_list_prop, null);
        holder = new ViewHolder();
        holder.mInfoLayout = (LinearLayout) convertView
                .findViewById(R.id.prop_info_layout);
        holder.mInfo = (ImageView) convertView.findViewById(R.id.prop_info);
        holder.mName = (TextView) convertView.findViewById(R.id.prop_name);
        holder.mValue = (TextView) convertView.findViewById(R.id.prop_value);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      // A position past the end of the list returns null instead of a row.
      if (position < mProps.size()) {
        holder.setProp(mProps.get(position));
      } else {
        Log.w(TAG, "WTF: position out of range in adapter");
        return null;
      }
      return convertView;
    }

    public void setListItems(List<Property> props) {
      mProps = props;
    }

    public void setListStyle(ListStyle style) {
      mListStyle = style;
    }

  }

  public interface OnLoadPropListener {
    void OnFinish(List<Property> props);

    void OnStart();
  }

  public enum ListStyle {
    DETAILED_LIST, SIMPLE_LIST;
  }

  private static final String TAG = "BuildPropData";

  /**
   * The only message code mHandler acts on. It signals that a background load has filled mProps.
   */
  private static final int SET_LIST_ITEMS = 0x00;

  private Context mContext;
  private ViewGroup mRootView;
  
  private AddProp mAddProp;
  private PropEditor mPropEditor;

  /**
   * An added property goes into both the full list and the visible adapter list, even when it does
   * not match an active filter. Both lists are then re-sorted with the current sort type.
   */
  private AddProp.OnPropAddedListener mOnPropAddedListener = new AddProp.OnPropAddedListener() {
    @Override
    public void OnAdded(Property prop) {
      mProps.add(prop);
      mAdapter.getListItems().add(prop);
      mAdapter.notifyDataSetChanged();
      sortProps(mSortType);
    }
  };

  /**
   * The edit mutates the Property object itself. Both lists hold the same objects, so one notify
   * refreshes the row. A re-sort follows because a new name or value can move the entry.
   */
  private PropEditor.OnPropChangedListener mOnPropChangedListener = new PropEditor.OnPropChangedListener() {
    public void OnChanged(Property prop, String name, String value) {
      prop.setName(name);
      prop.setValue(value);
      mAdapter.notifyDataSetChanged();
      sortProps(mSortType);
      SlidingBarView slidingBar = BuildProperties.getSlidingBarView();
      if(slidingBar != null){
    	slidingBar.updatePropertyValue(prop);
      }
    }
  };

  /**
   * The position indexes the adapter's visible list, not mProps, so the editor gets the row the
   * user actually tapped while a filter is active.
   */
  private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, final View view,
            final int position, long id) {
      mPropEditor.edit(mAdapter.getItem(position));
    }
  };

  private OnLoadPropListener mOnLoadPropListener;

  private List<Property> mProps;

  /**
   * Cache of the JSON templates, filled on first use by getPredefinedProps or setPropertyInfo.
   */
  private List<Property> mPredefinedProps;

  private PropListAdapter mAdapter;
  private ListView mListView;
  private LinearLayout mEmptyListLayout;
  private ProgressBar mListViewProgress;
  private TextView mListViewText;

  /**
   * Null after loadAllProps, meaning the live system properties; otherwise the file most recently
   * loaded.
   */
  private File mPropFile;

  private PropSortType mSortType = PropSortType.NAME_ASC;
  private ListStyle mListStyle = ListStyle.DETAILED_LIST;

  /**
   * A Handler built without a Looper binds to the thread that creates this object, so the UI work
   * below runs there after the background load. The listener receives the full list, while the
   * adapter gets a separate copy so that filtering never shrinks mProps.
   */
  private Handler mHandler = new Handler() {
    public void handleMessage(Message msg) {
      if (msg.what == SET_LIST_ITEMS) {
        if (mOnLoadPropListener != null) {
          mOnLoadPropListener.OnFinish(mProps);
        }
        List<Property> listItems = new ArrayList<Property>();
        listItems.addAll(mProps);
        mAdapter.setListItems(listItems);
        mListView.setAdapter(mAdapter);
        setEmptyList(listItems.isEmpty());
        sortProps(mSortType);
      }
    }
  };

  public BuildPropData(Activity act) {
    // Uses the window's root view so the widget ids are searched across the whole activity layout.
    this(act, (ViewGroup) act.findViewById(android.R.id.content).getRootView());
  }

  public BuildPropData(Activity act, ViewGroup rootView) {
    mContext = act;
    mRootView = rootView;
    loadWidgets();
  }

  public BuildPropData(Context context, ViewGroup rootView) {
    mContext = context;
    mRootView = rootView;
    loadWidgets();
  }

  private void loadWidgets() {
    mPropEditor = new PropEditor(mContext);
    mPropEditor.setOnPropChangedListener(mOnPropChangedListener);
    mAddProp = new AddProp(mContext);
    mAddProp.setOnPropAddedListener(mOnPropAddedListener);
    mAdapter = new PropListAdapter(mContext);
    mAdapter.setListStyle(mListStyle);

    mListView = (ListView) mRootView.findViewById(R.id.listview);
    mEmptyListLayout = (LinearLayout) mRootView
            .findViewById(R.id.empty_listview_layout);
    mListViewProgress = (ProgressBar) mRootView
            .findViewById(R.id.listview_progress);
    mListViewText = (TextView) mRootView.findViewById(R.id.listview_emptytext);
    mListView.setFastScrollEnabled(true);
    mListView.setOnItemClickListener(mOnItemClickListener);
  }

  public void addBuildProperty() {
    mAddProp.add(getPredefinedProps(), mPropFile);
  }

  /**
   * Each entry in the build_properties array must have name and info, since getString throws if
   * either is missing, which ends parsing. The range fields and the values array are optional.
   * Every template gets an empty value, "=" as separator and /system/build.prop as its file. On
   * any failure the entries parsed so far are still sorted and returned, so the result is never
   * null.
   */
  public List<Property> getPredefinedProperties() {
    List<Property> props = new ArrayList<Property>();
    File file = new File("/system/build.prop");
    try {
      InputStream ins = mContext.getResources().openRawResource(
              R.raw.build_props);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Copies the raw resource one byte at a time. bytes.toString() then decodes it with the
      // platform default charset.
      int next = ins.read();
      while ((next) != -1) {
        bytes.write(next);
        next = ins.read();
      }
      ins.close();
      String data = bytes.toString();
      JSONObject json = new JSONObject(data);
      JSONArray array = json.getJSONArray("build_properties");
      for (int i = 0; i < array.length(); i++) {
        JSONObject jo = array.getJSONObject(i);
        String propName = jo.getString("name");
        String propInfo = jo.getString("info");
        
        String[] values = null;
        
        // optInt yields 0 for a missing key, so an entry with no range gets 0 for start, end and
        // increment.
        int startValue = jo.optInt("start_value");
        int endValue = jo.optInt("end_value");
        int increment = jo.optInt("increment");
        
        JSONArray valuesArray = jo.optJSONArray("values");

        if (valuesArray != null) {
          int len = valuesArray.length();
          values = new String[len];
          for (int j = 0; j < len; j++) {
            values[j] = valuesArray.getString(j);
          }
        }

        Property prop = new Property();
        prop.setName(propName);
        prop.setValue("");
        prop.setSeperator("=");
        prop.setPropFile(file);
        prop.setInfo(propInfo);
        prop.setStartValue(startValue);
        prop.setEndValue(endValue);
        prop.setIncrement(increment);
        prop.setValues(values);

        props.add(prop);
      }
    } catch (JSONException e) {
      Log.e(TAG, "Failed parsing build_props.js", e);
    } catch (IOException e) {
      Log.e(TAG, "Failed reading build_props.js", e);
    } catch (Exception e) {
      Log.e(TAG, "Failed getting property info from build_props.js", e);
    }
    Collections.sort(props, new PropSorter.PropComparator(PropSortType.NAME_ASC));
    return props;
  }

  /**
   * Parses the resource once. Later calls return the same list object, so changes made to it are
   * seen by every caller.
   */
  public List<Property> getPredefinedProps() {
    if (mPredefinedProps == null) {
      mPredefinedProps = getPredefinedProperties();
    }
    return mPredefinedProps;
  }

  public File getPropFile() {
    return mPropFile;
  }

  public void loadAllProps() {
    showProgress();
    if (mOnLoadPropListener != null) {
      mOnLoadPropListener.OnStart();
    }
    // Looper.prepare lets code on this new thread create Handlers. mProps is assigned here and
    // read later by mHandler on the UI thread.
    new Thread() {
      public void run() {
        Looper.prepare();
        mPropFile = null;
        mProps = BuildPropLister.getAllProps();
        setPropertyInfo(mProps);
        mHandler.sendEmptyMessage(SET_LIST_ITEMS);
      }
    }.start();
  }

  public void loadPropFile(final String path) {
    showProgress();
    if (mOnLoadPropListener != null) {
      mOnLoadPropListener.OnStart();
    }
    // Same flow as loadAllProps, but the path is kept in mPropFile, and addBuildProperty passes
    // that file on to AddProp.
    new Thread() {
      public void run() {
        Looper.prepare();
        mPropFile = new File(path);
        mProps = BuildPropLister.getProps(path);
        setPropertyInfo(mProps);
        mHandler.sendEmptyMessage(SET_LIST_ITEMS);
      }
    }.start();
  }

  /**
   * Rebuilds the visible list from mProps, keeping names that contain the query regardless of
   * case. For example, "Sdk" keeps ro.build.version.sdk, and an empty query keeps everything. The
   * result needs no re-sort because sortProps also keeps mProps ordered. Before a load has
   * finished the lists are null, and the resulting exception is swallowed.
   */
  public void queryProps(String query) {
    try {
      mAdapter.getListItems().clear();
      query = query.toLowerCase();
      for (Property prop : mProps) {
        if (prop.getName().toLowerCase().contains(query)) {
          mAdapter.getListItems().add(prop);
        }
      }
      mAdapter.notifyDataSetChanged();
    } catch (Exception e) { }
  }
  
  /**
   * Switches between the list and the empty panel, animating only real visibility changes so
   * repeated calls do not replay animations. The empty case also hides the loading spinner.
   */
  public void setEmptyList(boolean empty) {
    if (empty) {
      mListViewText.setText(mContext.getString(R.string.tv_no_props));
      if (mListView.getVisibility() != View.GONE) {
        mListView.startAnimation(AnimationUtils.loadAnimation(mContext,
                R.anim.disappear));
        mListView.setVisibility(View.GONE);
      }
      if (mListViewProgress.getVisibility() != View.GONE) {
        mListViewProgress.setVisibility(View.GONE);
      }
      if (mEmptyListLayout.getVisibility() != View.VISIBLE) {
        mEmptyListLayout.startAnimation(AnimationUtils.loadAnimation(mContext,
                R.anim.appear));
        mEmptyListLayout.setVisibility(View.VISIBLE);
      }
    } else {
      if (mEmptyListLayout.getVisibility() != View.GONE) {
        mEmptyListLayout.startAnimation(AnimationUtils.loadAnimation(mContext,
                R.anim.disappear));
        mEmptyListLayout.setVisibility(View.GONE);
      }
      if (mListView.getVisibility() != View.VISIBLE) {
        mListView.startAnimation(AnimationUtils.loadAnimation(mContext,
                R.anim.appear));
        mListView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Stores the style and pushes it to the adapter, whose rows pick it up on their next bind.
   */
  public void setListStyle(ListStyle style) {
    mListStyle = style;
    if (mAdapter != null) {
      mAdapter.setListStyle(mListStyle);
      mAdapter.notifyDataSetChanged();
    }
  }

  public void setOnLoadPropListener(OnLoadPropListener listener) {
    mOnLoadPropListener = listener;
  }

  /**
   * Copies metadata from the predefined entry whose name matches exactly, case included. The first
   * match wins, and properties without a match keep their own fields. The load threads call this,
   * so on the first load the JSON resource is parsed off the UI thread.
   */
  public void setPropertyInfo(List<Property> props) {
    if(mPredefinedProps == null){
    	mPredefinedProps = getPredefinedProperties();
    }
    for (Property prop : props) {
      for (Property def : mPredefinedProps) {
        if (prop.getName().equals(def.getName())) {
          // found it
          prop.setInfo(def.getInfo());
          prop.setStartValue(def.getStartValue());
          prop.setEndValue(def.getEndValue());
          prop.setIncrement(def.getIncrement());
          prop.setValues(def.getValues());
          break;
        }
      }
    }
  }

  public void setSortType(PropSortType type) {
    mSortType = type;
  }

  /**
   * Loading state: the list is hidden and the spinner and empty panel are shown. setEmptyList
   * hides the spinner once data arrives.
   */
  public void showProgress() {
    if (mListView.getVisibility() != View.GONE) {
      mListView.startAnimation(AnimationUtils.loadAnimation(mContext,
              R.anim.disappear));
      mListView.setVisibility(View.GONE);
    }

    if (mListViewProgress.getVisibility() != View.VISIBLE) {
      mListViewProgress.setVisibility(View.VISIBLE);
    }
    if (mEmptyListLayout.getVisibility() != View.VISIBLE) {
      mEmptyListLayout.startAnimation(AnimationUtils.loadAnimation(mContext,
              R.anim.appear));
      mEmptyListLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Sorts both lists with the same comparator so the visible subset follows the full list's order.
   * The type is stored so later add and edit callbacks re-sort the same way. PropSorter.sort skips
   * a null list, so a call made before loading changes nothing.
   */
  public void sortProps(PropSortType type) {
    mSortType = type;
    PropSorter propSorter = new PropSorter(type);
    propSorter.sort(mProps);
    if (mAdapter != null) {
      propSorter.sort(mAdapter.getListItems());
      mAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Matches by exact name within the visible adapter list only, and copies the value into the
   * first match. A property hidden by the current filter is not updated.
   */
  public void updatePropertyValue(Property property) {
    List<Property> props = mAdapter.getListItems();
    for(Property prop : props) {
      if(prop.getName().equals(property.getName())){
        prop.setValue(property.getValue());
        mAdapter.notifyDataSetChanged();
        break;
      }
    }
  }

}
