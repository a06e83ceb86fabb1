package com.calnedor.services.model;

import java.io.Serializable;

/**
 * Schedule note entry: id holds "id" (sent as "jid"), date "date", title "title".
 */
public class ScheduleCatInfoModel implements Serializable {

    private String id;
    private String date;
    private String title;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
