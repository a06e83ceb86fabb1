/*
 * Serializable holder for one chat contact: five independent fields with getters and setters and
 * no logic, with the strings null and the count 0 until set.
 */
package com.calnedor.services.model;

import java.io.Serializable;

/**
 * Chat contact. unreadCount holds the unread message count shown on the badge.
 */
public class ChatingUserModel implements Serializable {

    private String userId;
    private String nickname;
    private String avatarUrl;
    private String lastMessage;
    /**
     * Any int is stored, negatives included, so a caller lowering the count must stop at 0 itself;
     * for example, 1 lowered twice would hold -1.
     */
    private int unreadCount;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
