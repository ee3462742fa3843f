package com.galromex.gpstracktest;

/**
 * A station, named as the schedule API names it.
 */
public class LTStation {
    /**
     * Matched by exact text in directionFrom, so it must equal the list entry.
     */
    public String Name;
}
