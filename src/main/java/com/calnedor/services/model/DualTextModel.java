package com.calnedor.services.model;

/**
 * Key/value pair for city and country grids, with an optional country id and name ("sid",
 * "sname": a city's country, or a country's first city) and selected flag.
 */
public class DualTextModel {

    private String key;
    private String value;
    private String countryId;
    private String countryName;
    private boolean selected;

    public DualTextModel(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getCountryId() {
        return countryId;
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
