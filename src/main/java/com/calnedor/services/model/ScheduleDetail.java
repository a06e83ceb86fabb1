/*
 * Holds one schedule being edited: a car id, four texts, and three lists of date sections, hotels
 * and rooms. carInfo, service, intro and tips have setters but no getters, so only carId and the
 * lists can be read back.
 */
package com.calnedor.services.model;

import java.util.List;

/**
 * Schedule editor data: carId holds "cid", service, intro and tips "other1" to "other3", with its
 * date sections, hotels and rooms.
 */
public class ScheduleDetail {

    private String carId;
    private String carInfo;
    private String service;
    private String intro;
    private String tips;
    /**
     * The list setters keep the reference they are given, so later changes the caller makes to
     * that list show through the getters too; each list is null until its setter runs.
     */
    private List<SectionModel> sections;
    private List<ContactModel> hotels;
    private List<AddressBlock> rooms;

    public String getCarId() {
        return carId;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public void setCarInfo(String carInfo) {
        this.carInfo = carInfo;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public List<SectionModel> getSections() {
        return sections;
    }

    public void setSections(List<SectionModel> sections) {
        this.sections = sections;
    }

    public List<ContactModel> getHotels() {
        return hotels;
    }

    public void setHotels(List<ContactModel> hotels) {
        this.hotels = hotels;
    }

    public List<AddressBlock> getRooms() {
        return rooms;
    }

    public void setRooms(List<AddressBlock> rooms) {
        this.rooms = rooms;
    }
}
