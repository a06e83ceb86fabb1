/*
 * Serializable entry with three fields: chatId has only a getter, title only a setter, count both,
 * and count is 0 until set.
 */
package com.calnedor.services.model;

import java.io.Serializable;

/**
 * Stored conversation entry (store key "chatting").
 */
public class ChattingModel implements Serializable {

    private String chatId;
    private String title;
    private int count;

    public String getChatId() {
        return chatId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
