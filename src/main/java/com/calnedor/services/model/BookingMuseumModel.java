package com.calnedor.services.model;

import java.io.Serializable;

/**
 * Museum booking form carried from YuyueMuseumActivity to YuyueMuseumNextActivity. museumId
 * holds the entry id, visitDate the visit date in epoch millis, adultCount the adult count,
 * childCount the child count, ticketFlag the ticket flag, visitTime the "HH:mm" time, slotId the
 * slot id and bookingMode the mode (1 individual, 2 group); gender and citizenship are option codes.
 */
public class BookingMuseumModel implements Serializable {

    private String museumId;
    private String visitDate;
    private String visitTime;
    private String slotId;
    private int bookingMode;
    private int adultCount;
    private int childCount;
    private int ticketFlag;
    private int gender;
    private int citizenship;

    public String getMuseumId() {
        return museumId;
    }

    public void setMuseumId(String museumId) {
        this.museumId = museumId;
    }

    public String getVisitDate() {
        return visitDate;
    }

    public void setVisitDate(String visitDate) {
        this.visitDate = visitDate;
    }

    public String getVisitTime() {
        return visitTime;
    }

    public void setVisitTime(String visitTime) {
        this.visitTime = visitTime;
    }

    public String getSlotId() {
        return slotId;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public int getBookingMode() {
        return bookingMode;
    }

    public void setBookingMode(int bookingMode) {
        this.bookingMode = bookingMode;
    }

    public int getAdultCount() {
        return adultCount;
    }

    public void setAdultCount(int adultCount) {
        this.adultCount = adultCount;
    }

    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public int getTicketFlag() {
        return ticketFlag;
    }

    public void setTicketFlag(int ticketFlag) {
        this.ticketFlag = ticketFlag;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getCitizenship() {
        return citizenship;
    }

    public void setCitizenship(int citizenship) {
        this.citizenship = citizenship;
    }
}
