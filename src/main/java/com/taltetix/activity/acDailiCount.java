/*
 * Loads income statistics and shows them as a list. onCreate attaches a SystemSetAdapter to the
 * ListView, shows the loading dialog and posts getDailiCount to listapi.php, signed with token,
 * time, sign and ticket. showCountList parses the body into Entity.proxyCount and adds one row per
 * data entry. Network errors, unparsable or null bodies and msg false each show an alert that
 * closes the activity once it is confirmed.
 */
package com.taltetix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.umeng.analytics.MobclickAgent;
import com.taltetix.R;
import com.taltetix.adapter.SystemSetAdapter;
import com.taltetix.entity.Entity;
import com.taltetix.utils.StatusBarHelper;
import com.taltetix.utils.application;
import com.taltetix.utils.funna;
import com.taltetix.view.ConfirmDialog;
import com.taltetix.view.LoadingDialog;

/**
 * 代理数据
 */
public class acDailiCount extends Activity {

    //页面变量
    private ListView listView;

    //适配器变量
    private SystemSetAdapter adapter;

    //数据变量
    private funna user = new funna();
    private Gson gson = new Gson();

    //其他变量
    private LoadingDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daili_count);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarHelper.applyStatusBarPadding(this, true);
        StatusBarHelper.setActivityTitle(this, "收益统计");

        dialog = new LoadingDialog(this, 0.0F);

        findViewById(R.id.exit_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView = findViewById(R.id.listview);

        // Starts empty; rows are added only after a successful reply.
        adapter = new SystemSetAdapter(this);
        listView.setAdapter(adapter);

        dialog.show("载入统计..", true);
        requestDailiCount();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @SuppressWarnings("unchecked")
    private void requestDailiCount() {

        String token = application.token;
        String time = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        // The hashed string starts with getDailiCount, which is also sent as id, followed by
        // token, time, sign and user.
        String ticket = AppUtils.hash("getDailiCount" + token + time + sign + user.getUser(this));


        OkGo.<String>post(application.apiUrl + "listapi.php")
                .params("id", "getDailiCount")
                //token
                .params("token", token)
                //time
                .params("code", time)
                //sign
                .params("sign", sign)
                //ticket
                .params("ticket", ticket)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        showCountList(response.body());
                    }

                    @Override
                    public void onError(Response<String> response) {
                        dialog.dismiss();
                        showAlert("载入数据失败，请检查网络连接(" + response.code() + ")", true);
                    }
                });
    }

    private void showCountList(String result) {
        Entity.proxyCount count;

        // Dismissed before parsing so that every branch below ends with the dialog closed.
        dialog.dismiss();

        try {
            count = gson.fromJson(result, Entity.proxyCount.class);
        } catch (Exception e) {
            showAlert("载入数据失败，请稍后再试\n" + result, true);
            return;
        }
        // Gson returns null for an empty body, so such a reply takes this branch rather than the
        // catch.
        if (count == null) {
            showAlert("载入数据失败-2，请稍后再试\n" + result, true);
            return;
        }
        if (!count.msg) {
            showAlert(count.content, true);
            return;
        }
        // Each data entry becomes one row with the same clock icon, its title and its money
        // string; an empty list adds nothing.
        for (int i = 0; i < count.data.size(); i++) {
            adapter.addItem(R.drawable.ic_proxy_count_time, count.data.get(i).title, count.data.get(i).money, 1);
        }
    }

    /**
     * With isExit true, dismissing the alert also finishes the activity.
     */
    private void showAlert(String msg,final boolean isExit) {
        //弹出提示框
        new ConfirmDialog(this)
                .setTitle("提示")
                .setContent(msg)
                .setConfirmText("确定")
                .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, AlertDialog dialog) {
                        dialog.dismiss();
                        if (isExit) {
                            finish();
                        }
                    }
                })
                .show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the loading dialog so it is not left showing over a stopped activity.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
