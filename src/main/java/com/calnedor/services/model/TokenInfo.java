package com.calnedor.services.model;

/**
 * Checkable option: id is the value, name the shown label, checked whether it is ticked.
 */
public class TokenInfo {

    private String id;
    private String name;
    private boolean checked;

    public TokenInfo(String id, String name, boolean checked) {
        this.id = id;
        this.name = name;
        this.checked = checked;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
