package com.calnedor.services.model;

import java.io.Serializable;

/**
 * Museum booking form carried from YuyueMuseumActivity to YuyueMuseumNextActivity. museumName
 * holds the entry id, museumAddress the visit date in epoch millis, startTime the adult count,
 * endTime the child count, status the ticket flag, visitDate the "HH:mm" time, remark the slot
 * name and visitorCount the mode (1 individual, 2 group); price and ticketCount are option codes.
 */
public class BookingMuseumModel implements Serializable {

    private String museumName;
    private String museumAddress;
    private String visitDate;
    private String remark;
    private int visitorCount;
    private int startTime;
    private int endTime;
    private int status;
    private int price;
    private int ticketCount;

    public String getMuseumName() {
        return museumName;
    }

    public void setMuseumName(String museumName) {
        this.museumName = museumName;
    }

    public String getMuseumAddress() {
        return museumAddress;
    }

    public void setMuseumAddress(String museumAddress) {
        this.museumAddress = museumAddress;
    }

    public String getVisitDate() {
        return visitDate;
    }

    public void setVisitDate(String visitDate) {
        this.visitDate = visitDate;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getVisitorCount() {
        return visitorCount;
    }

    public void setVisitorCount(int visitorCount) {
        this.visitorCount = visitorCount;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getTicketCount() {
        return ticketCount;
    }

    public void setTicketCount(int ticketCount) {
        this.ticketCount = ticketCount;
    }
}
