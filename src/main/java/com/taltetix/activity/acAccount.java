package com.taltetix.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.common.util.AppUtils;
import com.common.util.Base64Utils;
import com.umeng.analytics.MobclickAgent;
import com.taltetix.R;
import com.taltetix.utils.StatusBarHelper;
import com.taltetix.utils.application;

public class acAccount extends Activity implements View.OnClickListener {

    private ImageView webImage;
    private TextView contentText;
    private Button copyAccountButton;
    private Button copyCodeButton;
    private Button openWechatButton;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarHelper.applyStatusBarPadding(this, true);
        StatusBarHelper.setActivityTitle(this, "关注微信公众号");
        findViewById(R.id.exit_layout).setOnClickListener(this);
        webImage = findViewById(R.id.web_images);
        contentText = findViewById(R.id.content);
        copyAccountButton = findViewById(R.id.button0);
        copyCodeButton = findViewById(R.id.button1);
        openWechatButton = findViewById(R.id.button2);
        copyAccountButton.setOnClickListener(this);
        copyCodeButton.setOnClickListener(this);
        openWechatButton.setOnClickListener(this);
        copyAccountButton.setText("" + application.mianJson.wx_account + "");
        // The user id is first turned into its decimal text, so 123 becomes "123", and the bytes
        // of that text are encoded; onClick rebuilds the same value for the clipboard, so both
        // places must change together.
        copyCodeButton.setText("" + Base64Utils.encode(("" + application.userid).getBytes()));
        // DiskCacheStrategy.NONE keeps the account image out of the disk cache, so it is fetched
        // again each time this screen opens, with the placeholder shown until it arrives.
        Glide.with(this).load(application.mianJson.wx_account_images).placeholder(R.drawable.ic_images_load).diskCacheStrategy(DiskCacheStrategy.NONE).into(webImage);
        // The resource string must contain the literal {wx_username} token; if the token is
        // absent, replace leaves the text unchanged.
        contentText.setText(getString(R.string.public_account).replace("{wx_username}", application.mianJson.wx_account));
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

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.exit_layout:
                finish();
                break;
            case R.id.button0:
                AppUtils.copyToClipboard(this, application.mianJson.wx_account);
                application.MToast(this, "已复制，请打开微信搜索");
                // The launch runs on a new thread that waits 300 ms after the copy and the toast;
                // an interrupted sleep is only logged and the launch still goes ahead.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        //唤起微信
                        Uri uri = Uri.parse("weixin://");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                break;
            case R.id.button1:
                AppUtils.copyToClipboard(this, Base64Utils.encode(("" + application.userid).getBytes()));
                application.MToast(this, "已复制礼包口令");
                break;
            case R.id.button2:
                try {
                    //唤起微信
                    Uri uri = Uri.parse("weixin://");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    application.MToast(this, "无法打开微信，请手动打开");
                }
                break;
        }
    }
}
