/*
 * Boots the app. It restores the state saved in private.json into the application statics, records
 * the install time on the first run, then posts a signed request for the start-up configuration.
 * Only a successful reply copies the config into the statics, creates the QQ and WeChat SDK
 * handles, sets configLoaded and opens acHome. Any failure shows an alert instead, and acHome is
 * never opened on that path.
 */
package com.taltetix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.taltetix.entity.Entity;
import com.taltetix.utils.application;
import com.taltetix.utils.funna;

/**
 * The start: restores the saved state, loads the start-up config, makes the share SDKs' handles, then opens acHome.
 */
public class acStart extends Activity {

    private Gson gson = new Gson();
    private funna userHelper = new funna();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the install_time check, which relies on the value restored here.
        readPrivateData();
        // install_time stays 0 when nothing was restored, so this runs on the first launch. It is
        // saved at once so later starts keep the same time.
        if (application.install_time == 0) {
            application.install_time = AppUtils.getTimestamp();
            application.SavePrivateData(this);
        }
        loadConfig();
    }

    //读取保存的数据
    private void readPrivateData() {
        // A missing or unreadable file, or one that parses to null, leaves every static at its
        // default.
        Entity.PrivateData data;
        try {
            data = gson.fromJson(AppUtils.readFile(this, "private.json"), Entity.PrivateData.class);
        } catch (Exception e) {
            return;
        }
        if (data == null) {
            return;
        }
        // Field names match one to one, except that spreadid in the saved file goes to
        // application.spreadId.
        application.live_time = data.live_time;
        application.userid = data.userid;
        application.kwaiuser = data.kwaiuser;
        application.token = data.token;
        application.gg_id = data.gg_id;
        application.daili_gg_id = data.daili_gg_id;
        application.lishi_kwaiuser = data.lishi_kwaiuser;
        application.spreadId = data.spreadid;
        application.channel = data.channel;
        application.zanzhu_tips = data.zanzhu_tips;
        application.task_lock = data.task_lock;
        application.install_time = data.install_time;
        application.small_uid = data.small_uid;
    }

    //加载启动配置
    private void loadConfig() {
        // Same signing scheme as the other requests: a timestamp code, a random 32-character sign,
        // and a ticket hashing the action name, code, sign and user. No token is included.
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        String ticket = AppUtils.hash("appConfig" + code + sign + userHelper.getUser(this));
        OkGo.<String>post(application.apiUrl + "myuser.php")
                .params("id", "appConfig")
                .params("code", code)
                .params("sign", sign)
                .params("ticket", ticket)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        parseConfig(response.body());
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        // The user is told to reopen the app; nothing is retried.
                        application.alert(acStart.this, "网络连接失败(" + response.code() + ")，请检查网络后重新打开", true);
                    }
                });
    }

    private void parseConfig(String data) {
        Entity.appConfig config;
        try {
            config = gson.fromJson(data, Entity.appConfig.class);
        } catch (Exception e) {
            config = null;
        }
        // Both a parse failure and a server refusal (msg false) end here. config.content is shown
        // only when the reply parsed.
        if (config == null || !config.msg) {
            application.alert(this, config == null ? "加载配置失败，请稍后重新打开" : config.content, true);
            return;
        }
        application.app_str = config.app_str;
        application.mianJson = config.mianJson;
        application.share_data = config.share_data;
        application.spread = config.spread;
        application.kfqq = config.kfqq;
        application.jumpUrl = config.jumpUrl;
        application.gg_text = config.gg_text;
        application.ser_gg_id = config.ser_gg_id;
        application.gg_display = config.gg_display;
        application.daili_gg_text = config.daili_gg_text;
        application.ser_daili_gg_id = config.ser_daili_gg_id;
        application.sortData = config.sortData;
        application.adData = config.adData;
        application.doingData = config.doingData;
        application.live = config.live;
        application.userExp = config.userExp;
        application.new_regs = config.new_regs;
        application.fansData = config.fansData;
        application.wxpay_str = config.wxpay_str;
        application.alipay_str = config.alipay_str;
        application.qqpay_str = config.qqpay_str;

        // The SDK handles are made only after a valid config. configLoaded is set last, so it is
        // true only once every field above is in place.
        application.mTencent = Tencent.createInstance("", getApplicationContext());
        application.wxapi = WXAPIFactory.createWXAPI(this, "");
        application.configLoaded = true;

        // acStart finishes after starting acHome, so going back from home leaves the app instead
        // of returning here.
        startActivity(new Intent(this, acHome.class));
        finish();
    }
}
