package com.calnedor.services.model;

import java.io.Serializable;

/**
 * Schedule note entry: catName holds "id" (sent as "jid"), catAvatar "date", catBreed "title".
 */
public class ScheduleCatInfoModel implements Serializable {

    private String catName;
    private String catAvatar;
    private String catBreed;

    public String getCatName() {
        return catName;
    }

    public void setCatName(String catName) {
        this.catName = catName;
    }

    public String getCatAvatar() {
        return catAvatar;
    }

    public void setCatAvatar(String catAvatar) {
        this.catAvatar = catAvatar;
    }

    public String getCatBreed() {
        return catBreed;
    }

    public void setCatBreed(String catBreed) {
        this.catBreed = catBreed;
    }
}
