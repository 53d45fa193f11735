package com.valdaza.file.manager.toolbar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jrummyapps.rootbrowser.R;

/**
 * The items a FileList offers and where it shows them. The bar itself is a row of buttons, one per
 * item, that hands clicks to a listener.
 */
public class FileListToolbar {

	public enum ToolbarItem {
		GO_HOME(R.string.tb_go_home), UP_DIR(R.string.tb_up_dir), MULTI_SEL(R.string.tb_multi_sel),
		JUMP_TO_DIR(R.string.tb_jump_to_dir), NEW_FILE(R.string.tb_new_file),
		FILE_VIEW(R.string.tb_file_view), GO_BACK(R.string.tb_go_back), GO_FRWD(R.string.tb_go_frwd),
		SORT_TYPE(R.string.tb_sort_type), SEARCH(R.string.tb_search), FILTER(R.string.tb_filter),
		BOOKMARKS(R.string.tb_bookmark), REFRESH(R.string.tb_refresh),
		PREFERENCES(R.string.tb_preferences), EXIT(R.string.tb_exit),
		CANCEL_MULTI_SEL(R.string.tb_cancel_multi_sel), SELECT_ALL(R.string.tb_select_all),
		UNSELECT_ALL(R.string.tb_unselect_all), COPY_FILES(R.string.tb_copy_files),
		MOVE_FILES(R.string.tb_move_files), DELETE_FILES(R.string.tb_delete_files),
		COMPRESS_FILES(R.string.tb_compress_files), SHARE_FILES(R.string.tb_share_files);

		public final int title;

		ToolbarItem(int title) {
			this.title = title;
		}
	}

	public enum ToolbarView {
		TOP_TOOLBAR, BTM_TOOLBAR, GONE
	}

	public interface OnToolbarItemClickListener {
		public void onToolbarItemClick(ToolbarItem item);
	}

	/**
	 * Fills the bar with one button per item; null items leave it empty.
	 */
	public static void fill(ViewGroup bar, ToolbarItem[] items, final OnToolbarItemClickListener listener) {
		bar.removeAllViews();
		if (items == null)
			return;
		for (final ToolbarItem item : items) {
			Button button = new Button(bar.getContext());
			button.setText(item.title);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onToolbarItemClick(item);
				}
			});
			bar.addView(button);
		}
	}
}
