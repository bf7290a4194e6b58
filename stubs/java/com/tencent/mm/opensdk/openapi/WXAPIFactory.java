// Stand-in for the WeChat open SDK's factory (WeChat can't be had here). The handle it makes plays WeChat's
// part: a share is taken as made and answered the way WeChat answers, by starting the app's own
// <package>.wxapi.WXEntryActivity with the response.
package com.tencent.mm.opensdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {
    private static final String ERR_CODE = "_wxapi_baseresp_errcode";

    public static IWXAPI createWXAPI(final Context context, String appId) {
        final Context app = context.getApplicationContext();
        return new IWXAPI() {
            @Override
            public boolean sendReq(BaseReq req) {
                if (!(req instanceof SendMessageToWX.Req) || ((SendMessageToWX.Req) req).message == null) {
                    return false;
                }
                Intent answer = new Intent().setComponent(new ComponentName(app.getPackageName(), app.getPackageName() + ".wxapi.WXEntryActivity"));
                answer.putExtra(ERR_CODE, BaseResp.ErrCode.ERR_OK);
                answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                app.startActivity(answer);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(ERR_CODE)) {
                    return false;
                }
                SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
                resp.errCode = intent.getIntExtra(ERR_CODE, BaseResp.ErrCode.ERR_COMM);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
