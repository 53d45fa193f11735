/*
 * Shows one page of a six-page tutorial chosen by mPosition, which indexes parallel arrays of
 * title strings, body strings and image file names. Position 5 inflates a page whose four buttons
 * call AppManagerHelper contact and rating actions. Every other position inflates a screenshot
 * page and fetches its image remotely through Universal Image Loader, swapping a progress bar for
 * the image as loading goes on. The position is saved in the instance state and restored in
 * onCreate, and the host's listener is told when a screenshot page's view is built.
 */
package com.valdaza.apps.app.manager.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdaza.apps.app.manager.utils.AppManagerHelper;
import com.valdaza.apps.util.ui.Font;
import com.jrummyapps.appmanager.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class TutorialFragment extends Fragment {
	
	private static final String KEY_POSITION = "TutorialFragment:Position";
	
	/**
	 * TITLE_IDS, TEXT_IDS and IMAGES are indexed by the same position and must stay the same
	 * length. A position outside 0 to 5 throws ArrayIndexOutOfBoundsException in onCreateView.
	 */
	private static final int[] TITLE_IDS = {
		R.string.tuto_1_title,
		R.string.tuto_2_title,
		R.string.tuto_3_title,
		R.string.tuto_4_title,
		R.string.tuto_5_title,
		R.string.tuto_6_title
	};
	
	private static final int[] TEXT_IDS = {
		R.string.tuto_1,
		R.string.tuto_2,
		R.string.tuto_3,
		R.string.tuto_4,
		R.string.tuto_5,
		R.string.tuto_6
	};
	
	private static final String[] IMAGES = {
		"tutorial_1.jpg",
		"tutorial_2.jpg",
		"tutorial_3.jpg",
		"tutorial_4.jpg",
		"tutorial_5.jpg",
		"tutorial_2.jpg"
	};
	
	/**
	 * Receives the inflated view and its position once a screenshot page has been built.
	 */
	public interface OnCreateViewListener {
		
		public void onCreated(View view,int position);
		
	}
	
	private DisplayImageOptions options;
	/**
	 * Universal Image Loader's process-wide singleton; onCreateView configures it before it
	 * displays anything.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	private OnCreateViewListener mOnCreateViewListener;
	
	/**
	 * Page index from 0 to 5; position 5 selects the contact and rating page.
	 */
	private int mPosition;
	
	public TutorialFragment() {}
	
	public static TutorialFragment newInstance(OnCreateViewListener listener, int position) {
		final TutorialFragment fragment = new TutorialFragment();
		fragment.mOnCreateViewListener = listener;
		fragment.mPosition = position;
		return fragment;
	}
	
	/**
	 * Restores mPosition after recreation; a fragment rebuilt through the no-arg constructor would
	 * otherwise start at 0 and show the first page.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey(KEY_POSITION)) {
				mPosition = savedInstanceState.getInt(KEY_POSITION);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = null;
        // The last page shows contact and rating buttons instead of a screenshot
        if(mPosition == 5) {
    		view = (ViewGroup) inflater.inflate(R.layout.tutorial_2, null);
    		TextView title = (TextView) view.findViewById(R.id.tuto_page_title);
    		TextView text = (TextView) view.findViewById(R.id.tuto_page_text);
    		final LinearLayout likeUs = (LinearLayout) view.findViewById(R.id.like_us);
    		final LinearLayout followUs = (LinearLayout) view.findViewById(R.id.follow_us);
    		final LinearLayout emailUs = (LinearLayout) view.findViewById(R.id.email_us);
    		final LinearLayout rateApp = (LinearLayout) view.findViewById(R.id.rate_app);
    		title.setText(TITLE_IDS[mPosition]);
    		text.setText(getText(TEXT_IDS[mPosition]));
    		title.setTypeface(Font.getRobotoRegular(getActivity().getAssets()));
    		text.setTypeface(Font.getRobotoLight(getActivity().getAssets()));
    		// One listener serves all four buttons and tells them apart by comparing identity with
    		// the captured views, which is why those locals are final.
    		View.OnClickListener listener = new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if(v == likeUs) {
    					AppManagerHelper.likeValdaZaAppsFacebookPage(getActivity());
    				} else if(v == followUs) {
    					AppManagerHelper.followValdaZa16OnTwitter(getActivity());
    				} else if(v == emailUs) {
    					AppManagerHelper.emailValdazaApps(getActivity());
    				} else if(v == rateApp) {
    					AppManagerHelper.rateAppOnGooglePlay(getActivity());
    				}
    			}
    		};
    		likeUs.setOnClickListener(listener);
    		followUs.setOnClickListener(listener);
    		emailUs.setOnClickListener(listener);
    		rateApp.setOnClickListener(listener);
            return view;
        } else {
    		view = (ViewGroup) inflater.inflate(R.layout.tutorial_1, null);
    		final TextView title = (TextView) view.findViewById(R.id.tuto_page_title);
    		final TextView text = (TextView) view.findViewById(R.id.tuto_page_text);
    		final ImageView screenshot = (ImageView) view.findViewById(R.id.tuto_page_image);
    		final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.tuto_page_pb);
    		// Configures the loader with defaults each time a screenshot page is built. The
    		// options cache downloaded images on disk, so later visits to a page can reuse the
    		// saved file.
    		imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
    		options = new DisplayImageOptions.Builder().cacheOnDisc().build();
    		// The file name comes from IMAGES at the same index as the title and text; for
    		// example, position 2 loads tutorial_3.jpg.
    		String path = "http://appmaker.example/app-manager/tutorial/" + IMAGES[mPosition];
    		int titleId = TITLE_IDS[mPosition];
    		int textId = TEXT_IDS[mPosition];
    		title.setText(titleId);
    		text.setText(getText(textId));
    		title.setTypeface(Font.getRobotoRegular(getActivity().getAssets()));
    		text.setTypeface(Font.getRobotoLight(getActivity().getAssets()));
    		// While loading, only the progress bar shows; once loading completes, only the image
    		// shows. If loading fails or is cancelled, both are hidden, leaving just the title and
    		// text.
    		imageLoader.displayImage(path, screenshot, options, new ImageLoadingListener() {

    			@Override
    			public void onLoadingCancelled(String imageUri, View view) {
    				screenshot.setVisibility(View.GONE);
    				progressBar.setVisibility(View.GONE);
    			}
    			
    			@Override
    			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    				screenshot.setVisibility(View.VISIBLE);
    				progressBar.setVisibility(View.GONE);
    			}
    			
    			@Override
    			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    				screenshot.setVisibility(View.GONE);
    				progressBar.setVisibility(View.GONE);
    			}
    			
    			@Override
    			public void onLoadingStarted(String imageUri, View view) {
    				screenshot.setVisibility(View.GONE);
    				progressBar.setVisibility(View.VISIBLE);
    			}
    		});
            // Only the screenshot branch reaches this call, because the position 5 branch returns
            // before it.
            if(mOnCreateViewListener != null)
                mOnCreateViewListener.onCreated(view, mPosition);
            return view;
        }
	}
	
	/**
	 * Stores mPosition under KEY_POSITION so onCreate can rebuild the same page.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_POSITION, mPosition);
	}
}
