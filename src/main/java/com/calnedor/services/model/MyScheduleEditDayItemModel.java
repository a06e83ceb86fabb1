package com.calnedor.services.model;

/**
 * Day item of the schedule editor: "time" is the label, "cnt" the text beside it.
 */
public class MyScheduleEditDayItemModel {

    private String dayLabel;
    private String scheduleText;

    public String getDayLabel() {
        return dayLabel;
    }

    public void setDayLabel(String dayLabel) {
        this.dayLabel = dayLabel;
    }

    public String getScheduleText() {
        return scheduleText;
    }

    public void setScheduleText(String scheduleText) {
        this.scheduleText = scheduleText;
    }
}
