/*
 * Holds one city's id and name and its list of ProfileModel entries, with no logic of its own.
 */
package com.calnedor.services.model;

import java.util.List;

/**
 * City group of a schedule day: cityId holds "cityId", cityName the city name.
 */
public class ItemGroupModel {

    private String cityId;
    private String cityName;
    /**
     * Kept by reference, not copied, so later changes to the caller's list show here. It is null
     * until setItems is called, so check before iterating.
     */
    private List<ProfileModel> items;

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public List<ProfileModel> getItems() {
        return items;
    }

    public void setItems(List<ProfileModel> items) {
        this.items = items;
    }
}
