/*
 * Shows an introduction page loaded from the server and lets the user join either by paying
 * through PayDialog or by a direct join request. onCreate sends the user straight to
 * acDailiDetails when application.daili is 1; otherwise initData shows the loading dialog, creates
 * payDialog and posts getDailiContent, and showDailiContent renders the HTML reply and labels the
 * join button. Each request signs itself with a timestamp, a random 32-character sign and a hashed
 * ticket. Payment results are checked by requestPayStatus, either at once on a success callback
 * or, through isRefresh, on the next onResume. A confirmed join sets application.daili to 1 and
 * switches the buttons.
 */
package com.taltetix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.html.text.HtmlTextLoader;
import com.html.text.callback.UrlInterceptor;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.umeng.analytics.MobclickAgent;
import com.taltetix.R;
import com.taltetix.entity.Entity;
import com.taltetix.utils.PayDialog;
import com.taltetix.utils.StatusBarHelper;
import com.taltetix.utils.application;
import com.taltetix.utils.funna;
import com.taltetix.view.ConfirmDialog;
import com.taltetix.view.LoadingDialog;

import java.io.IOException;
import java.text.DecimalFormat;

/**
 * 加入代理 简介页面
 */
public class acDailiContent extends Activity implements View.OnClickListener {

    //页面变量
    private Button joinButton;
    private Button inviteJoinButton;
    private TextView contentText;
    private ScrollView scrollView;
    /**
     * Created only in initData, so it exists only when onCreate did not redirect to
     * acDailiDetails.
     */
    private PayDialog payDialog;

    //数据变量
    private funna user = new funna();
    /**
     * Shared by the three response handlers to parse the server bodies into Entity types.
     */
    private Gson gson = new Gson();

    //其他变量
    private LoadingDialog dialog;

    //是否需要刷新数据
    private boolean isRefresh = false;

