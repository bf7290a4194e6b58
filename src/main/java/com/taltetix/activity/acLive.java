package com.taltetix.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.c.a.b_2;
import com.d.a.a_2;
import com.d.a.c.d;
import com.google.gson.Gson;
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
    private funna funna = new funna();
    private Gson jsonParser = new Gson();
    private LiveListAdapter adapter;
    private TextView labelView;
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
        labelView = (TextView) findViewById(R.id.select_label);
        labelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        if (resultCode == 12301 && data != null) {
            label = data.getStringExtra("labeltext");
            labelView.setText("标签：" + label);
            loadLives();
        }
    }

    public void loadLives() {
        String token = application.token;
        String code = Long.toString(b_2.b());
        String sign = b_2.a(false, 32);
        String ticket = b_2.c("getLiveArr" + label + token + code + sign + funna.getUser(this));
        a_2.<String>b(application.apiUrl + "listapi.php")
                .a("id", "getLiveArr", new boolean[0])
                .a("label", label, new boolean[0])
                .a("token", token, new boolean[0])
                .a("code", code, new boolean[0])
                .a("sign", sign, new boolean[0])
                .a("ticket", ticket, new boolean[0])
                .a(new d() {
                    @Override
                    public void c(com.d.a.i.d<String> response) {
                        showLives(response.c().toString());
                    }

                    @Override
                    public void b(com.d.a.i.d<String> response) {
                        application.MToast(acLive.this, "获取直播预告失败，请检查网络连接(" + response.a() + ")");
                    }
                });
    }

    public void showLives(String json) {
        Entity.liveArr lives;
        try {
            lives = jsonParser.fromJson(json, Entity.liveArr.class);
        } catch (Exception e) {
            application.MToast(this, "获取直播预告失败，请重试");
            return;
        }
        if (!lives.msg) {
            application.MToast(this, lives.content);
            return;
        }
        adapter.clear();
        adapter.notifyDataSetChanged();
        for (Entity.liveArrlist live : lives.data) {
            adapter.addLive(live);
        }
        if (lives.data.isEmpty()) {
            application.MToast(this, "暂无直播预告");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
