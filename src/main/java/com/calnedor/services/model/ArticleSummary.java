/*
 * Plain holder for one schedule list row, filled field by field through setters that store values
 * as given, without checks.
 */
package com.calnedor.services.model;

/**
 * Schedule list row. MyScheduleListActivity stores "jid" in scheduleId, "cat" in category, "jr"
 * in linkable and "status" in status; imageUrl is the image URL.
 */
public class ArticleSummary {

    private String scheduleId;
    private String title;
    private String imageUrl;
    private String date;
    private String status;
    /**
     * Boxed, so a category never set reads as null; the int linkable instead defaults to 0.
     */
    private Integer category;
    private int linkable;

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getCategory() {
        return category;
    }

    public void setCategory(Integer category) {
        this.category = category;
    }

    public int getLinkable() {
        return linkable;
    }

    public void setLinkable(int linkable) {
        this.linkable = linkable;
    }
}
