/*
 * Bean for one provider row with no logic. Every field has a getter and all but label have a
 * setter, so label is never assigned in this class and reads null.
 */
package com.calnedor.services.model;

/**
 * Provider / bidder row of a booking: bidId holds "bid", nickname "uname", skillName "cert",
 * avatarUrl the avatar, workYearsText "work", workYears "workV" and timestamp "bdate".
 */
public class LinkItemModel {

    private String bidId;
    private String nickname;
    private String skillName;
    private String avatarUrl;
    /**
     * workYearsText and workYears are set separately, and nothing keeps the text and the number in
     * step.
     */
    private String workYearsText;
    private String label;
    /**
     * workYears and timestamp are boxed, so they are null until set. Unboxing a null, as in an int
     * assignment or a < comparison, throws NullPointerException, so check for null first.
     */
    private Integer workYears;
    private Long timestamp;

    public String getBidId() {
        return bidId;
    }

    public void setBidId(String bidId) {
        this.bidId = bidId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSkillName() {
        return skillName;
    }

    public void setSkillName(String skillName) {
        this.skillName = skillName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getWorkYearsText() {
        return workYearsText;
    }

    public void setWorkYearsText(String workYearsText) {
        this.workYearsText = workYearsText;
    }

    public String getLabel() {
        return label;
    }

    public Integer getWorkYears() {
        return workYears;
    }

    public void setWorkYears(Integer workYears) {
        this.workYears = workYears;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
