/*
 * Bean for one timeline day: string fields for the hotel, flight, weekday and date, plus a list of
 * city groups. Each group holds its own list of ProfileModel entries, so one day nests two levels
 * of lists. There is no logic; every field has a getter and setter and starts null.
 */
package com.calnedor.services.model;

import java.util.List;

/**
 * One day of the schedule timeline: hotelId holds "hid", flightIcon "aicon", flight "air",
 * flightId "airid", weekday the last line of "date", hotelIcon "hicon", hotel "hotel" and
 * journeyDate "jdate".
 */
public class OrderDetail {

    /**
     * hotelId and flightId are kept as text beside the display strings hotel and flight; nothing
     * keeps an id and its text in step.
     */
    private String hotelId;
    private String flightIcon;
    private String flight;
    private String flightId;
    private String weekday;
    private String hotelIcon;
    private String hotel;
    private String journeyDate;
    /**
     * Stored by reference, not copied, so changes made to the caller's list after setItems show
     * here. It is null until set, so check before iterating.
     */
    private List<ItemGroupModel> items;

    public String getHotelId() {
        return hotelId;
    }

    public void setHotelId(String hotelId) {
        this.hotelId = hotelId;
    }

    public String getFlightIcon() {
        return flightIcon;
    }

    public void setFlightIcon(String flightIcon) {
        this.flightIcon = flightIcon;
    }

    public String getFlight() {
        return flight;
    }

    public void setFlight(String flight) {
        this.flight = flight;
    }

    public String getFlightId() {
        return flightId;
    }

    public void setFlightId(String flightId) {
        this.flightId = flightId;
    }

    public String getWeekday() {
        return weekday;
    }

    public void setWeekday(String weekday) {
        this.weekday = weekday;
    }

    public String getHotelIcon() {
        return hotelIcon;
    }

    public void setHotelIcon(String hotelIcon) {
        this.hotelIcon = hotelIcon;
    }

    public String getHotel() {
        return hotel;
    }

    public void setHotel(String hotel) {
        this.hotel = hotel;
    }

    public String getJourneyDate() {
        return journeyDate;
    }

    public void setJourneyDate(String journeyDate) {
        this.journeyDate = journeyDate;
    }

    public List<ItemGroupModel> getItems() {
        return items;
    }

    public void setItems(List<ItemGroupModel> items) {
        this.items = items;
    }
}
