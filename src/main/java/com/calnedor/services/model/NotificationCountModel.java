/*
 * Serializable pair of unread counters, message and system. Each is an int that starts at 0 and
 * accepts any value, negatives included, since no bounds are checked.
 */
package com.calnedor.services.model;

import java.io.Serializable;

/**
 * Unread counters kept in the store under "cat_count".
 */
public class NotificationCountModel implements Serializable {

    private int messageCount;
    private int systemCount;

    public int getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public int getSystemCount() {
        return systemCount;
    }

    public void setSystemCount(int systemCount) {
        this.systemCount = systemCount;
    }
}
