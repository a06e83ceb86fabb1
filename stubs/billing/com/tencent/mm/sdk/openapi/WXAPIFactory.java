package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * STAND-IN for WeChat's WXAPIFactory (billing SDK, not to be had here). Its IWXAPI behaves as
 * without WeChat installed: registerApp and sendReq answer false and no payment happens (unpaid).
 * The last request the app sent is kept in {@link #lastRequest} for tests to read.
 */
public class WXAPIFactory {
    public static PayReq lastRequest;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return false;
            }

            @Override
            public boolean sendReq(PayReq req) {
                lastRequest = req;
                return false;
            }
        };
    }
}
