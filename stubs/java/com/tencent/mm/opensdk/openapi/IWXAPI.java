// Stand-in for the WeChat open SDK's API handle (WeChat can't be had here).
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    // hands the request to WeChat; false when it is not one WeChat can share
    boolean sendReq(BaseReq req);

    // reads WeChat's answer from the intent that started the app's wxapi.WXEntryActivity
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
