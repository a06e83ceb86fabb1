package com.calnedor.services.model;

/**
 * Booking row of a schedule city: the id, name and image URL of a place to book.
 */
public class ScheduleBookingListModel {

    private int bookingId;
    private String name;
    private String imageUrl;

    public int getBookingId() {
        return bookingId;
    }

    public void setBookingId(int bookingId) {
        this.bookingId = bookingId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
