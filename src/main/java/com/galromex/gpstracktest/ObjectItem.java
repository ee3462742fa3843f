package com.galromex.gpstracktest;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * A plain row showing a caption; ob is the object that a click on it picks.
 */
public class ObjectItem implements Item {

    private String name;
    public Object ob;

    /**
     * ob may be null, as for header rows.
     */
    public ObjectItem(String caption, Object ob) {
        this.name = caption;
        this.ob = ob;
    }

    @Override
    public int getViewType() {
        return RowType.SIMPLE_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        // A new row is inflated on every call, and convertView is not reused.
        TextView view = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, null);
        view.setText(name);
        return view;
    }
}
