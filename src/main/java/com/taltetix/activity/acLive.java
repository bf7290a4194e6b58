/*
 * Lists the announced live streams fetched from the server, either all of them or only those of
 * one label. onCreate wires up the list and calls loadLives with an empty label. A label picked in
 * acLiveLabels comes back through onActivityResult, which stores it in label, shows it and
 * reloads. loadLives posts a signed request and hands the reply body to showLives, which parses it
 * and refills the adapter.
 */
package com.taltetix.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.umeng.analytics.MobclickAgent;
import com.taltetix.R;
import com.taltetix.adapter.LiveListAdapter;
import com.taltetix.entity.Entity;
import com.taltetix.utils.StatusBarHelper;
import com.taltetix.utils.application;
import com.taltetix.utils.funna;

/**
 * 直播预告: the announced lives, all of them or those of the label picked in acLiveLabels
 * (result 12301, extra labeltext).
 */
public class acLive extends Activity {
    /**
     * funna supplies the user part of each request ticket.
     */
    private funna funna = new funna();
    private Gson jsonParser = new Gson();
    private LiveListAdapter adapter;
    private TextView labelView;
    /**
     * The request sends this empty value to ask for all lives; it is set only from the label
     * screen's result.
     */
    private String label = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarHelper.applyStatusBarPadding(this, true);
        StatusBarHelper.setActivityTitle(this, "直播预告");
        findViewById(R.id.exit_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        labelView = findViewById(R.id.select_label);
        labelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onActivityResult checks the result code 12301, not this request code.
                startActivityForResult(new Intent(acLive.this, acLiveLabels.class), 1);
            }
        });
        adapter = new LiveListAdapter(this);
        ((ListView) findViewById(R.id.listview)).setAdapter(adapter);
        loadLives();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other result codes, such as backing out of the label screen, keep the current label and
        // list.
        if (resultCode == 12301 && data != null) {
            label = data.getStringExtra("labeltext");
            labelView.setText("标签：" + label);
            loadLives();
        }
    }

    /**
     * Every request carries a fresh timestamp code and a random 32-character sign. The ticket
     * hashes the action name, label, token, code, sign and user in this order, so any change to
     * the sent parameters must be mirrored in the hashed string.
     */
    public void loadLives() {
        String token = application.token;
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        String ticket = AppUtils.hash("getLiveArr" + label + token + code + sign + funna.getUser(this));
        OkGo.<String>post(application.apiUrl + "listapi.php")
                .params("id", "getLiveArr")
                .params("label", label)
                .params("token", token)
                .params("code", code)
                .params("sign", sign)
                .params("ticket", ticket)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        showLives(response.body());
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // Only network or HTTP failures reach here, and the status code is shown
                        // to the user.
                        application.MToast(acLive.this, "获取直播预告失败，请检查网络连接(" + response.code() + ")");
                    }
                });
    }

    public void showLives(String json) {
        Entity.liveArr lives;
        try {
            // A body that isn't the expected JSON ends here with a toast and leaves the old list
            // in place.
            lives = jsonParser.fromJson(json, Entity.liveArr.class);
        } catch (Exception e) {
            application.MToast(this, "获取直播预告失败，请重试");
            return;
        }
        // msg false means the server refused; its content text is shown instead and the list is
        // kept.
        if (!lives.msg) {
            application.MToast(this, lives.content);
            return;
        }
        // The list is cleared only once a valid reply is in hand, so switching labels replaces the
        // rows rather than appending to them.
        adapter.clear();
        adapter.notifyDataSetChanged();
        for (Entity.liveArrlist live : lives.data) {
            adapter.addLive(live);
        }
        // An empty data list has still cleared the old rows before this toast.
        if (lives.data.isEmpty()) {
            application.MToast(this, "暂无直播预告");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session tracking, paired with the call in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
