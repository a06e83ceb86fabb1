package com.calnedor.services.model;

import java.io.Serializable;

/**
 * Logged-in user kept in the store under "usermodel". The login keys land in other names:
 * country in company, acode in avatarUrl, acodeN in signature, character (the avatar image) in
 * email, city in birthday, cityN in hobby, countryN in job, flag in level, pm ("region-phone") in
 * address, uname in nickname, unameEn in phone and sl in region.
 */
public class UserModel implements Serializable {

    private String userId;
    private String nickname;
    private String phone;
    private String email;
    private String avatarUrl;
    private String signature;
    private String address;
    private String region;
    private String company;
    private String birthday;
    private String hobby;
    private String job;
    private int level;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setHobby(String hobby) {
        this.hobby = hobby;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
