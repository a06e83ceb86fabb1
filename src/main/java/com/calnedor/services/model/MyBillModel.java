/*
 * Six-string bean for one bill row, with getters and setters and no logic.
 */
package com.calnedor.services.model;

/**
 * Bill row; imageUrl holds the state image ("turl").
 */
public class MyBillModel {

    private String billId;
    private String billTitle;
    /**
     * amount is text, so it must be parsed before sums; for example, new
     * BigDecimal("10.10").add(new BigDecimal("0.20")) gives 10.30 with no float rounding.
     */
    private String amount;
    /**
     * date is kept as given, with no format check.
     */
    private String date;
    private String imageUrl;
    /**
     * status is free text; nothing here limits it to a set of values.
     */
    private String status;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillTitle() {
        return billTitle;
    }

    public void setBillTitle(String billTitle) {
        this.billTitle = billTitle;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
