/*
 * Six-string bean for one city image row, each field with a getter and setter and no logic; all
 * default to null.
 */
package com.calnedor.services.model;

/**
 * Image list row of a city; englishName is shown as the subtitle.
 */
public class MainImageListModel {

    private String title;
    /**
     * countryId and cityId are Strings, so ids are compared with equals, not ==; for example, "12"
     * == new String("12") is false.
     */
    private String countryId;
    private String cityId;
    private String imageUrl;
    /**
     * englishName and countryName are independent of title and may be null even when title is set.
     */
    private String englishName;
    private String countryName;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCountryId() {
        return countryId;
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getEnglishName() {
        return englishName;
    }

    public void setEnglishName(String englishName) {
        this.englishName = englishName;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }
}
