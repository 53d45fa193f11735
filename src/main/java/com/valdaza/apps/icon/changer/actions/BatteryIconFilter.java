/*
 * Lets the user narrow a StatusBarIcons list to icons with chosen percentage increments.
 * getAllListItems is the full source and getListItems is the shown subset. The dialog offers one
 * checkbox for each distinct non-blank "increment" value among all items, pre-checked when that
 * increment appears in the shown list. Pressing OK rebuilds the shown list from all items and
 * notifies the data, while clearFilter hands the full list back as the shown list.
 */
package com.valdaza.apps.icon.changer.actions;

import android.content.Context;
import android.content.DialogInterface;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.icon.changer.data.StatusBarIcons;
import com.jrummyapps.thememanager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BatteryIconFilter extends IconAction {

	public BatteryIconFilter(Context context) {
		this(context, EasyDialog.THEME_DEFAULT);
	}
	
	public BatteryIconFilter(Context context, int themeId) {
		super(context, themeId);
	}
	
	public void clearFilter(final StatusBarIcons data) {
		data.setListItems(data.getAllListItems());
	}

	/**
	 * Options keep first-seen order, and addedIncrements skips repeats, so items with increments
	 * 10, 10, 5 give "10% increments" then "5% increments".
	 */
	public EasyDialog filterBatteryIconsByIncrementDialog(final StatusBarIcons data) {
		List<String> addedIncrements = new ArrayList<String>();
		List<EasyDialog.ListItem> incrementListItems = new ArrayList<EasyDialog.ListItem>();
		List<HashMap<String, String>> allListItems = data.getAllListItems();
		
		for (HashMap<String, String> item : allListItems) {
			String increment = item.get("increment");
			// Items with no increment, or only whitespace, never become options.
			if (increment == null || increment.trim().equals("")) continue;
			if (addedIncrements.contains(increment)) {
				continue;
			} else {
				EasyDialog.ListItem listItem = new EasyDialog.ListItem();
				listItem.label = increment + "% increments";
				listItem.checked = isIncrementInList(data, increment);
				listItem.data = increment;
				
				incrementListItems.add(listItem);
				addedIncrements.add(increment);
			}
		}

		return new EasyDialog.Builder(mContext, mThemeId)
			.setTitle(R.string.dt_filter_by_increment)
			.setMultiChoiceItems(incrementListItems, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int pos, boolean checked) {

				}
			})
			.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					dlg.dismiss();
					List<String> checkedItems = new ArrayList<String>();
					// Each option's data holds the raw increment string, so the checked strings
					// compare directly with the items' "increment" values.
					for (EasyDialog.ListItem listItem : ((EasyDialog) dlg).getCheckedItems()) {
						checkedItems.add((String) listItem.data);
					}
					
					filterBatteryIncrements(data, checkedItems);
				}
			})
			.setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					dlg.dismiss();
				}
			})
			.create();
	}
	
	/**
	 * Refills the shown list in place instead of replacing it, so whatever holds that list sees
	 * the change after notifyDataSetChanged. Items without an increment are dropped, and an empty
	 * increments list leaves the shown list empty.
	 */
	public void filterBatteryIncrements(final StatusBarIcons data, List<String> increments) {
		List<HashMap<String, String>> items = data.getListItems();
		List<HashMap<String, String>> allItems = data.getAllListItems();
		
		items.clear();
		for (HashMap<String, String> item : allItems) {
			String increment = item.get("increment");
			if (increment == null || increment.trim().equals("")) continue;
			if (increments.contains(increment)) {
				items.add(item);
			}
		}
		
		data.notifyDataSetChanged();
	}
	
	/**
	 * Compares exact strings, so "5" and " 5" do not match; a null shown list gives false.
	 */
	public boolean isIncrementInList(StatusBarIcons data, String increment) {
		List<HashMap<String, String>> listItems = data.getListItems();
		if (listItems != null) {
			for (HashMap<String, String> item : listItems) {
				String itemIncrement = item.get("increment");
				if (itemIncrement != null) {
					if (itemIncrement.equals(increment)) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * A fresh dialog is built on every call, so the pre-checked boxes reflect the shown list at
	 * that moment.
	 */
	public void showFilterDialog(StatusBarIcons data) {
		filterBatteryIconsByIncrementDialog(data).show();
	}
}
