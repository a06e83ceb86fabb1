package com.calnedor.services.model;

/**
 * Checkable option: token is the value, userId the shown label, remember the checked flag.
 */
public class TokenInfo {

    private String token;
    private String userId;
    private boolean remember;

    public TokenInfo(String token, String userId, boolean remember) {
        this.token = token;
        this.userId = userId;
        this.remember = remember;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isRemember() {
        return remember;
    }

    public void setRemember(boolean remember) {
        this.remember = remember;
    }
}
