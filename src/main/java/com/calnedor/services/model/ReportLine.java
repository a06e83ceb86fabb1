package com.calnedor.services.model;

/**
 * WeChat pay order: title holds the app id, label the partner id, value the partner key, key
 * the secret, unit the body, note the notify URL, tail the trade number, footer the fee and extra
 * the order number.
 */
public class ReportLine {

    private String title;
    private String label;
    private String value;
    private String key;
    private String unit;
    private String note;
    private String tail;
    private String footer;
    private String extra;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getTail() {
        return tail;
    }

    public void setTail(String tail) {
        this.tail = tail;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
