package com.calnedor.services.model;

import java.util.List;

/**
 * One day of the schedule timeline: title holds "hid", note "aicon", type "air", status "airid",
 * code the last line of "date", endTime "hicon", startTime "hotel" and location "jdate".
 */
public class OrderDetail {

    private String title;
    private String note;
    private String type;
    private String status;
    private String code;
    private String endTime;
    private String startTime;
    private String location;
    private List<ItemGroupModel> items;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public List<ItemGroupModel> getItems() {
        return items;
    }

    public void setItems(List<ItemGroupModel> items) {
        this.items = items;
    }
}
