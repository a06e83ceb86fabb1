/*
 * Mutable bean holding one driver skill form. Every field is private with a plain setter, and all
 * except modelName also have a getter, so the class holds no logic, checks or derived values.
 * Unset fields keep Java defaults: 0 for the int codes and flags, and null for the strings. An
 * unset int therefore cannot be told apart from a stored 0. The class is Serializable with no
 * declared serialVersionUID, so its serial form follows the fields declared here, and adding,
 * removing or retyping one changes the computed id.
 */
package com.calnedor.services.model;

import java.io.Serializable;

/**
 * Driver skill form, filled by CatDriverActivity and completed and posted by
 * CatDriverNextActivity ("modeldata" extra). Server keys: modelId "model", modelName "modelN",
 * ownCar "owner", pin "band", validDate "vpd", the seven photo flags "f1".."f7",
 * carLevel "vc", airCon "hc", licence "lc", ownership "af",
 * charter/airportPickup/airportDropOff/shuttle "s1".."s4", groupId "org",
 * groupName "orgN", recommend "rf", areaId "area", areaName "areaN", expiryDate "edt"/"ed" and
 * driveDate "drv_time" (epoch millis as text).
 */
public class CatDriverModel implements Serializable {

    /**
     * modelId and modelName are set separately and nothing keeps them in step, so code that
     * changes one should set the other too.
     */
    private int modelId;
    private String modelName;
    /**
     * Stored as given with no range check; any int, including negatives, is accepted.
     */
    private int ownCar;
    /**
     * pin and validDate are kept as raw text; no format is checked and null is allowed.
     */
    private String pin;
    private String validDate;
    /**
     * The seven photo flags are independent ints. Nothing here limits them to 0 and 1 or links one
     * flag to another, so each caller decides what each value means.
     */
    private int innerPhotoFlag;
    private int outsidePhotoFlag;
    private int commerPhotoFlag;
    private int licencePhotoFlag;
    private int drivingPhotoFlag;
    private int operatPhotoFlag;
    private int livePhotoFlag;
    /**
     * carLevel, airCon, licence and ownership are int codes that stay 0 until set.
     */
    private int carLevel;
    private int airCon;
    private int licence;
    private int ownership;
    /**
     * charter, airportPickup, airportDropOff and shuttle are four separate ints, so any mix of
     * them can be set at once.
     */
    private int charter;
    private int airportPickup;
    private int airportDropOff;
    private int shuttle;
    private int groupId;
    private String groupName;
    private String recommend;
    /**
     * areaId is a String while groupId is an int, so area ids are compared with equals and group
     * ids with ==.
     */
    private String areaId;
    private String areaName;
    /**
     * expiryDate and driveDate are strings, so driveDate must be parsed, for example with
     * Long.parseLong, before any time arithmetic. A null or non-numeric value makes that parse
     * throw NumberFormatException.
     */
    private String expiryDate;
    private String driveDate;

    public int getModelId() {
        return modelId;
    }

    public void setModelId(int modelId) {
        this.modelId = modelId;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public int getOwnCar() {
        return ownCar;
    }

    public void setOwnCar(int ownCar) {
        this.ownCar = ownCar;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getValidDate() {
        return validDate;
    }

    public void setValidDate(String validDate) {
        this.validDate = validDate;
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

    public int getCarLevel() {
        return carLevel;
    }

    public void setCarLevel(int carLevel) {
        this.carLevel = carLevel;
    }

    public int getAirCon() {
        return airCon;
    }

    public void setAirCon(int airCon) {
        this.airCon = airCon;
    }

    public int getLicence() {
        return licence;
    }

    public void setLicence(int licence) {
        this.licence = licence;
    }

    public int getOwnership() {
        return ownership;
    }

    public void setOwnership(int ownership) {
        this.ownership = ownership;
    }

    public int getCharter() {
        return charter;
    }

    public void setCharter(int charter) {
        this.charter = charter;
    }

    public int getAirportPickup() {
        return airportPickup;
    }

    public void setAirportPickup(int airportPickup) {
        this.airportPickup = airportPickup;
    }

    public int getAirportDropOff() {
        return airportDropOff;
    }

    public void setAirportDropOff(int airportDropOff) {
        this.airportDropOff = airportDropOff;
    }

    public int getShuttle() {
        return shuttle;
    }

    public void setShuttle(int shuttle) {
        this.shuttle = shuttle;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getRecommend() {
        return recommend;
    }

    public void setRecommend(String recommend) {
        this.recommend = recommend;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getDriveDate() {
        return driveDate;
    }

    /**
     * Stores the text unchanged, so a caller holding a long should pass String.valueOf(millis);
     * for example, String.valueOf(90000L) gives "90000".
     */
    public void setDriveDate(String driveDate) {
        this.driveDate = driveDate;
    }
}
