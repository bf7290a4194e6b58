/*
 * Binds a phone number to the account with two posts to myuser.php: getSmsCode sends a code to the
 * entered number, and verfiterSmsCode submits the number with that code. Each request is signed
 * with a timestamp, a 32-character random string and a hash of the action name, the inputs, token,
 * those values and the current user. A successful code request starts a countdown that disables
 * the get-code text. A successful bind stores the number in application.phone and closes the page.
 */
package com.taltetix.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.taltetix.R;
import com.taltetix.entity.Entity;
import com.taltetix.utils.StatusBarHelper;
import com.taltetix.utils.application;
import com.taltetix.utils.funna;
import com.taltetix.view.LoadingDialog;

/**
 * 绑定手机号 Activity
 * 功能：通过短信验证码绑定手机号到账号
 *       支持 60 秒倒计时防重复发送
 *       绑定成功后保存手机号信息
 */
public class acPhone extends Activity implements View.OnClickListener {

    // ======================== 控件 ========================
    
    // 输入手机号码
    private EditText phoneInput;

    // 输入验证码
    private EditText codeInput;

    // 获取验证码
    private TextView getCodeText;

    // 按钮
    private Button submitButton;

    // 加载动画
    private LoadingDialog loadingDialog;

    // 提供当前用户信息的工具
    private funna userHelper = new funna();

    // 用于解析JSON数据
    private Gson gson = new Gson();

    // 倒计时计时器
    private CountDownTimer countDownTimer;

    // 倒计时剩余秒数
    private int countdownSeconds = 60; // 60秒倒计时

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarHelper.applyStatusBarPadding(this, true);
        StatusBarHelper.setActivityTitle(this, "绑定手机号码");

        findViewById(R.id.exit_layout).setOnClickListener(this);

        phoneInput = findViewById(R.id.phone);

        codeInput = findViewById(R.id.code);

        getCodeText = findViewById(R.id.getCode);

        submitButton = findViewById(R.id.button);

        loadingDialog = new LoadingDialog(this, 0.0F);

        // The exit layout, the get-code text and the submit button all route through onClick.
        getCodeText.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit_layout:
                finish();
                break;
            case R.id.getCode:
                requestSmsCode();
                break;
            case R.id.button:
                verifyAndBind();
                break;
        }
    }

    /**
     * 向服务器请求发送手机验证码
     * 验证手机号格式（11位），发送验证码请求
     */
    private void requestSmsCode() {
        String phoneNum = phoneInput.getText().toString();

        // Only a minimum length of 11 is checked here; the content of the number is left for the
        // server to judge.
        if (phoneNum.length() < 11) {
            application.MToast(this, "请输入正确的手机号码");
            return;
        }
        loadingDialog.show(null, true);

        String token = application.token;
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        // The hash covers the phone number before the token, in this exact order, and the same
        // values are posted alongside it.
        String ticket = AppUtils.hash("getSmsCode" + phoneNum + token + code + sign + userHelper.getUser(this));

        OkGo.post(application.apiUrl + "myuser.php").params("id", "getSmsCode")
                .params("phone", phoneNum)
                .params("token", token)
                .params("code", code)
                .params("sign", sign)
                .params("ticket", ticket)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        handleSmsCodeResult(response.body());
                    }

                    @Override
                    public void onError(Response<String> response) {
                        loadingDialog.dismiss();
                        application.MToast(acPhone.this, "网络状态不佳(" + response.code() + ")，请检查");
                    }
                });
    }

    /**
     * 处理验证码发送结果
     * 更新 UI 状态，启动倒计时
     * @param s 后台返回的 JSON 数据
     */
    private void handleSmsCodeResult(String s) {
        // A parse failure shows a toast. A false msg shows the server's text in an alert without
        // starting the countdown, so the user can ask again at once.
        loadingDialog.dismiss();
        Entity.message msg = null;
        try {
            msg = gson.fromJson(s, Entity.message.class);
        } catch (Exception e) {
            application.MToast(this, "获取验证码出错，请稍后再试");
            return;
        }
        if (!msg.msg) {
            application.alert(this, msg.content, false);
        } else {
            application.MToast(this, msg.content);
            startCountdown();
        }
    }

    /**
     * 验证手机号与验证码并进行绑定
     * 校验输入有效性后向服务器提交绑定请求
     */
    private void verifyAndBind() {
        String phoneNum = phoneInput.getText().toString();
        String smsCode = codeInput.getText().toString();

        if (phoneNum.length() < 11) {
            application.MToast(this, "请输入正确的手机号码");
            return;
        }
        // Codes shorter than 4 characters are rejected before any request is made.
        if (smsCode.length() < 4) {
            application.MToast(this, "请输入正确的验证码");
            return;
        }

        loadingDialog.show(null, true);

        String token = application.token;
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        // The action name in the hash matches the posted id "verfiterSmsCode"; both must change
        // together.
        String ticket = AppUtils.hash("verfiterSmsCode" + phoneNum + smsCode + token + code + sign + userHelper.getUser(this));

        OkGo.post(application.apiUrl + "myuser.php").params("id", "verfiterSmsCode")
                .params("phone", phoneNum)
                .params("sms", smsCode)
                .params("token", token)
                .params("code", code)
                .params("sign", sign)
                .params("ticket", ticket)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        handleVerifyResult(response.body());
                    }

                    @Override
                    public void onError(Response<String> response) {
                        loadingDialog.dismiss();
                        application.MToast(acPhone.this, "网络状态不佳(" + response.code() + ")，请检查");
                    }
                });
    }

    /**
     * 处理手机绑定结果
     * 绑定成功后保存手机号并关闭页面
     * @param s 后台返回的 JSON 数据
     */
    private void handleVerifyResult(String s) {
        loadingDialog.dismiss();
        Entity.message msg = null;
        try {
            msg = gson.fromJson(s, Entity.message.class);
        } catch (Exception e) {
            application.MToast(this, "验证出错，请稍后再试");
            return;
        }
        if (!msg.msg) {
            application.alert(this, msg.content, false);
        } else {
            application.MToast(this, msg.content);
            // The number is read from the input field as it stands when the response arrives, and
            // then the page closes.
            application.phone = phoneInput.getText().toString();
            finish();
        }
    }

    /**
     * 启动验证码倒计时
     * 禁用按钮，更新倒计时显示，倒计时结束后重新启用
     */
    private void startCountdown() {
        // The label is disabled and greyed at once, before the first tick arrives.
        getCodeText.setEnabled(false);
        getCodeText.setText("请稍等" + countdownSeconds + "秒");
        getCodeText.setTextColor(Color.parseColor("#CCCCCC"));

        // Any earlier timer is cancelled so two timers never decrement the same counter.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // Example: countdownSeconds 60 gives a 60000 ms timer with 1 s ticks. Each tick lowers the
        // counter and updates the label, and onFinish re-enables the text, restores the theme
        // colour and resets the counter to 60.
        countDownTimer = new CountDownTimer(countdownSeconds * 1000, 1000) {
            @Override
            public void onTick(long l) {
                countdownSeconds--;
                getCodeText.setEnabled(false);
                getCodeText.setText("请稍等" + countdownSeconds + "秒");
            }

            @Override
            public void onFinish() {
                getCodeText.setEnabled(true);
                getCodeText.setText("获取验证码");
                getCodeText.setTextColor(getResources().getColor(R.color.themeColor));
                countdownSeconds = 60; // 重置倒计时计数
            }
        };
        countDownTimer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops ticks from updating views of a destroyed activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
