package com.calnedor.services.model;

import java.io.Serializable;

/**
 * Driver skill form, filled by CatDriverActivity and completed and posted by
 * CatDriverNextActivity ("modeldata" extra). Server keys: weight "model", modelName "modelN",
 * age "owner", gender "band" (the pin), breed "vpd", the seven photo flags "f1".."f7",
 * appetiteScore "vc", activityLevel "hc", temperamentScore "lc", moodScore "af",
 * trainingLevel/energyLevel/agilityScore/obedienceScore "s1".."s4", height "org" (group id),
 * color "orgN", vetName "rf", photoUrl "area", description "areaN", ownerName "edt"/"ed" and
 * ownerPhone "drv_time" (epoch millis as text).
 */
public class CatDriverModel implements Serializable {

    private int weight;
    private String modelName;
    private int age;
    private String gender;
    private String breed;
    private int innerPhotoFlag;
    private int outsidePhotoFlag;
    private int commerPhotoFlag;
    private int licencePhotoFlag;
    private int drivingPhotoFlag;
    private int operatPhotoFlag;
    private int livePhotoFlag;
    private int appetiteScore;
    private int activityLevel;
    private int temperamentScore;
    private int moodScore;
    private int trainingLevel;
    private int energyLevel;
    private int agilityScore;
    private int obedienceScore;
    private int height;
    private String color;
    private String vetName;
    private String photoUrl;
    private String description;
    private String ownerName;
    private String ownerPhone;

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBreed() {
        return breed;
    }

    public void setBreed(String breed) {
        this.breed = breed;
    }

    public int getInnerPhotoFlag() {
        return innerPhotoFlag;
    }

    public void setInnerPhotoFlag(int innerPhotoFlag) {
        this.innerPhotoFlag = innerPhotoFlag;
    }

    public int getOutsidePhotoFlag() {
        return outsidePhotoFlag;
    }

    public void setOutsidePhotoFlag(int outsidePhotoFlag) {
        this.outsidePhotoFlag = outsidePhotoFlag;
    }

    public int getCommerPhotoFlag() {
        return commerPhotoFlag;
    }

    public void setCommerPhotoFlag(int commerPhotoFlag) {
        this.commerPhotoFlag = commerPhotoFlag;
    }

    public int getLicencePhotoFlag() {
        return licencePhotoFlag;
    }

    public void setLicencePhotoFlag(int licencePhotoFlag) {
        this.licencePhotoFlag = licencePhotoFlag;
    }

    public int getDrivingPhotoFlag() {
        return drivingPhotoFlag;
    }

    public void setDrivingPhotoFlag(int drivingPhotoFlag) {
        this.drivingPhotoFlag = drivingPhotoFlag;
    }

    public int getOperatPhotoFlag() {
        return operatPhotoFlag;
    }

    public void setOperatPhotoFlag(int operatPhotoFlag) {
        this.operatPhotoFlag = operatPhotoFlag;
    }

    public int getLivePhotoFlag() {
        return livePhotoFlag;
    }

    public void setLivePhotoFlag(int livePhotoFlag) {
        this.livePhotoFlag = livePhotoFlag;
    }

    public int getAppetiteScore() {
        return appetiteScore;
    }

    public void setAppetiteScore(int appetiteScore) {
        this.appetiteScore = appetiteScore;
    }

    public int getActivityLevel() {
        return activityLevel;
    }

    public void setActivityLevel(int activityLevel) {
        this.activityLevel = activityLevel;
    }

    public int getTemperamentScore() {
        return temperamentScore;
    }

    public void setTemperamentScore(int temperamentScore) {
        this.temperamentScore = temperamentScore;
    }

    public int getMoodScore() {
        return moodScore;
    }

    public void setMoodScore(int moodScore) {
        this.moodScore = moodScore;
    }

    public int getTrainingLevel() {
        return trainingLevel;
    }

    public void setTrainingLevel(int trainingLevel) {
        this.trainingLevel = trainingLevel;
    }

    public int getEnergyLevel() {
        return energyLevel;
    }

    public void setEnergyLevel(int energyLevel) {
        this.energyLevel = energyLevel;
    }

    public int getAgilityScore() {
        return agilityScore;
    }

    public void setAgilityScore(int agilityScore) {
        this.agilityScore = agilityScore;
    }

    public int getObedienceScore() {
        return obedienceScore;
    }

    public void setObedienceScore(int obedienceScore) {
        this.obedienceScore = obedienceScore;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getVetName() {
        return vetName;
    }

    public void setVetName(String vetName) {
        this.vetName = vetName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getOwnerPhone() {
        return ownerPhone;
    }

    public void setOwnerPhone(String ownerPhone) {
        this.ownerPhone = ownerPhone;
    }
}
