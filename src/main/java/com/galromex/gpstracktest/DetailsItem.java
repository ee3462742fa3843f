/*
 * A list row for one delay: it holds a caption, date, minute value, background color and counter,
 * and getView inflates details_cell and fills its views from them.
 */
package com.galromex.gpstracktest;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class DetailsItem implements Item {

    private String name;
    private int value;
    private int color;
    private String date;
    private int counter;
    /**
     * Public so code that holds the row can reach the delay it was built from.
     */
    public LTDelay del;
    
    public DetailsItem(int counter, String date, String caption, int value, int color, LTDelay del) {
        this.name = caption;
        this.value = value;
        this.color = color;
        this.date = date;
        this.counter = counter;
        this.del = del;
    }

    @Override
    public int getViewType() {
        // The RowType ordinal lets a list adapter tell this row kind apart from the others.
        return RowType.DETAILS_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;
        // Each call inflates a new details_cell with no parent, whatever convertView is.
        view = inflater.inflate(R.layout.details_cell, null);

        TextView ct = (TextView) view.findViewById(R.id.caption);
        ct.setText(name);
        
        ct = (TextView) view.findViewById(R.id.date);
        ct.setText(date);
        
        view.setBackgroundColor(color);

        ct = (TextView) view.findViewById(R.id.value);
        // The value is shown in minutes, so 15 becomes "15 min".
        ct.setText(value+" min");
        
        ct = (TextView) view.findViewById(R.id.counter);
        ct.setText(counter+"");
        
        return view;
    }

}
