package com.calnedor.services.model;

import java.io.Serializable;

/**
 * Total / oversea tour booking, filled by EuropTotalBookingActivity and posted by
 * EuropTotalBookingIntroActivity. natureType is the nature option ("nt"), peopleCount the people
 * ("cn"), dayCount the days ("tcount"), countryCount the countries ("acount"); entryCityId,
 * exitCityId and transitCityId are the three city ids ("oa", "ia", "oa1"); firstDate, secondDate,
 * thirdDate and endDate hold the first, second, third and end dates in epoch millis ("odate",
 * "idate", "odate1", "edate"); ccid is the ccid ("cid"), roads the joined roads ("lcat");
 * cardOption and tourOption are "f1" and "f2".
 */
public class BookingTotalModel implements Serializable {

    private int natureType;
    private int peopleCount;
    private int dayCount;
    private int countryCount;
    private String entryCityId;
    private String exitCityId;
    private String transitCityId;
    private String firstDate;
    private String secondDate;
    private String thirdDate;
    private String endDate;
    private String ccid;
    private String roads;
    private int cardOption;
    private int tourOption;

    public int getNatureType() {
        return natureType;
    }

    public void setNatureType(int natureType) {
        this.natureType = natureType;
    }

    public int getPeopleCount() {
        return peopleCount;
    }

    public void setPeopleCount(int peopleCount) {
        this.peopleCount = peopleCount;
    }

    public int getDayCount() {
        return dayCount;
    }

    public void setDayCount(int dayCount) {
        this.dayCount = dayCount;
    }

    public int getCountryCount() {
        return countryCount;
    }

    public void setCountryCount(int countryCount) {
        this.countryCount = countryCount;
    }

    public String getEntryCityId() {
        return entryCityId;
    }

    public void setEntryCityId(String entryCityId) {
        this.entryCityId = entryCityId;
    }

    public String getExitCityId() {
        return exitCityId;
    }

    public void setExitCityId(String exitCityId) {
        this.exitCityId = exitCityId;
    }

    public String getTransitCityId() {
        return transitCityId;
    }

    public void setTransitCityId(String transitCityId) {
        this.transitCityId = transitCityId;
    }

    public String getFirstDate() {
        return firstDate;
    }

    public void setFirstDate(String firstDate) {
        this.firstDate = firstDate;
    }

    public String getSecondDate() {
        return secondDate;
    }

    public void setSecondDate(String secondDate) {
        this.secondDate = secondDate;
    }

    public String getThirdDate() {
        return thirdDate;
    }

    public void setThirdDate(String thirdDate) {
        this.thirdDate = thirdDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getCcid() {
        return ccid;
    }

    public void setCcid(String ccid) {
        this.ccid = ccid;
    }

    public String getRoads() {
        return roads;
    }

    public void setRoads(String roads) {
        this.roads = roads;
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
