package com.calnedor.services.model;

/**
 * Booking row of a schedule city; remark holds the image URL.
 */
public class ScheduleBookingListModel {

    private int bookingId;
    private String bookingTime;
    private String remark;

    public int getBookingId() {
        return bookingId;
    }

    public void setBookingId(int bookingId) {
        this.bookingId = bookingId;
    }

    public String getBookingTime() {
        return bookingTime;
    }

    public void setBookingTime(String bookingTime) {
        this.bookingTime = bookingTime;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
