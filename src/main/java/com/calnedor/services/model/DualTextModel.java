package com.calnedor.services.model;

/**
 * Key/value pair for city and country grids, with an optional hint, extra and selected flag.
 */
public class DualTextModel {

    private String key;
    private String value;
    private String hint;
    private String extra;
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

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
