/*
 * Bean for one task row with no logic; cancelable and category can be set but have no getter here,
 * while the other six fields have both.
 */
package com.calnedor.services.model;

/**
 * Task row: imageUrl holds the image URL ("curl"), time the time, cancelable "cancel" (1 while
 * the booking can be cancelled), chatId "chatid" and status the status.
 */
public class MyTaskListModel {

    private String taskId;
    private String imageUrl;
    private String time;
    /**
     * Boxed Integer, so it is null until set; unboxing it, as in cancelable == 1, throws
     * NullPointerException when it is null.
     */
    private Integer cancelable;
    private String category;
    /**
     * chatId is text and stays null until set.
     */
    private String chatId;
    private String taskName;
    /**
     * status is a String, so it is compared with equals; a row never given a status returns null.
     */
    private String status;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setCancelable(Integer cancelable) {
        this.cancelable = cancelable;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
