package com.galromex.gpstracktest;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * A section header row showing its caption.
 */
public class HeaderItem implements Item {

    private String name;

    public HeaderItem(String caption) {
        this.name = caption;
    }

    @Override
    public int getViewType() {
        return RowType.HEADER_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        TextView view = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, null);
        view.setText(name);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setBackgroundColor(Color.LTGRAY);
        return view;
    }
}
