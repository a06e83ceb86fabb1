package com.calnedor.services.model;

import java.util.List;

/**
 * Date section of the schedule editor: id holds "ddid"; title is shown as the row text and date
 * in the circle icon.
 */
public class SectionModel {

    private String id;
    private String title;
    private String date;
    private Integer count;
    private List<MyScheduleEditDayItemModel> items;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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
