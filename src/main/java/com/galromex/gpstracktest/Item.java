package com.galromex.gpstracktest;

import android.view.LayoutInflater;
import android.view.View;

/**
 * A row of the lists shown by ReportsListArrayAdapter; the view type is a RowType ordinal.
 */
public interface Item {
    /**
     * Must stay below RowType.values().length, the count the adapter declares.
     */
    int getViewType();
    View getView(LayoutInflater inflater, View convertView);
}
