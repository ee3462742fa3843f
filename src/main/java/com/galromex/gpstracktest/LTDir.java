package com.galromex.gpstracktest;

/**
 * A route from one station to another; counter tells how often the saved delays used it.
 */
public class LTDir {
    public LTStation from;
    public LTStation to;
    public int counter = 1;

    public boolean isEqualTo(LTDir other) {
        // Compares stations by reference, so both must come from stationsList.
        return from == other.from && to == other.to;
    }
}
