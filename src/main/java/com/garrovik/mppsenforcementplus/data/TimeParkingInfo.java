package com.garrovik.mppsenforcementplus.data;

/**
 * Holds the start, end and issue times of a parking
 */
public class TimeParkingInfo {
    /**
     * All three default to 0 until set.
     */
    public long startedAt;
    public long endedAt;
    public long issuedAt;
}
