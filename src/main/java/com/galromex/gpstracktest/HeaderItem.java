/*
 * Shows a section header as the ObjectItem caption row in bold on light grey, with a null object
 * and its own HEADER_ITEM view type, so the list recycles it only for other headers.
 */
package com.galromex.gpstracktest;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * A section header row showing its caption; it picks nothing.
 */
public class HeaderItem extends ObjectItem {

    public HeaderItem(String caption) {
        super(caption, null);
    }

    @Override
    public int getViewType() {
        return RowType.HEADER_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        TextView view = (TextView) super.getView(inflater, convertView);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setBackgroundColor(Color.LTGRAY);
        return view;
    }
}
