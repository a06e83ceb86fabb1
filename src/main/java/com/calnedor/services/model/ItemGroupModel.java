package com.calnedor.services.model;

import java.util.List;

/**
 * City group of a schedule day: groupName holds "cityId", groupDesc the city name.
 */
public class ItemGroupModel {

    private String groupName;
    private String groupDesc;
    private List<ProfileModel> items;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupDesc() {
        return groupDesc;
    }

    public void setGroupDesc(String groupDesc) {
        this.groupDesc = groupDesc;
    }

    public List<ProfileModel> getItems() {
        return items;
    }

    public void setItems(List<ProfileModel> items) {
        this.items = items;
    }
}
