/*
 * On any broadcast it receives, registers the app id held in preferenceStore with a newly created
 * IWXAPI instance.
 */
package com.calnedor.services.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WeiXinRegister extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // 将该app注册到微信
        IWXAPI msgApi = WXAPIFactory.createWXAPI(context, null);
        // The stored value is passed on unchecked, including null.
        msgApi.registerApp((String) Applications.preferenceStore.get("app_id"));
    }
}
