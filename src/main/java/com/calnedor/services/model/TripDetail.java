/*
 * Plain holder for a user's profile as it is edited; every setter stores its value unchanged and
 * every getter returns it, with no checks or links between fields. Country and city each come as
 * an id plus a display name, city with cityName and country with countryName, and the class does
 * not keep these pairs in step, so a caller that changes one must also set the other.
 */
package com.calnedor.services.model;

/**
 * Profile edited in MainInfoActivity; country holds the country id, also the level of its cities.
 */
public class TripDetail {

    private String name;
    private String englishName;
    /**
     * areaCode is kept apart from phone and contactPhone; nothing here joins them.
     */
    private String areaCode;
    private String city;
    private String country;
    /**
     * flag and gender are boxed Integers, null until set, so unboxing them without a check would
     * throw NullPointerException.
     */
    private Integer flag;
    private Integer gender;
    /**
     * A single String, so a list of languages is held in whatever joined form the caller chooses.
     */
    private String langs;
    private String phone;
    private String contactPhone;
    private String cityName;
    private String countryName;
    private String avatarUrl;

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

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Integer getFlag() {
        return flag;
    }

    public void setFlag(Integer flag) {
        this.flag = flag;
    }

    public Integer getGender() {
        return gender;
    }

    public void setGender(Integer gender) {
        this.gender = gender;
    }

    public String getLangs() {
        return langs;
    }

    public void setLangs(String langs) {
        this.langs = langs;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
