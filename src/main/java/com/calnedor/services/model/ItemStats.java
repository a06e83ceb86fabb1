package com.calnedor.services.model;

/**
 * Skill row: count holds the skill id, label the name and index the state.
 */
public class ItemStats {

    private int count;
    private String label;
    private int index;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
