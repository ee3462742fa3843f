/*
 * A list row that shows a caption and a value on a coloured background; Reports uses it for its
 * summary lines.
 */
package com.galromex.gpstracktest;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class SummaryItem implements Item
{

    private String name;
    private String value;
    private int color;

    public SummaryItem(String caption, String value, int color) 
    {
        this.name = caption;
        this.value = value;
        this.color = color;
    }

    @Override
    public int getViewType() 
    {
        return RowType.SIMPLE_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) 
    {
		// A new view is inflated on every call and convertView is ignored; with a null parent,
		// layout parameters from the layout root are not applied.
		View view = inflater.inflate(R.layout.summary_cell, null);
		((TextView)view.findViewById(R.id.caption)).setText(name);
        ((TextView)view.findViewById(R.id.value)).setText(value);
        view.setBackgroundColor(this.color);
        return view;
    }

}
