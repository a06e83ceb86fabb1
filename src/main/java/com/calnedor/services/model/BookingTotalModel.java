package com.calnedor.services.model;

import java.io.Serializable;

/**
 * Total / oversea tour booking, filled by EuropTotalBookingActivity and posted by
 * EuropTotalBookingIntroActivity. totalCount is the nature option ("nt"), childCount the people
 * ("cn"), totalAmount the days ("tcount"), adultCount the countries ("acount"); category, channel
 * and region are the three city ids ("oa", "ia", "oa1"); currency, source, note and status hold
 * the first, second, third and end dates in epoch millis ("odate", "idate", "odate1", "edate");
 * date is the ccid ("cid"), title the joined roads ("lcat"); cardOption and tourOption are "f1"
 * and "f2".
 */
public class BookingTotalModel implements Serializable {

    private int totalCount;
    private int childCount;
    private int totalAmount;
    private int adultCount;
    private String category;
    private String channel;
    private String region;
    private String currency;
    private String source;
    private String note;
    private String status;
    private String date;
    private String title;
    private int cardOption;
    private int tourOption;

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public int getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(int totalAmount) {
        this.totalAmount = totalAmount;
    }

    public int getAdultCount() {
        return adultCount;
    }

    public void setAdultCount(int adultCount) {
        this.adultCount = adultCount;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public int getCardOption() {
        return cardOption;
    }

    public void setCardOption(int cardOption) {
        this.cardOption = cardOption;
    }

    public int getTourOption() {
        return tourOption;
    }

    public void setTourOption(int tourOption) {
        this.tourOption = tourOption;
    }
}
