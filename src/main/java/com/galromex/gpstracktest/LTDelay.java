package com.galromex.gpstracktest;

/**
 * A recorded delay. deleted is 0 for a kept delay, 1 once deleted here and 2 once the server knows
 * of the deletion.
 */
public class LTDelay {
    public LTConnection iten;
    public int timestamp;
    public int delayValue;
    /**
     * Stays false until the server answers okadded.
     */
    public boolean uploaded;
    public String depF;
    public String arrF;
    public String from;
    public String to;
    public int deleted;
}
