package com.calnedor.services.model;

import java.util.List;

/**
 * Date section of the schedule editor: title holds "ddid", date the title, subtitle the date.
 */
public class SectionModel {

    private String title;
    private String date;
    private String subtitle;
    private Integer count;
    private List<MyScheduleEditDayItemModel> items;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public List<MyScheduleEditDayItemModel> getItems() {
        return items;
    }

    public void setItems(List<MyScheduleEditDayItemModel> items) {
        this.items = items;
    }
}
