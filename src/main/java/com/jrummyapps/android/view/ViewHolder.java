package com.jrummyapps.android.view;

import android.util.SparseArray;
import android.view.View;

/**
 * Finds and keeps the child views of a list item; set as the item's tag.
 */
public class ViewHolder {

    private final View view;
    private final SparseArray<View> views = new SparseArray<View>();

    public ViewHolder(View view) {
        this.view = view;
        view.setTag(this);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T find(int id) {
        View child = views.get(id);
        if (child == null) {
            child = view.findViewById(id);
            views.put(id, child);
        }
        return (T) child;
    }
}
