/*
 * Serializable bean for one list entry, with a getter and setter for most fields and no logic.
 * location, t1 and t2 can be set but not read back through this class. Because the whole object is
 * Serializable, every field, the journey fields included, travels with it when handed between
 * screens.
 */
package com.calnedor.services.model;

import java.io.Serializable;

/**
 * Shop, restaurant, museum or ticket entry, shown in the lists and handed between screens
 * in the "model" extra. Server keys: id, area (location), name (name), nameEn (englishName),
 * intro (intro), url (imageUrl, the list image), hurl (detailImageUrl, the detail image), phone
 * (phone), addr (address), cat (category), catUrl (categoryImageUrl), t1, t2, dcs (guideFlag)
 * and the prices a1 (adultTicketPrice), a12 (adultServicePrice), a2 (childTicketPrice) and a22
 * (childServicePrice). journeyId and journeyDate are set when the entry is opened from a
 * schedule.
 */
public class EuropMainListModel implements Serializable {

    /**
     * id is an int while journeyId is a String, so the two are compared differently: id with ==,
     * journeyId with equals.
     */
    private int id;
    private String location;
    private String name;
    private String englishName;
    private String intro;
    private String imageUrl;
    private String detailImageUrl;
    private String phone;
    private String address;
    private String category;
    private String categoryImageUrl;
    /**
     * t1 and t2 are held as text only; nothing here parses or checks them.
     */
    private String t1;
    private String t2;
    /**
     * guideFlag is a plain int that stays 0 until set, so an entry never given a flag reads the
     * same as one set to 0.
     */
    private int guideFlag;
    /**
     * The four prices are floats, which hold most decimals only approximately: 19.99f is stored as
     * about 19.98999977. Totals should therefore be rounded or formatted before display, and
     * compared with a tolerance rather than ==.
     */
    private float adultTicketPrice;
    private float adultServicePrice;
    private float childTicketPrice;
    private float childServicePrice;
    /**
     * journeyId and journeyDate stay null for an entry not opened from a schedule, so a null check
     * on journeyId tells the two cases apart.
     */
    private String journeyId;
    private String journeyDate;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Write-only here: no getter returns location.
     */
    public void setLocation(String location) {
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEnglishName() {
        return englishName;
    }

    public void setEnglishName(String englishName) {
        this.englishName = englishName;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * imageUrl and detailImageUrl are set separately, so an entry with only one of them set
     * returns null for the other.
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDetailImageUrl() {
        return detailImageUrl;
    }

    public void setDetailImageUrl(String detailImageUrl) {
        this.detailImageUrl = detailImageUrl;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategoryImageUrl() {
        return categoryImageUrl;
    }

    public void setCategoryImageUrl(String categoryImageUrl) {
        this.categoryImageUrl = categoryImageUrl;
    }

    public void setT1(String t1) {
        this.t1 = t1;
    }

    public void setT2(String t2) {
        this.t2 = t2;
    }

    public int getGuideFlag() {
        return guideFlag;
    }

    public void setGuideFlag(int guideFlag) {
        this.guideFlag = guideFlag;
    }

    public float getAdultTicketPrice() {
        return adultTicketPrice;
    }

    public void setAdultTicketPrice(float adultTicketPrice) {
        this.adultTicketPrice = adultTicketPrice;
    }

    public float getAdultServicePrice() {
        return adultServicePrice;
    }

    public void setAdultServicePrice(float adultServicePrice) {
        this.adultServicePrice = adultServicePrice;
    }

    public float getChildTicketPrice() {
        return childTicketPrice;
    }

    public void setChildTicketPrice(float childTicketPrice) {
        this.childTicketPrice = childTicketPrice;
    }

    public float getChildServicePrice() {
        return childServicePrice;
    }

    public void setChildServicePrice(float childServicePrice) {
        this.childServicePrice = childServicePrice;
    }

    public String getJourneyId() {
        return journeyId;
    }

    public void setJourneyId(String journeyId) {
        this.journeyId = journeyId;
    }

    public String getJourneyDate() {
        return journeyDate;
    }

    /**
     * Stores the date text as given; no format is checked.
     */
    public void setJourneyDate(String journeyDate) {
        this.journeyDate = journeyDate;
    }
}
