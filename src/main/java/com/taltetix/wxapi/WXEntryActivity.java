/*
 * Receives WeChat's callback intent and lets application.wxapi dispatch it to onResp. onResp turns
 * the response into a broadcast scoped to this package, then finishes.
 */
package com.taltetix.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.taltetix.utils.application;

/**
 * WeChat answers a share by starting this activity; the answer is broadcast to the screens that shared
 * (type 1 shared, 99 not).
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If wxapi does not handle the intent, the activity closes at once and nothing is
        // broadcast.
        if (!application.wxapi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        Intent intent = new Intent("com.taltetix.WEIXIN_RECEIVER");
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        // Every code other than ERR_OK, cancel included, maps to 99.
        intent.putExtra("type", resp.errCode == BaseResp.ErrCode.ERR_OK ? 1 : 99);
        sendBroadcast(intent);
        finish();
    }
}
