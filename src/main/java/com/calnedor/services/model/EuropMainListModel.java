package com.calnedor.services.model;

import java.io.Serializable;

/**
 * Shop, restaurant, museum or ticket entry, shown in the lists and handed between screens
 * in the "model" extra. Server keys: id, area (location), name (coverImage), nameEn (city),
 * intro (country), url (date, the list image), hurl (duration, the detail image), phone
 * (detailUrl), addr (shareUrl), cat (category), catUrl (tags), t1, t2, dcs (reviewCount) and the
 * prices a1 (latitude, adult ticket), a12 (longitude, adult service), a2 (rating, child ticket)
 * and a22 (price, child service). title and remark hold the journey id and date when the entry
 * is opened from a schedule.
 */
public class EuropMainListModel implements Serializable {

    private int id;
    private String location;
    private String coverImage;
    private String city;
    private String country;
    private String date;
    private String duration;
    private String detailUrl;
    private String shareUrl;
    private String category;
    private String tags;
    private String t1;
    private String t2;
    private int reviewCount;
    private float latitude;
    private float longitude;
    private float rating;
    private float price;
    private String title;
    private String remark;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setT1(String t1) {
        this.t1 = t1;
    }

    public void setT2(String t2) {
        this.t2 = t2;
    }

    public int getReviewCount() {
        return reviewCount;
    }

    public void setReviewCount(int reviewCount) {
        this.reviewCount = reviewCount;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
