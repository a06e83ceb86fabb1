package com.calnedor.services.model;

/**
 * Picker entry: an id and its text.
 */
public class IndexedText {

    private int id;
    private String text;

    public IndexedText(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
