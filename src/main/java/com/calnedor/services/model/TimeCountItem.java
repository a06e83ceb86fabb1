/*
 * Immutable pair of a time string and its schedule text, both fixed by the constructor and
 * returned unchanged.
 */
package com.calnedor.services.model;

/**
 * A time and its schedule text ("cnt").
 */
public class TimeCountItem {

    private String time;
    private String scheduleText;

    public TimeCountItem(String time, String scheduleText) {
        this.time = time;
        this.scheduleText = scheduleText;
    }

    public String getTime() {
        return time;
    }

    public String getScheduleText() {
        return scheduleText;
    }
}
