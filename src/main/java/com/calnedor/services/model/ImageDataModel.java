package com.calnedor.services.model;

/**
 * Image tile of the pagers and grids. A tile that is not a success is a placeholder whose data
 * is a drawable id; otherwise data is the image Uri and fileId the uploaded file id.
 */
public class ImageDataModel {

    private boolean success;
    private Object data;
    private String fileId;

    public ImageDataModel() {
    }

    public ImageDataModel(boolean success, Object data) {
        this.success = success;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }
}
