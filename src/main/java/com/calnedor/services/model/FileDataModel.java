package com.calnedor.services.model;

import android.net.Uri;

/**
 * Uploaded file tile of MyScheduleCreateActivity: fid identifies the file for a delete, iconUri
 * is its thumbnail and viewUri the file itself.
 */
public class FileDataModel {

    private String fid;
    private Uri iconUri;
    private Uri viewUri;

    public FileDataModel(String fid, Uri iconUri, Uri viewUri) {
        this.fid = fid;
        this.iconUri = iconUri;
        this.viewUri = viewUri;
    }

    public String getFid() {
        return fid;
    }

    public Uri getIconUri() {
        return iconUri;
    }

    public Uri getViewUri() {
        return viewUri;
    }
}
