/*
 * Plain data holder for one bookable slot: each setter stores its value unchanged and each getter
 * returns it, with no checks, so null strings and negative prices or counts pass through as given.
 */
package com.calnedor.services.model;

/**
 * Museum time slot: code is "AM" or other, label the name, count the places; selected marks the
 * chosen slot.
 */
public class ProductSpec {

    private String id;
    private String code;
    private String label;
    private float adultPrice;
    private float childPrice;
    private int count;
    /**
     * Defaults to false; setSelected changes only this instance and does not clear the flag on
     * other slots, so keeping a single chosen slot is up to the caller.
     */
    private boolean selected;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public float getAdultPrice() {
        return adultPrice;
    }

    public void setAdultPrice(float adultPrice) {
        this.adultPrice = adultPrice;
    }

    public float getChildPrice() {
        return childPrice;
    }

    public void setChildPrice(float childPrice) {
        this.childPrice = childPrice;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
