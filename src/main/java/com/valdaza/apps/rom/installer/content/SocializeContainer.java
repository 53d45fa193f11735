/*
 * Shows the view, like and comment counts of one Socialize entity in three layouts found under the
 * root view, and lets the user like or unlike it. load builds the entity and records a view once
 * per container. It then fetches the stats asynchronously; that callback fills the counts, the
 * liked state and the like icon tint. Only then are the click listeners installed. like and unlike
 * update the local count and tint in their success callbacks and show a toast on error.
 */
package com.valdaza.apps.rom.installer.content;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaza.apps.util.main.Util;
import com.valdaza.apps.views.AndroidView;
import com.jrummyapps.rominstaller.R;
import com.socialize.CommentUtils;
import com.socialize.EntityUtils;
import com.socialize.LikeUtils;
import com.socialize.ViewUtils;
import com.socialize.entity.Entity;
import com.socialize.entity.EntityStats;
import com.socialize.entity.Like;
import com.socialize.entity.UserEntityStats;
import com.socialize.error.SocializeException;
import com.socialize.listener.entity.EntityGetListener;
import com.socialize.listener.like.LikeAddListener;
import com.socialize.listener.like.LikeDeleteListener;
import com.socialize.listener.view.ViewAddListener;

public class SocializeContainer extends AndroidContent {

	private static final int COLOR_HOLO_DARK = 0xff0099cc;

	private static final int COLOR_RED = 0xffb20000;

	private Entity mEntity;
	/**
	 * Boxed values stay null until the first successful fetch; like and unlike then change
	 * mNumLikes by one locally instead of fetching again.
	 */
	private Integer mNumLikes, mNumComments, mNumViews;
	private Boolean mIsLiked;
	private LinearLayout mSocializeWatchLayout, mSocializeLikeLayout,
			mSocializeCommentLayout;
	private TextView mTextLikes, mTextViews, mTextComments;

	/**
	 * Set when the view record succeeds. After that, load no longer calls createView, and onGet
	 * stops adding one to the view count.
	 */
	private boolean mCreatedEntityView;

	public SocializeContainer(AndroidView androidView) {
		this(androidView.getContext(), androidView.getRootView());
	}

	public SocializeContainer(Context context, View rootView) {

		super(context, rootView);

		mSocializeWatchLayout = (LinearLayout) findViewById(R.id.ll_socialize_watch);
		mSocializeLikeLayout = (LinearLayout) findViewById(R.id.ll_socialize_like);
		mSocializeCommentLayout = (LinearLayout) findViewById(R.id.ll_socialize_comment);

		mTextLikes = (TextView) findViewById(R.id.ll_socialize_like_count);
		mTextViews = (TextView) findViewById(R.id.tv_socialize_watch_count);
		mTextComments = (TextView) findViewById(R.id.ll_socialize_comment_count);

	}

	/**
	 * Called from the fetch callback each time it succeeds, which replaces any listeners set
	 * earlier.
	 */
	private void setOnClickListeners() {

		mSocializeCommentLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				CommentUtils.showCommentView(getActivity(), mEntity);

			}
		});

		mSocializeLikeLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Toggles on the liked state from the last fetch or the last like or unlike that
				// succeeded.
				if (mIsLiked) {
					unlike();
				} else {
					like();
				}

			}
		});

		mSocializeWatchLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

			}
		});
	}

	/**
	 * Sends mEntity, so load must have created the entity before this is called.
	 */
	public void createView() {

		ViewUtils.view(getActivity(), mEntity, new ViewAddListener() {

			public void onError(SocializeException error) {

			}

			public void onCreate(com.socialize.entity.View view) {
				mCreatedEntityView = true;
			}
		});
	}

	public void like() {

		LikeUtils.like(getActivity(), mEntity, new LikeAddListener() {

			public void onError(SocializeException error) {
				Toast.makeText(mContext, "Error: " + error.getMessage(),
						Toast.LENGTH_LONG).show();
			}

			// On success the count goes up by one, for example 41 to 42, is shown through
			// Util.roundNumber, and the like icon turns red.
			public void onCreate(Like like) {
				mIsLiked = true;
				mNumLikes++;
				mTextLikes.setText(Util.roundNumber(mNumLikes));
				ImageView likeIcon = (ImageView) mRootView
						.findViewById(R.id.iv_socialize_like_icon);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					likeIcon.setColorFilter(COLOR_RED);
				}
			}
		});
	}

	public void load(String entityKey, String entityName) {

		mEntity = Entity.newInstance(entityKey, entityName);

		// The view record and the stats fetch are separate asynchronous calls, so their callbacks
		// can arrive in either order.
		if (!mCreatedEntityView) {
			createView();
		}

		Log.i("SocializeContainer", "Loading " + entityKey + " - " + entityName);

		EntityUtils.getEntity(getActivity(), entityKey,
				new EntityGetListener() {

					public void onError(SocializeException error) {

					}

					// The parameter shadows the field, so the fetched entity is used only for its
					// stats; the field keeps the one built above.
					public void onGet(Entity mEntity) {

						EntityStats mEntityStats = mEntity.getEntityStats();
						mNumLikes = mEntityStats.getLikes();
						mNumComments = mEntityStats.getComments();
						mNumViews = mEntityStats.getViews();

						// While the view record has not been confirmed, one is added to the shown
						// count so that this visit is included.
						if (!mCreatedEntityView) {
							mNumViews++;
						}

						UserEntityStats mUserStats = mEntity
								.getUserEntityStats();

						mTextViews.setText(Util.roundNumber(mNumViews));
						mTextLikes.setText(Util.roundNumber(mNumLikes));
						mTextComments.setText(Util.roundNumber(mNumComments));

						mIsLiked = mUserStats.isLiked();

						if (mUserStats.isLiked()) {
							ImageView likeIcon = (ImageView) mRootView
									.findViewById(R.id.iv_socialize_like_icon);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
								likeIcon.setColorFilter(COLOR_RED);
							}
						}

						// Listeners are attached only here, so taps before the first successful
						// fetch do nothing.
						setOnClickListeners();
					}
				});
	}

	/**
	 * Removes the like by entity key; on success it lowers the count by one and turns the icon
	 * back to blue.
	 */
	public void unlike() {

		LikeUtils.unlike(getActivity(), mEntity.getKey(),
				new LikeDeleteListener() {

					public void onError(SocializeException error) {
						Toast.makeText(mContext,
								"Error: " + error.getMessage(),
								Toast.LENGTH_LONG).show();
					}

					public void onDelete() {
						mIsLiked = false;
						mNumLikes--;
						mTextLikes.setText(Util.roundNumber(mNumLikes));
						ImageView likeIcon = (ImageView) mRootView
								.findViewById(R.id.iv_socialize_like_icon);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
							likeIcon.setColorFilter(COLOR_HOLO_DARK);
						}
					}
				});
	}
}
