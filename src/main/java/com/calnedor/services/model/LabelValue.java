/*
 * Three-string picker entry with no logic. The no-arg constructor leaves all fields null, the
 * two-arg one leaves extra null, and the setters can change any field later.
 */
package com.calnedor.services.model;

/**
 * Picker entry: id holds the id, name the name and extra a code or price.
 */
public class LabelValue {

    private String id;
    private String name;
    /**
     * extra is text even when it holds a price, so it must be parsed before arithmetic; for
     * example, Double.parseDouble("12.50") gives 12.5.
     */
    private String extra;

    public LabelValue() {
    }

    public LabelValue(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public LabelValue(String id, String name, String extra) {
        this.id = id;
        this.name = name;
        this.extra = extra;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
