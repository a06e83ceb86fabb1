/*
 * Plain holder for one row of the user's bookings; each setter stores its value unchanged and each
 * getter returns it. status can be set but has no getter here, so only statusName can be read back
 * from outside.
 */
package com.calnedor.services.model;

/**
 * My booking row: bookingId holds "id", title "title", categoryTitle "cattitle", time "time",
 * status "st", statusName "stn", imageUrl "curl", category "cat" and cancelable "cancel".
 */
public class RankedItemModel {

    private String bookingId;
    private String title;
    private String categoryTitle;
    private String time;
    /**
     * Boxed Integer, null until setStatus is called; nothing in this class reads it back.
     */
    private Integer status;
    private String statusName;
    private String imageUrl;
    /**
     * Null until set, like the other Integer fields here.
     */
    private Integer category;
    /**
     * An Integer flag rather than a boolean, so its meaning rests on the values the caller puts
     * in; it is null until set.
     */
    private Integer cancelable;

    public String getBookingId() {
        return bookingId;
    }

    public void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public void setCategoryTitle(String categoryTitle) {
        this.categoryTitle = categoryTitle;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Integer getCategory() {
        return category;
    }

    public void setCategory(Integer category) {
        this.category = category;
    }

    public Integer getCancelable() {
        return cancelable;
    }

    public void setCancelable(Integer cancelable) {
        this.cancelable = cancelable;
    }
}
