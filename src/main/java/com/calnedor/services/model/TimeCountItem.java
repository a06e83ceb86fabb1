package com.calnedor.services.model;

/**
 * A time and its count.
 */
public class TimeCountItem {

    private String time;
    private String count;

    public TimeCountItem(String time, String count) {
        this.time = time;
        this.count = count;
    }

    public String getTime() {
        return time;
    }

    public String getCount() {
        return count;
    }
}
