package com.calnedor.services.model;

/**
 * Day item of the schedule editor: time ("time") is the label, scheduleText ("cnt") the text
 * beside it.
 */
public class MyScheduleEditDayItemModel {

    private String time;
    private String scheduleText;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getScheduleText() {
        return scheduleText;
    }

    public void setScheduleText(String scheduleText) {
        this.scheduleText = scheduleText;
    }
}