    //代理费用
    private String money = "0";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_daili);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarHelper.applyStatusBarPadding(this, true);
        StatusBarHelper.setActivityTitle(this, "加入代理赚钱");

        findViewById(R.id.exit_layout).setOnClickListener(this);
        contentText = findViewById(R.id.daili_content);
        scrollView = findViewById(R.id.root);

        // One loading dialog is reused by every request; each success or error path dismisses it.
        dialog = new LoadingDialog(this, 0.0F);

        joinButton = findViewById(R.id.button);
        inviteJoinButton = findViewById(R.id.button2);
        joinButton.setOnClickListener(this);
        inviteJoinButton.setOnClickListener(this);

        fixStatusBarHeight();

        // When daili is 1 the page is skipped: acDailiDetails opens and this activity finishes, so
        // initData, payDialog and the network load never run.
        if (application.daili != 1) {
            initData();
        } else {
            Intent intent = new Intent();
            intent.setClass(acDailiContent.this, acDailiDetails.class);
            startActivity(intent);
            finish();
        }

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

        //返回页面后查询支付结果
        if (isRefresh) {
            // Cleared first so the status query runs only on the first resume after onPaying set
            // the flag.
            isRefresh = false;
            payDialog.dismissWait();
            // Shows the loading dialog again and asks the server whether the payment went through.
            requestPayStatus();
        }
    }


    /**
     * The bar_view placeholder gets the real status bar height only when the status bar is
     * translucent; otherwise it keeps its layout height.
     */
    private void fixStatusBarHeight() {
        //调整状态栏占位高度
        if (AppUtils.hasTranslucentStatusBar(this)) {
            View v = findViewById(R.id.bar_view);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
            lp.height = AppUtils.getStatusBarHeight(this);
            v.setLayoutParams(lp);
        }
    }

    @SuppressWarnings("unchecked")
    private void initData() {
        // Stays up until showDailiContent or the error callback dismisses it.
        dialog.show(null, true);
        payDialog = new PayDialog(this);

        requestDailiContent();
    }

    /**
     * 请求代理页面内容
     */
    private void requestDailiContent() {
        String token = application.token;
        // The timestamp is sent under the name code, and sign is a fresh random string on each
        // call.
        String time = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        // The hashed string starts with the same method name that is sent as id, followed by
        // token, time, sign and user in that order, so each request's ticket is tied to its own
        // method.
        String ticket = AppUtils.hash("getDailiContent" + token + time + sign + user.getUser(this));

        OkGo.<String>post(application.apiUrl + "myuser.php")
                //method
                .params("id", "getDailiContent")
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
                        showDailiContent(response.body());
                    }

                    @Override
                    public void onError(Response<String> response) {
                        dialog.dismiss();
                        // The response code is added to the message, and confirming the alert
                        // closes the page.
                        showAlert("载入出错(" + response.code() + ")，请返回重试。", true);
                    }
                });
    }

    /**
     * 显示代理页面内容
     */
    private void showDailiContent(String result) {
        Log.e("data", result);
        // Dismissed before parsing so that every branch below, including the early returns, ends
        // with the dialog closed.
        dialog.dismiss();

        Entity.dailiContent dailiContent;
        try {
            // Gson returns null for an empty body, which is caught by the null check below rather
            // than by this catch.
            dailiContent = gson.fromJson(result, Entity.dailiContent.class);
        } catch (Exception e) {
            showAlert("载入出错，请返回重试。\n" + result, true);
            return;
        }

        if (dailiContent == null) {
            showAlert("载入出错(-2)，请返回重试。\n" + result, true);
            return;
        }

        // When msg is false, content is shown as the alert text instead of being rendered, and the
        // page closes on confirm.
        if (!dailiContent.msg) {
            showAlert(dailiContent.content, true);
            return;
        }
        // Used only for the button label, for example money "9.9" shows as 9.90; money must parse
        // as a float here.
        DecimalFormat df = new DecimalFormat("0.00");
        // Kept as the server's raw string, because the pay dialog and its prompt use it
        // unformatted.
        money = dailiContent.money;
        HtmlTextLoader.fromHtml(dailiContent.content)
                .interceptor(new UrlInterceptor() {
                    @Override
                    public boolean intercept(String url) {
                        // Only absolute http or https links open in acWeb with an empty title;
                        // returning false leaves other links to HtmlTextLoader.
                        if (url.startsWith("http://") || url.startsWith("https://")) {
                            Intent intent = new Intent();
                            intent.setClass(acDailiContent.this, acWeb.class);
                            intent.putExtra("url", url);
                            intent.putExtra("title", "");
                            startActivity(intent);
                            return true;
                        }
                        return false;
                    }
                })
                .into(contentText);

        // Same button state that handleJoinResult and handlePayStatus set after a successful join.
        if (application.daili == 1) {
            joinButton.setText("进入代理赚钱页面");
            inviteJoinButton.setVisibility(View.GONE);
        } else {
            joinButton.setText("直接加入代理，\u00a5 " + df.format(Float.parseFloat(dailiContent.money)));
        }

        // The content is revealed only after the text and the buttons are ready.
        scrollView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit_layout:
                finish();
                break;
            case R.id.button2:
                // The loading dialog is shown before the direct join request starts.
                dialog.show(null, false);
                requestJoinDaili();
                break;
            case R.id.button:
                // Only a daili value of 0 opens the payment dialog; any other value opens
                // acDailiDetails.
                if (application.daili == 0) {
                    //未加入
                    payDialog.setMoney(money)
                            .setTopText(AppUtils.fromHtml(this, "开通代理权限，支付" + money + "元"))
                            .setAttr("ADD_DAILI")
                            .setListener(new PayStateListener())
                            .show();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(acDailiContent.this, acDailiDetails.class);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * 弹出提示窗口
     */
    public void showAlert(String msg, final boolean isExit) {
        // With isExit true, the activity finishes once the user dismisses the dialog; otherwise
        // only the dialog closes.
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

    //加入代理
    private void requestJoinDaili() {

        String token = application.token;
        String time = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        // Same signing scheme as requestDailiContent, with mianDaili as the method name.
        String ticket = AppUtils.hash("mianDaili" + token + time + sign + user.getUser(this));

        OkGo.<String>post(application.apiUrl + "myuser.php")
                //method
                .params("id", "mianDaili")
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
                        handleJoinResult(response.body());
                    }

                    @Override
                    public void onError(Response<String> response) {
                        dialog.dismiss();
                        // A failed join leaves the page open (isExit false) so the user can try
                        // again.
                        showAlert("网络状态不佳(" + response.code() + ")，请稍后再试", false);
                    }
                });
    }

    /**
     * 处理加入代理
     */
    public void handleJoinResult(String result) {
        Entity.message message;

        dialog.dismiss();

        try {
            message = gson.fromJson(result, Entity.message.class);
        } catch (Exception e) {
            showAlert("开通失败，请检查网络连接", false);
            return;
        }

        // A reply with msg false and code 8000 gets a two-button dialog with the server's text;
        // any other failure only shows that text.
        if (!message.msg) {
            if (message.code == 8000) {
                new ConfirmDialog(this)
                        .setTitle("提示")
                        .setContent(message.content)
                        .setConfirmText("去邀请")
                        .setCancelText("取消")
                        .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick(int which, AlertDialog dialog) {
                                dialog.dismiss();
                                // Only which == 1 opens acSpread; any other button just closes the
                                // dialog.
                                if (which == 1) {
                                    Intent intent = new Intent();
                                    intent.setClass(acDailiContent.this, acSpread.class);
                                    startActivity(intent);
                                }
                            }
                        })
                        .show();
            } else {
                showAlert(message.content, false);
            }
            return;
        }

        // On success, the server's message is shown and the local state and buttons are updated
        // without reloading the page.
        showAlert(message.content, false);
        //更新代理状态
        application.daili = 1;
        joinButton.setText("进入代理赚钱页面");
        inviteJoinButton.setVisibility(View.GONE);
    }

    /**
     * onPaySuccess queries the status at once, onPaying defers the query to onResume through
     * isRefresh, and onPayFailed cancels any deferred query.
     */
    private class PayStateListener implements PayDialog.PayListener {

        @Override
        public void onPayFailed() {
            isRefresh = false;

        }

        @Override
        public void onPaySuccess() {
            requestPayStatus();
        }

        @Override
        public void onPaying() {
            //回到页面时再查询支付结果
            isRefresh = true;

        }
    }

    /**
     * 查询支付状态
     */
    public void requestPayStatus() {
        String token = application.token;
        String time = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        String ticket = AppUtils.hash("getPayStatus" + token + time + sign + user.getUser(this));


        OkGo.<String>post(application.apiUrl + "myuser.php")
                //method
                .params("id", "getPayStatus")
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
                        handlePayStatus(response.body());
                    }

                    @Override
                    public void onError(Response<String> response) {
                        dialog.dismiss();
                    }
                });
        // Shown after the request is queued, since execute returns before the reply arrives;
        // either callback dismisses it.
        dialog.show(null, true);
    }

    public void handlePayStatus(String result) {
        Entity.payStatus reload;
        // Unparsable replies and replies with msg false return without any message; only a
        // confirmed payment changes the page.
        dialog.dismiss();
        try {
            reload = gson.fromJson(result, Entity.payStatus.class);
        } catch (Exception e) {
            return;
        }
        if (!reload.msg) {
            return;
        }

        showAlert("成功加入代理", false);
        //更新代理状态
        application.daili = 1;
        joinButton.setText("进入代理赚钱页面");
        inviteJoinButton.setVisibility(View.GONE);

        // Plays a sound on success; releaseWhenPlayed is set as the completion listener.
        final MediaPlayer mp = MediaPlayer.create(this, R.raw.media_money_success);
        try {
            // Exceptions from prepare are only printed, and start still runs.
            mp.prepare();
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        mp.setOnCompletionListener(application.releaseWhenPlayed);
        mp.start();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Closes the loading dialog so it is not left showing over a stopped activity.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
