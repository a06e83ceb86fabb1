/*
 * Plain holder for one booking card; the setters store values unchanged and the getters return
 * them, with no validation.
 */
package com.calnedor.services.model;

/**
 * Booking card of a schedule day: bookingId holds "bbid", bookingCategory "bcat", bannerUrl
 * "hurl" and iconUrl "curl".
 */
public class ProfileModel {

    /**
     * Held as a String, unlike the int bookingId of ScheduleBookingListModel, so the two cannot be
     * swapped without conversion.
     */
    private String bookingId;
    private String title;
    /**
     * Boxed Integer, so it stays null until set, and unboxing it unchecked would throw
     * NullPointerException.
     */
    private Integer bookingCategory;
    private String bannerUrl;
    private String iconUrl;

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

    public Integer getBookingCategory() {
        return bookingCategory;
    }

    public void setBookingCategory(Integer bookingCategory) {
        this.bookingCategory = bookingCategory;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
