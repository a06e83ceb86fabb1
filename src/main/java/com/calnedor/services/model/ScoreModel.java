/*
 * Plain holder for one restaurant package; the setters store values unchanged, so nothing stops a
 * negative price or a maxPeople of zero.
 */
package com.calnedor.services.model;

/**
 * Restaurant package: maxPeople is the largest party; selected marks the chosen one.
 */
public class ScoreModel {

    private int id;
    private String name;
    private float price;
    private int maxPeople;
    /**
     * False by default; setSelected touches only this instance, so the caller must keep the
     * single-choice rule across a list.
     */
    private boolean selected;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public int getMaxPeople() {
        return maxPeople;
    }

    public void setMaxPeople(int maxPeople) {
        this.maxPeople = maxPeople;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
