package com.calnedor.services.model;

/**
 * Skill row: id holds the skill id, label the name and state the state.
 */
public class ItemStats {

    private int id;
    private String label;
    private int state;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
