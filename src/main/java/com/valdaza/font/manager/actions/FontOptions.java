/*
 * Shows a menu of the given actions for one font and reports the chosen action to a listener. The
 * constructor turns the actions into dialog rows once, each row carrying its FontAction as data.
 * The shared click listener reads that data back by row index and passes it, together with the
 * font, to the OnActionClickedListener. The class only reports the choice and carries out none of
 * the actions.
 */
package com.valdaza.font.manager.actions;

import android.content.Context;
import android.content.DialogInterface;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.font.manager.types.Font;
import com.jrummyapps.fontinstaller.R;

import java.util.ArrayList;
import java.util.List;

public class FontOptions {
	
	public static enum FontAction {
		Preview, Install, Send, Favorite
	}
	
	public static interface OnActionClickedListener {
		public void OnActionClicked(FontAction action, Font font);
	}
	
	private Context mContext;
	private Font mFont;
	private FontAction[] mFontActions;
	private List<EasyDialog.ListItem> mItems;
	private OnActionClickedListener mOnActionClickedListener;
	
	public FontOptions(Context context, Font font, FontAction[] actions) {
		mContext = context;
		mFont = font;
		mFontActions = actions;
		// Rows are built once here, so a later change to the font's favorite state does not change
		// the icon until a new FontOptions is made.
		mItems = getOptions();
	}
	
	public List<EasyDialog.ListItem> getOptions() {
		List<EasyDialog.ListItem> items = new ArrayList<EasyDialog.ListItem>();
		// A null action array gives an empty menu; rows follow the array order, and a repeated
		// action yields a repeated row.
		if (mFontActions == null) return items; 
		
		for (FontAction action : mFontActions) {
			switch (action) {
			case Preview:
				EasyDialog.ListItem preview = new EasyDialog.ListItem();
				preview.label = mContext.getString(R.string.db_preview);
				preview.icon = mContext.getResources().getDrawable(R.drawable.fb_font);
				preview.data = FontAction.Preview;
				items.add(preview);
				break;
			case Install:
				EasyDialog.ListItem install = new EasyDialog.ListItem();
				install.label = mContext.getString(R.string.db_install);
				install.icon = mContext.getResources().getDrawable(R.drawable.tb_add);
				install.data = FontAction.Install;
				items.add(install);
				break;
			case Send:
				EasyDialog.ListItem send = new EasyDialog.ListItem();
				send.label = mContext.getString(R.string.tb_send);
				send.icon = mContext.getResources().getDrawable(R.drawable.tb_send);
				send.data = FontAction.Send;
				items.add(send);
				break;
			case Favorite:
				EasyDialog.ListItem favorite = new EasyDialog.ListItem();
				favorite.label = mContext.getString(R.string.favorite);
				// A font that is already a favorite shows the cancel icon; any other font shows
				// the favorite icon.
				favorite.icon = mContext.getResources().getDrawable(
						mFont.isFavorite() ? R.drawable.tb_cancel : R.drawable.favorite);
				favorite.data = FontAction.Favorite;
				items.add(favorite);
				break;
			}
		}
		
		return items;
	}
	
	public void setOnActionClickedListener(OnActionClickedListener listener) {
		mOnActionClickedListener = listener;
	}
	
	public void show() {
		new EasyDialog.Builder(mContext)
        .setCanceledOnTouchOutside(true)
		.setIcon(R.drawable.fb_font)
		.setTitle(mFont.getName())
		.setItems(mItems, mOnClickListener)
		.show();
	}
	
	private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			
			// which indexes mItems, whose order matches the dialog rows; with no listener set, the
			// choice is dropped after the dialog is dismissed.
			FontAction action = (FontAction) mItems.get(which).data;
			
			if (mOnActionClickedListener != null) {
				mOnActionClickedListener.OnActionClicked(action, mFont);
			}
		}
	};

}
