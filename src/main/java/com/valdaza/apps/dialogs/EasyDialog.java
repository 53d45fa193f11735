/*
 * The Builder only records settings in its fields; the dialog keeps that Builder itself and reads
 * from it directly. The constructor inflates easy_dialog, caches each view and sets once the parts
 * that hold user input or listeners (cancel rules, list, custom or web view, check boxes, edit
 * text), then calls rebuild for the title, message, progress and buttons. Later changes made
 * through getBuilder, setMessage or the progress methods are shown by rebuild or showProgress,
 * which move to the main thread through sHandler when needed. Button and row clicks arrive at
 * onClick and onItemClick, which update checked flags and call the Builder's listeners.
 */
package com.valdaza.apps.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jrummyapps.ui.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A dialog made by its Builder from one layout: a title bar (icon, title, subtitle, small spinner,
 * check box), a message, a list of ListItems, a custom view or web page, an edit text, a check
 * box, a spinner with text, a horizontal progress bar and up to three buttons. Only the parts the
 * Builder sets are shown. The views exist from construction on, so they can be styled between
 * create() and show(). Buttons and list clicks do not dismiss the dialog; the listeners do, and a
 * button set without one dismisses it.
 */
public class EasyDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Style resources: 0 takes the dialog theme of the context's theme.
	 */
	public static final int THEME_DEFAULT = 0;
	/**
	 * Platform dialog styles to pass as the theme of Builder(Context, int).
	 */
	public static final int THEME_HOLO = android.R.style.Theme_Holo_Dialog;
	public static final int THEME_HOLO_LIGHT = android.R.style.Theme_Holo_Light_Dialog;
	public static final int THEME_ICS = android.R.style.Theme_Holo_Dialog_MinWidth;
	public static final int THEME_JB = android.R.style.Theme_DeviceDefault_Dialog_MinWidth;

	/**
	 * Has the same effect as a null button listener, since onClick dismisses when none is set.
	 */
	public static final DialogInterface.OnClickListener DIALOG_DISMISS_LISTENER = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	/**
	 * Sorts by label, ignoring case.
	 */
	public static final Comparator<ListItem> LIST_ITEM_COMPARATOR = new Comparator<ListItem>() {
		@Override
		public int compare(ListItem lhs, ListItem rhs) {
			// Only the labels decide; Collections.sort is stable, so equal labels keep their
			// order.
			return lhs.label.compareToIgnoreCase(rhs.label);
		}
	};

	/**
	 * Bound to the main looper; postIfNotMainThread sends view work here.
	 */
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	/**
	 * The dialog renders and updates these very objects, so after a click the caller's own items
	 * show the new checked flags.
	 */
	public static class ListItem {

		public String label;
		public String subLabel;
		/** 0 keeps the theme's text colour. */
		public int subLabelColor;
		public Drawable icon;
		/**
		 * A payload for the caller, such as a filter constant, to find the item's meaning after a
		 * click.
		 */
		public Object data;
		/** Boxed because callers read it with booleanValue(); never null. */
		public Boolean checked = false;

		public ListItem() {
		}

		public ListItem(Drawable icon, String label) {
			this.icon = icon;
			this.label = label;
		}

		public ListItem(Drawable icon, String label, String subLabel) {
			this(icon, label);
			this.subLabel = subLabel;
		}

		public ListItem(Drawable icon, String label, boolean checked) {
			this(icon, label);
			this.checked = checked;
		}

		public ListItem(String label, boolean checked) {
			this(null, label, checked);
		}

		/**
		 * Returns the item so it can be built and tagged in one expression.
		 */
		public ListItem setData(Object data) {
			this.data = data;
			return this;
		}
	}

	/**
	 * Each setter returns the Builder for chaining; a later call to the same setter replaces the
	 * earlier value.
	 */
	public static class Builder {

		private Context mContext;
		private int mTheme;

		private Drawable mIcon;
		private int mIconColor;
		private int mBackground;
		private CharSequence mTitle;
		private CharSequence mSubtitle;
		private CharSequence mMessage;
		private Typeface mTitleFont;
		private Typeface mMainFont;
		private boolean mTitleBarProgress;

		private boolean mCancelable = true;
		/**
		 * Null leaves the Dialog's own default, as the constructor applies it only when set.
		 */
		private Boolean mCanceledOnTouchOutside;
		private DialogInterface.OnKeyListener mOnKeyListener;
		private DialogInterface.OnCancelListener mOnCancelListener;
		private DialogInterface.OnDismissListener mOnDismissListener;

		private CharSequence mPositiveText;
		private CharSequence mNegativeText;
		private CharSequence mNeutralText;
		private DialogInterface.OnClickListener mPositiveListener;
		private DialogInterface.OnClickListener mNegativeListener;
		private DialogInterface.OnClickListener mNeutralListener;

		private List<ListItem> mListItems;
		/**
		 * Set by the last list setter called; onItemClick uses it to decide how a click changes
		 * checked flags.
		 */
		private int mListType;
		private DialogInterface.OnClickListener mOnClickListener;
		/**
		 * When set, onItemClick calls this one and not mOnClickListener, whatever the list type.
		 */
		private DialogInterface.OnMultiChoiceClickListener mOnMultiChoiceClickListener;

		private boolean mTitleCheckBox;
		private boolean mTitleCheckBoxChecked;
		private CompoundButton.OnCheckedChangeListener mOnTitleCheckedChangeListener;
		private CharSequence mCheckBoxText;
		private boolean mCheckBoxChecked;
		private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;

		private boolean mShowEditText;
		private String mEditText;
		private String mEditTextHint;
		private TextWatcher mTextWatcher;

		private View mView;
		private String mWebViewUrl;
		private int mWebViewBackgroundColor;

		private CharSequence mIndeterminateProgress;
		private boolean mHorizontalProgress;
		private boolean mHorizontalIndeterminate;
		private boolean mProgressAsFileSize;
		/**
		 * mMax and mProgress stay in use after show, because the progress methods write them and
		 * showProgress reads them.
		 */
		private int mMax;
		private int mProgress;
		private String mHorizontalMessage;

		public Builder(Context context) {
			this(context, THEME_DEFAULT);
		}

		public Builder(Context context, int theme) {
			mContext = context;
			mTheme = theme;
		}

		/**
		 * Each call makes a new dialog on this same Builder, so dialogs made from one Builder see
		 * each other's progress and message changes.
		 */
		public EasyDialog create() {
			return new EasyDialog(this);
		}

		public EasyDialog show() {
			EasyDialog dialog = create();
			dialog.show();
			return dialog;
		}

		public Builder setIcon(int resId) {
			return setIcon(mContext.getResources().getDrawable(resId));
		}

		public Builder setIcon(Drawable icon) {
			mIcon = icon;
			return this;
		}

		/**
		 * Tints the title icon with the colour.
		 */
		public Builder setIconColor(int color) {
			// Only a non-zero colour is applied by rebuild.
			mIconColor = color;
			return this;
		}

		/**
		 * The drawable resource becomes the window's background.
		 */
		public Builder setBackground(int resId) {
			// 0, the default, keeps the theme's background.
			mBackground = resId;
			return this;
		}

		public Builder setTitle(int resId) {
			return setTitle(mContext.getString(resId));
		}

		public Builder setTitle(CharSequence title) {
			mTitle = title;
			return this;
		}

		public Builder setSubtitle(CharSequence subtitle) {
			mSubtitle = subtitle;
			return this;
		}

		public Builder setMessage(int resId) {
			return setMessage(mContext.getString(resId));
		}

		public Builder setMessage(CharSequence message) {
			mMessage = message;
			return this;
		}

		public Builder setMessageFromHtml(String html) {
			// The Spanned from Html.fromHtml keeps its styling in the message view.
			return setMessage(Html.fromHtml(html));
		}

		/**
		 * The font of the title and subtitle.
		 */
		public Builder setTitleFont(Typeface font) {
			mTitleFont = font;
			return this;
		}

		public Builder setTitleFont(AssetManager assets, String path) {
			return setTitleFont(Typeface.createFromAsset(assets, path));
		}

		/**
		 * The font of every other text: message, list, check boxes, edit text, progress and buttons.
		 */
		public Builder setMainFont(Typeface font) {
			mMainFont = font;
			return this;
		}

		public Builder setMainFont(AssetManager assets, String path) {
			return setMainFont(Typeface.createFromAsset(assets, path));
		}

		/**
		 * Shows a small spinner at the end of the title bar.
		 */
		public Builder setTitleBarProgress(boolean show) {
			mTitleBarProgress = show;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}

		public Builder setCanceledOnTouchOutside(boolean cancel) {
			mCanceledOnTouchOutside = cancel;
			return this;
		}

		public Builder setOnKeyListener(DialogInterface.OnKeyListener listener) {
			mOnKeyListener = listener;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			mOnCancelListener = listener;
			return this;
		}

		public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
			mOnDismissListener = listener;
			return this;
		}

		public Builder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
			return setPositiveButton(mContext.getString(resId), listener);
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			mPositiveText = text;
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
			return setNegativeButton(mContext.getString(resId), listener);
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			mNegativeText = text;
			mNegativeListener = listener;
			return this;
		}

		public Builder setNeutralButton(int resId, DialogInterface.OnClickListener listener) {
			mNeutralText = mContext.getString(resId);
			mNeutralListener = listener;
			return this;
		}

		/**
		 * icons, when not null, is read at the same index as labels and must be at least as long.
		 */
		private static List<ListItem> toListItems(Drawable[] icons, String[] labels) {
			List<ListItem> listItems = new ArrayList<ListItem>();
			for (int i = 0; i < labels.length; i++) {
				listItems.add(new ListItem(icons == null ? null : icons[i], labels[i]));
			}
			return listItems;
		}

		/**
		 * A click on an item calls the listener with its position.
		 */
		public Builder setItems(List<ListItem> items, DialogInterface.OnClickListener listener) {
			// The list is kept, not copied, so the caller and the dialog share its items.
			mListItems = items;
			mListType = EasyDialogListAdapter.TYPE_ITEMS;
			mOnClickListener = listener;
			return this;
		}

		public Builder setItems(String[] items, DialogInterface.OnClickListener listener) {
			return setItems(toListItems(null, items), listener);
		}

		public Builder setItems(Drawable[] icons, String[] items, DialogInterface.OnClickListener listener) {
			return setItems(toListItems(icons, items), listener);
		}

		/**
		 * A click checks that item only, then calls the listener with its position.
		 */
		public Builder setSingleChoiceItems(List<ListItem> items, DialogInterface.OnClickListener listener) {
			// setItems runs first and its list type is then replaced, so this order matters.
			setItems(items, listener);
			mListType = EasyDialogListAdapter.TYPE_SINGLE_CHOICE;
			return this;
		}

		/**
		 * checkedItem -1 checks none.
		 */
		public Builder setSingleChoiceItems(String[] items, int checkedItem, DialogInterface.OnClickListener listener) {
			List<ListItem> listItems = toListItems(null, items);
			// checkedItem must be a valid index of items.
			if (checkedItem >= 0) {
				listItems.get(checkedItem).checked = true;
			}
			return setSingleChoiceItems(listItems, listener);
		}

		/**
		 * A click flips the item's checked flag, then calls the listener with its position and flag.
		 */
		public Builder setMultiChoiceItems(List<ListItem> items, DialogInterface.OnMultiChoiceClickListener listener) {
			mListItems = items;
			mListType = EasyDialogListAdapter.TYPE_MULTI_CHOICE;
			mOnMultiChoiceClickListener = listener;
			return this;
		}

		public Builder setMultiChoiceItems(String[] items, boolean[] checkedItems,
				DialogInterface.OnMultiChoiceClickListener listener) {
			List<ListItem> listItems = toListItems(null, items);
			// Goes by the length of checkedItems, which must not exceed that of items; extra items
			// stay unchecked.
			for (int i = 0; i < checkedItems.length; i++) {
				listItems.get(i).checked = checkedItems[i];
			}
			return setMultiChoiceItems(listItems, listener);
		}

		/**
		 * A check box at the end of the title bar.
		 */
		public Builder setTitleCheckBox(boolean checked, CompoundButton.OnCheckedChangeListener listener) {
			mTitleCheckBox = true;
			mTitleCheckBoxChecked = checked;
			mOnTitleCheckedChangeListener = listener;
			return this;
		}

		public Builder setCheckBox(int resId, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
			return setCheckBox(mContext.getString(resId), checked, listener);
		}

		public Builder setCheckBox(CharSequence text, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
			// A null text keeps the check box hidden, since setText hides a view with null text.
			mCheckBoxText = text;
			mCheckBoxChecked = checked;
			mOnCheckedChangeListener = listener;
			return this;
		}

		public Builder setEditText(String text, TextWatcher watcher) {
			return setEditText(text, null, watcher);
		}

		public Builder setEditText(String text, String hint, TextWatcher watcher) {
			// The edit text is shown even when text is null.
			mShowEditText = true;
			mEditText = text;
			mEditTextHint = hint;
			mTextWatcher = watcher;
			return this;
		}

		public Builder setView(View view) {
			mView = view;
			return this;
		}

		/**
		 * Shows a web view loading the address, or showing the text as a page when it is HTML.
		 */
		public Builder setWebViewUrl(String url) {
			mWebViewUrl = url;
			return this;
		}

		/**
		 * The default, 0, is transparent.
		 */
		public Builder setWebViewBackgroundColor(int color) {
			mWebViewBackgroundColor = color;
			return this;
		}

		/**
		 * A spinner with the text beside it.
		 */
		public Builder setIndeterminateProgress(int resId) {
			return setIndeterminateProgress(mContext.getString(resId));
		}

		public Builder setIndeterminateProgress(CharSequence text) {
			// Null hides the spinner and its text.
			mIndeterminateProgress = text;
			return this;
		}

		/**
		 * A horizontal bar with no progress yet, the message under it.
		 */
		public Builder setIndeterminateHorizontalProgress(String message) {
			mHorizontalProgress = true;
			mHorizontalIndeterminate = true;
			// mMax and mProgress keep their values; while indeterminate, showProgress shows no
			// counts.
			mHorizontalMessage = message;
			return this;
		}

		/**
		 * A horizontal bar at progress of max, the message and "progress/max" under it.
		 */
		public Builder setHorizontalProgress(int max, int progress, String message) {
			mHorizontalProgress = true;
			mHorizontalIndeterminate = false;
			// Resets the file-size display, so counts show as plain numbers after the next
			// rebuild.
			mProgressAsFileSize = false;
			mMax = max;
			mProgress = progress;
			mHorizontalMessage = message;
			return this;
		}
	}

	private Builder mBuilder;
	/**
	 * Null when no list was set.
	 */
	private EasyDialogListAdapter mListAdapter;

	private View mTitleBar;
	private ImageView mTitleIcon;
	private TextView mTitleText;
	private TextView mSubtitleText;
	private ProgressBar mTitleProgress;
	private CheckBox mTitleCheckBox;
	private View mTitleDivider;
	private View mMessageScroll;
	private TextView mMessageText;
	private ListView mListView;
	private FrameLayout mViewFrame;
	private EditText mEditText;
	private CheckBox mCheckBox;
	private View mIndeterminateProgressLayout;
	private TextView mIndeterminateProgressText;
	private View mHorizontalProgressLayout;
	private ProgressBar mHorizontalProgress;
	private TextView mHorizontalProgressMessageText;
	private TextView mHorizontalProgressText;
	private View mButtons;
	private Button mPositiveButton;
	private Button mNegativeButton;
	private Button mNeutralButton;

	public EasyDialog(Builder builder) {
		super(builder.mContext, builder.mTheme);
		mBuilder = builder;
		// Must come before setContentView, as window features can't be requested once content is
		// added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View v = LayoutInflater.from(getContext()).inflate(R.layout.easy_dialog, null);
		mTitleBar = v.findViewById(R.id.easy_title_bar);
		mTitleIcon = (ImageView) v.findViewById(R.id.easy_icon);
		mTitleText = (TextView) v.findViewById(R.id.easy_title);
		mSubtitleText = (TextView) v.findViewById(R.id.easy_subtitle);
		mTitleProgress = (ProgressBar) v.findViewById(R.id.easy_title_progress);
		mTitleCheckBox = (CheckBox) v.findViewById(R.id.easy_title_checkbox);
		mTitleDivider = v.findViewById(R.id.easy_divider);
		mMessageScroll = v.findViewById(R.id.easy_message_scroll);
		mMessageText = (TextView) v.findViewById(R.id.easy_message);
		mListView = (ListView) v.findViewById(R.id.easy_list);
		mViewFrame = (FrameLayout) v.findViewById(R.id.easy_view);
		mEditText = (EditText) v.findViewById(R.id.easy_edittext);
		mCheckBox = (CheckBox) v.findViewById(R.id.easy_checkbox);
		mIndeterminateProgressLayout = v.findViewById(R.id.easy_progress_layout);
		mIndeterminateProgressText = (TextView) v.findViewById(R.id.easy_progress_text);
		mHorizontalProgressLayout = v.findViewById(R.id.easy_horizontal_layout);
		mHorizontalProgress = (ProgressBar) v.findViewById(R.id.easy_horizontal_progress);
		mHorizontalProgressMessageText = (TextView) v.findViewById(R.id.easy_horizontal_message);
		mHorizontalProgressText = (TextView) v.findViewById(R.id.easy_horizontal_text);
		mButtons = v.findViewById(R.id.easy_buttons);
		mPositiveButton = (Button) v.findViewById(R.id.easy_positive);
		mNegativeButton = (Button) v.findViewById(R.id.easy_negative);
		mNeutralButton = (Button) v.findViewById(R.id.easy_neutral);
		setContentView(v);

		// The parts that keep user input are set up once; rebuild() does the rest.
		setCancelable(builder.mCancelable);
		if (builder.mCanceledOnTouchOutside != null) {
			setCanceledOnTouchOutside(builder.mCanceledOnTouchOutside);
		}
		setOnKeyListener(builder.mOnKeyListener);
		setOnCancelListener(builder.mOnCancelListener);
		setOnDismissListener(builder.mOnDismissListener);
		if (builder.mBackground != 0) {
			getWindow().setBackgroundDrawableResource(builder.mBackground);
		}
		if (builder.mListItems != null) {
			// The adapter is made once over the Builder's list; rebuild does not touch it, so list
			// changes need notifyDataSetChanged.
			mListAdapter = new EasyDialogListAdapter(getContext(), builder.mListItems, builder.mListType);
			mListAdapter.mTypeface = builder.mMainFont;
			mListView.setAdapter(mListAdapter);
			mListView.setOnItemClickListener(this);
		}
		show(mListView, builder.mListItems != null);
		if (builder.mView != null) {
			mViewFrame.addView(builder.mView);
		}
		if (builder.mWebViewUrl != null) {
			WebView webView = new WebView(getContext());
			webView.setBackgroundColor(builder.mWebViewBackgroundColor);
			// Text whose first non-blank character is '<' is loaded as an HTML page in UTF-8;
			// anything else is loaded as an address. For example "  <p>Hi</p>" is shown as a page.
			if (builder.mWebViewUrl.trim().startsWith("<")) {
				webView.loadDataWithBaseURL(null, builder.mWebViewUrl, "text/html", "utf-8", null);
			} else {
				webView.loadUrl(builder.mWebViewUrl);
			}
			mViewFrame.addView(webView);
		}
		// Shown when the frame got a custom view, a web view, or both, which then stack in the
		// frame.
		show(mViewFrame, mViewFrame.getChildCount() > 0);
		show(mTitleCheckBox, builder.mTitleCheckBox);
		// Checked before the listener is attached, so the listener does not fire for the starting
		// state.
		mTitleCheckBox.setChecked(builder.mTitleCheckBoxChecked);
		mTitleCheckBox.setOnCheckedChangeListener(builder.mOnTitleCheckedChangeListener);
		setText(mCheckBox, builder.mCheckBoxText, builder.mMainFont);
		mCheckBox.setChecked(builder.mCheckBoxChecked);
		mCheckBox.setOnCheckedChangeListener(builder.mOnCheckedChangeListener);
		show(mEditText, builder.mShowEditText);
		// The watcher is added first, so it also sees the starting text.
		if (builder.mTextWatcher != null) {
			mEditText.addTextChangedListener(builder.mTextWatcher);
		}
		mEditText.setText(builder.mEditText);
		mEditText.setHint(builder.mEditTextHint);
		if (builder.mMainFont != null) {
			mEditText.setTypeface(builder.mMainFont);
		}
		// All three buttons route to onClick; a button without text stays hidden by rebuild and
		// can't be clicked.
		mPositiveButton.setOnClickListener(this);
		mNegativeButton.setOnClickListener(this);
		mNeutralButton.setOnClickListener(this);
		// Runs last, after every view exists, to apply the parts that can change later.
		rebuild();
	}

	private static void show(View view, boolean show) {
		view.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Sets the text and font, and hides the view when the text is null.
	 */
	private static void setText(TextView view, CharSequence text, Typeface font) {
		view.setText(text);
		if (font != null) {
			view.setTypeface(font);
		}
		// This is what hides buttons, titles and message views that were never given text.
		show(view, text != null);
	}

	/**
	 * Off the main thread, posts the runnable there and returns true.
	 */
	private static boolean postIfNotMainThread(Runnable runnable) {
		// myLooper is null on a thread without a looper, which also counts as off the main thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			return false;
		}
		sHandler.post(runnable);
		return true;
	}

	public Builder getBuilder() {
		return mBuilder;
	}

	/**
	 * Shows again the Builder's title, icon, message, progress and buttons, after they were
	 * changed through getBuilder(). May be called from any thread.
	 */
	public void rebuild() {
		// Off the main thread this posts itself and returns; the posted run passes the check and
		// reads the Builder only then, so changes made in between are shown too.
		if (postIfNotMainThread(new Runnable() {
			@Override
			public void run() {
				rebuild();
			}
		})) {
			return;
		}
		Builder b = mBuilder;
		// The drawable is set even when null, so clearing mIcon and rebuilding removes the icon.
		mTitleIcon.setImageDrawable(b.mIcon);
		if (b.mIconColor != 0) {
			mTitleIcon.setColorFilter(b.mIconColor);
		}
		show(mTitleIcon, b.mIcon != null);
		setText(mTitleText, b.mTitle, b.mTitleFont);
		setText(mSubtitleText, b.mSubtitle, b.mTitleFont);
		show(mTitleProgress, b.mTitleBarProgress);
		// A subtitle alone does not show the bar; it needs a title or an icon.
		boolean hasTitle = b.mTitle != null || b.mIcon != null;
		show(mTitleBar, hasTitle);
		show(mTitleDivider, hasTitle);
		setText(mMessageText, b.mMessage, b.mMainFont);
		show(mMessageScroll, b.mMessage != null);
		setText(mIndeterminateProgressText, b.mIndeterminateProgress, b.mMainFont);
		show(mIndeterminateProgressLayout, b.mIndeterminateProgress != null);
		show(mHorizontalProgressLayout, b.mHorizontalProgress);
		// Applied on every rebuild, so switching between the two horizontal progress setters takes
		// effect.
		mHorizontalProgress.setIndeterminate(b.mHorizontalIndeterminate);
		if (b.mMainFont != null) {
			mHorizontalProgressMessageText.setTypeface(b.mMainFont);
			mHorizontalProgressText.setTypeface(b.mMainFont);
		}
		// Already on the main thread here, so showProgress renders at once.
		showProgress();
		setText(mPositiveButton, b.mPositiveText, b.mMainFont);
		setText(mNegativeButton, b.mNegativeText, b.mMainFont);
		setText(mNeutralButton, b.mNeutralText, b.mMainFont);
		// The button row goes away when no button has text.
		show(mButtons, b.mPositiveText != null || b.mNegativeText != null || b.mNeutralText != null);
	}

	private void showProgress() {
		if (postIfNotMainThread(new Runnable() {
			@Override
			public void run() {
				showProgress();
			}
		})) {
			return;
		}
		Builder b = mBuilder;
		// Max is set before progress, since ProgressBar clamps progress to the current max: with
		// max 100, progress 150 set first would be cut to 100.
		mHorizontalProgress.setMax(b.mMax);
		mHorizontalProgress.setProgress(b.mProgress);
		mHorizontalProgressMessageText.setText(b.mHorizontalMessage);
		// An indeterminate bar shows the message but no counts.
		if (b.mHorizontalIndeterminate) {
			mHorizontalProgressText.setText(null);
		} else if (b.mProgressAsFileSize) {
			// Both numbers are treated as byte counts and formatted as sizes.
			mHorizontalProgressText.setText(Formatter.formatFileSize(getContext(), b.mProgress) + "/"
					+ Formatter.formatFileSize(getContext(), b.mMax));
		} else {
			// For example progress 3 of max 10 shows "3/10".
			mHorizontalProgressText.setText(b.mProgress + "/" + b.mMax);
		}
	}

	@Override
	public void onClick(View v) {
		// A button with a listener leaves dismissing to that listener; without one it just closes
		// the dialog.
		if (v == mPositiveButton) {
			if (mBuilder.mPositiveListener != null) {
				mBuilder.mPositiveListener.onClick(this, BUTTON_POSITIVE);
			} else {
				dismiss();
			}
		} else if (v == mNegativeButton) {
			if (mBuilder.mNegativeListener != null) {
				mBuilder.mNegativeListener.onClick(this, BUTTON_NEGATIVE);
			} else {
				dismiss();
			}
		} else if (mBuilder.mNeutralListener != null) {
			mBuilder.mNeutralListener.onClick(this, BUTTON_NEUTRAL);
		} else {
			dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes the Builder's list, the same list the adapter shows.
		ListItem item = getListItem(position);
		if (mBuilder.mListType == EasyDialogListAdapter.TYPE_SINGLE_CHOICE) {
			for (ListItem listItem : getListItems()) {
				// Single choice compares by identity, so checked is true only for the object
				// clicked.
				listItem.checked = listItem == item;
			}
		} else if (mBuilder.mListType == EasyDialogListAdapter.TYPE_MULTI_CHOICE) {
			// A plain TYPE_ITEMS click leaves the checked flags alone.
			item.checked = !item.checked;
		}
		// Rows are redrawn before the listener runs, and the listener sees the updated flags.
		mListAdapter.notifyDataSetChanged();
		if (mBuilder.mOnMultiChoiceClickListener != null) {
			mBuilder.mOnMultiChoiceClickListener.onClick(this, position, item.checked);
		} else if (mBuilder.mOnClickListener != null) {
			mBuilder.mOnClickListener.onClick(this, position);
		}
	}

	public ImageView getTitleIcon() {
		return mTitleIcon;
	}

	public TextView getTitleText() {
		return mTitleText;
	}

	public TextView getSubtitleText() {
		return mSubtitleText;
	}

	public View getTitleDivider() {
		return mTitleDivider;
	}

	public TextView getMessageText() {
		return mMessageText;
	}

	public void setMessage(int resId) {
		mBuilder.setMessage(resId);
		// rebuild reapplies every Builder-driven part, not just the message, and may be called
		// from any thread.
		rebuild();
	}

	public Button getPositiveButton() {
		return mPositiveButton;
	}

	public CheckBox getCheckBox() {
		return mCheckBox;
	}

	public EditText getEditText() {
		return mEditText;
	}

	public ListView getListView() {
		return mListView;
	}

	public EasyDialogListAdapter getListAdapter() {
		return mListAdapter;
	}

	/**
	 * The Builder's list itself: removing from it and calling notifyDataSetChanged on the adapter
	 * removes the row.
	 */
	public List<ListItem> getListItems() {
		// Null when the Builder got no list.
		return mBuilder.mListItems;
	}

	public ListItem getListItem(int position) {
		return getListItems().get(position);
	}

	public List<ListItem> getCheckedItems() {
		List<ListItem> checkedItems = new ArrayList<ListItem>();
		// Reads the live flags, which clicks and checkAll keep current.
		for (ListItem item : getListItems()) {
			if (item.checked) {
				checkedItems.add(item);
			}
		}
		return checkedItems;
	}

	public void checkAll(boolean checked) {
		for (ListItem item : getListItems()) {
			item.checked = checked;
		}
		// Needs a list to have been set, as it uses the adapter.
		mListAdapter.notifyDataSetChanged();
	}

	public TextView getIndeterminateProgressText() {
		return mIndeterminateProgressText;
	}

	public ProgressBar getHorizontalProgress() {
		return mHorizontalProgress;
	}

	public TextView getHorizontalProgressMessageText() {
		return mHorizontalProgressMessageText;
	}

	/*
	 * The progress methods below change the horizontal bar and may be called from any thread.
	 */

	public void setProgress(int max, int progress) {
		// Max is stored first, and updateProgress then renders both.
		mBuilder.mMax = max;
		updateProgress(progress);
	}

	public void updateProgress(int progress) {
		// The value is written on the calling thread and read when the posted showProgress runs,
		// so the latest value written by then is the one shown.
		mBuilder.mProgress = progress;
		showProgress();
	}

	public void updateProgress(int max, int progress, String message) {
		mBuilder.mHorizontalMessage = message;
		setProgress(max, progress);
	}

	/**
	 * Shows the numbers as sizes, e.g. "1.50 MB/3.00 MB".
	 */
	public void updateProgressAsFileSize(int max, int progress) {
		// The flag stays set for later updates on this dialog; only Builder.setHorizontalProgress
		// clears it, and that takes effect at the next rebuild.
		mBuilder.mProgressAsFileSize = true;
		setProgress(max, progress);
	}

	public void incrementProgress() {
		// Keeps the current message.
		incrementProgressBy(1, mBuilder.mHorizontalMessage);
	}

	public void incrementProgress(String message) {
		incrementProgressBy(1, message);
	}

	public void incrementProgressBy(int diff, String message) {
		mBuilder.mHorizontalMessage = message;
		// Adds to the Builder's progress: at 4 with diff 2 the bar goes to 6.
		updateProgress(mBuilder.mProgress + diff);
	}

	/**
	 * Increments on the handler's thread.
	 */
	public void incrementProgress(Handler handler) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Runs on the handler's thread; showProgress then posts to the main thread if that
				// thread is not the main one.
				incrementProgress();
			}
		});
	}

	/**
	 * Dismisses on the handler's thread.
	 */
	public void dismiss(Handler handler) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Runs whenever the handler's looper reaches it, not at the time of this call.
				dismiss();
			}
		});
	}

}
