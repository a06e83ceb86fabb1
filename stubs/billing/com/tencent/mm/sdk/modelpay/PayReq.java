package com.tencent.mm.sdk.modelpay;

/**
 * STAND-IN for WeChat's PayReq (billing SDK, not to be had here): the fields the app fills in.
 */
public class PayReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
}
