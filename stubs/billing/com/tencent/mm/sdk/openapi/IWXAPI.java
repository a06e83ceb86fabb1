package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * STAND-IN for WeChat's IWXAPI (billing SDK, not to be had here): the members the app calls.
 * WXAPIFactory's instance pays nothing.
 */
public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(PayReq req);
}
