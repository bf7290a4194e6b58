// Stand-in for the captcha SDK's dialog (the captcha service can't be had here): one button the user taps,
// and the listener gets {ret: 0, ticket, randstr} as from a solved captcha.
package com.tencent.captchasdk;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class TCaptchaDialog extends Dialog {
    public TCaptchaDialog(Context context, String appId, final TCaptchaVerifyListener listener, String param) {
        super(context);
        setTitle("安全验证");
        Button button = new Button(context);
        button.setText("点击完成验证");
        button.setOnClickListener(v -> {
            dismiss();
            JSONObject result = new JSONObject();
            try {
                result.put("ret", 0);
                result.put("ticket", UUID.randomUUID().toString());
                result.put("randstr", Long.toHexString(System.nanoTime()));
            } catch (JSONException ignored) {
            }
            listener.onVerifyCallback(result);
        });
        setContentView(button);
    }
}
