/*
 * Lets each Item build its own row: the adapter reports one view type per RowType value and asks
 * the item for its type, so the ListView reuses a row only for an item of the same type. Rows of
 * type DETAILS_ITEM alone get the touch listener handed to the constructor.
 */
package com.galromex.gpstracktest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Shows a list of Item rows, one view type per RowType; the touch listener goes only on the
 * DETAILS_ITEM rows.
 */
public class ReportsListArrayAdapter extends ArrayAdapter<Item> {
    private LayoutInflater mInflater;
    private View.OnTouchListener touchListener;

    public ReportsListArrayAdapter(Context context, int resource, List<Item> items, View.OnTouchListener touchListener) {
        // resource is only passed to ArrayAdapter; getView here never uses it.
        super(context, resource, items);
        mInflater = LayoutInflater.from(context);
        this.touchListener = touchListener;
    }

    @Override
    public int getViewTypeCount() {
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = getItem(position);
        View view = item.getView(mInflater, convertView);
        // Other row types keep no touch listener of their own from this adapter.
        if (item.getViewType() == RowType.DETAILS_ITEM.ordinal()) {
            view.setOnTouchListener(touchListener);
        }
        return view;
    }
}
