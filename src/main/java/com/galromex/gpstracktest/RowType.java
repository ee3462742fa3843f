/*
 * Row kinds whose ordinals the item classes return as their list view type.
 */
package com.galromex.gpstracktest;

public enum RowType {
    SIMPLE_ITEM,
    DETAILS_ITEM,
    HEADER_ITEM;
}
