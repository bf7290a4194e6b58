// Stand-in for the captcha SDK's listener (the captcha service can't be had here).
package com.tencent.captchasdk;

import org.json.JSONObject;

public interface TCaptchaVerifyListener {
    void onVerifyCallback(JSONObject result);
}
