package com.calnedor.services.model;

/**
 * WeChat pay order: appId holds the app id, partnerId the partner id, partnerKey the partner key,
 * secret the secret, body the body, notifyUrl the notify URL, tradeNo the trade number, totalFee
 * the fee and orderSn the order number.
 */
public class ReportLine {

    private String appId;
    private String partnerId;
    private String partnerKey;
    private String secret;
    private String body;
    private String notifyUrl;
    private String tradeNo;
    private String totalFee;
    private String orderSn;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getPartnerKey() {
        return partnerKey;
    }

    public void setPartnerKey(String partnerKey) {
        this.partnerKey = partnerKey;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public String getTotalFee() {
        return totalFee;
    }

    public void setTotalFee(String totalFee) {
        this.totalFee = totalFee;
    }

    public void setOrderSn(String orderSn) {
        this.orderSn = orderSn;
    }
}
