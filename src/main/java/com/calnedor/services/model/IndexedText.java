package com.calnedor.services.model;

/**
 * Picker entry: an index and its text.
 */
public class IndexedText {

    private int index;
    private String text;

    public IndexedText(int index, String text) {
        this.index = index;
        this.text = text;
    }

    public int getIndex() {
        return index;
    }

    public String getText() {
        return text;
    }
}
