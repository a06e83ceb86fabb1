package com.calnedor.services.model;

/**
 * Chat message row. time holds the row's time, avatarUrl the sender's avatar URL,
 * peerId the peer id, mine marks an own message and voice a voice entry, whose duration
 * holds the length and voiceUrl the voice URL.
 */
public class ChatingMsgModel {

    private String content;
    private String time;
    private String avatarUrl;
    private String duration;
    private String voiceUrl;
    private String peerId;
    private String senderName;
    private boolean mine;
    private boolean voice;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }

    public void setVoiceUrl(String voiceUrl) {
        this.voiceUrl = voiceUrl;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public boolean isMine() {
        return mine;
    }

    public void setMine(boolean mine) {
        this.mine = mine;
    }

    public boolean isVoice() {
        return voice;
    }

    public void setVoice(boolean voice) {
        this.voice = voice;
    }
}
