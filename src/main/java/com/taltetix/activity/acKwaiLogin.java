package com.taltetix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.Response;
import com.taltetix.R;
import com.taltetix.entity.Entity;
import com.taltetix.utils.DeviceInfo;
import com.taltetix.utils.StatusBarHelper;
import com.taltetix.utils.application;
import com.taltetix.utils.funna;
import com.taltetix.view.ConfirmDialog;
import com.taltetix.view.HistoryDialog;
import com.taltetix.view.LoadingDialog;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Verifies a Kwai account and logs in, or, with the extra "small" set to 1, adds it as a secondary
 * account. The user id is found through a chain of fallbacks: fetchCookies, requestKwaiUserInfo,
 * requestKwaiNumber, requestKwaiPage and, if needed, the 8007 security check. Small mode then runs
 * requestSmallStatus. requestSameCity returns a work to double-tap, and onResume sends the login
 * or add request when the user comes back from Kwai.
 */
public class acKwaiLogin extends Activity implements View.OnClickListener {

    private LoadingDialog loadingDialog;
    private Button loginButton;
    private Button verifyButton;
    private EditText accountInput;
    private TextView faqLink;
    private TextView openAppLink;
    private TextView tipText;
    private TextView contentText;
    private LinearLayout step1Layout;
    private LinearLayout step2Layout;
    private LinearLayout faqLayout;
    private String kwaiUser;
    private String accountName;
    private String sameCityUserId;
    private String photoId;
    private funna userHelper = new funna();
    private Gson jsonParser = new Gson();
    private boolean launchedKwai = false;
    private HttpHeaders apiHeaders = new HttpHeaders();
    private HttpHeaders webHeaders = new HttpHeaders();
    private int verifyType = 1;
    private int smallMode = 0;
    private String deviceId = "";
    private String deviceModel = "";
    private String systemInfo = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kwai_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarHelper.setActivityTitle(this, "验证快手账号");
        StatusBarHelper.applyStatusBarPadding(this, true);
        findViewById(R.id.exit_layout).setOnClickListener(this);
        loginButton = findViewById(R.id.button);
        verifyButton = findViewById(R.id.button2);
        accountInput = findViewById(R.id.editText);
        faqLink = findViewById(R.id.sb_faq);
        openAppLink = findViewById(R.id.kaiapp);
        tipText = findViewById(R.id.bu2_textview);
        contentText = findViewById(R.id.pl_content);
        step1Layout = findViewById(R.id.bu1);
        step2Layout = findViewById(R.id.bu2);
        faqLayout = findViewById(R.id.faq_layout);
        loadingDialog = new LoadingDialog(this);

        initView();
        // Both start empty, so a login sent before any same-city reply uses "" for p1, p2 and in
        // the ticket.
        sameCityUserId = "";
        photoId = "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 8007: result of the security check page opened in handleKwaiPage
        if (requestCode == 8007 && resultCode == RESULT_OK) {
            if (data != null && data.getStringExtra("userId") != null) {
                kwaiUser = data.getStringExtra("userId");
                if(smallMode == 1) {
                    requestSmallStatus(kwaiUser);
                    return;
                }
                requestSameCity("");
            }
        }
    }

    public void initView() {
        Intent intent = getIntent();
        loginButton.setOnClickListener(this);
        verifyButton.setOnClickListener(this);
        faqLink.setOnClickListener(this);
        openAppLink.setOnClickListener(this);
        faqLayout.setOnClickListener(this);

        if (intent != null) {
            smallMode = intent.getIntExtra("small", 0);
            // In small mode the history link is hidden and its listener removed, so only a typed
            // account can be added.
            if (smallMode == 1) {
                openAppLink.setVisibility(View.GONE);
                openAppLink.setOnClickListener(null);
                StatusBarHelper.setActivityTitle(this, "绑定其他快手号");
                accountInput.setHint("请输入当前在快手登陆的小号");
            }
        }

        faqLink.setText(AppUtils.fromHtml(this, "<u><font color=#039BE5><b>不知道快手号的点这里看教程</b></font></u>"));
        openAppLink.setText(AppUtils.fromHtml(this, "<u><font color=#039BE5>历史账号快捷登录</font></u>"));

        apiHeaders.put("Accept", "application/json, text/plain, */*");
        apiHeaders.put("Accept-Language", "zh-CN,zh;q=0.9");
        apiHeaders.put("Cache-Control", "no-cache");
        apiHeaders.put("Connection", "keep-alive");
        apiHeaders.put("Content-Type", "application/json;charset=utf-8");
        apiHeaders.put("Host", "www.kuaishoupay.com");
        apiHeaders.put("Origin", "https://www.kuaishoupay.com");
        apiHeaders.put("Referer", "https://www.kuaishoupay.com/h5/pay");
        apiHeaders.put("User-Agent", "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 4 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36");

        webHeaders.put("Accept", "*/*");
        webHeaders.put("Accept-Language", "zh-CN,zh;q=0.8");
        webHeaders.put("Connection", "keep-alive");
        webHeaders.put("Cookie","aliyungf_tc=YOUR_ALIYUNGF_TC; sid=YOUR_SID; did=YOUR_DID; didv=3; Hm_lvt_YOUR_SITE_ID=1552735267,1552805352; Hm_lpvt_YOUR_SITE_ID=1552805568");
        webHeaders.put("User-Agent", "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 4 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36");
        deviceModel = DeviceInfo.getDeviceBrand() +"(" + DeviceInfo.getDeviceModel()+")";
        systemInfo = DeviceInfo.getOsVersion();
        deviceId = AppUtils.getDeviceId(this);
    }

    /**
     * type is 1 after the double-tap and 0 for a history account. apiPath is an endpoint path
     * returned by the server, or "" for myuser.php.
     */
    public void requestLogin(final int type, String apiPath) {
        final String user = kwaiUser;
        final String uuid = AppUtils.getUuid(this);
        final String code = Long.toString(AppUtils.getTimestamp());
        final String sign = AppUtils.randomString(false, 32);
        // The ticket hashes the same code and sign values that are sent as parameters, so each is
        // generated once into a local. The order of this concatenation is part of the ticket and
        // has to stay in step with the values sent below.
        String ticket =  AppUtils.hash("login" + systemInfo + deviceModel + deviceId + user + accountName + type + uuid + sameCityUserId + photoId
                + application.shareId + application.spreadId + application.channel + code + sign+userHelper.getUser(this));
        loadingDialog.show("正在登录..", false);
        // a short value means the default endpoint, otherwise it is the path given by the server
        if(apiPath.length()<5)apiPath = "myuser.php";
        OkGo.<String>post(application.apiUrl + apiPath)
                .params("id", "login")
                .params("kwai_user", user)
                .params("abc_user", accountName)
                .params("sys", systemInfo)
                .params("mod", deviceModel)
                .params("did", deviceId)
                .params("shareid", application.shareId)
                .params("spreadid", application.spreadId)
                .params("verfiterType", type)
                .params("uuid", uuid)
                .params("p1", sameCityUserId)
                .params("p2", photoId)
                .params("channel", application.channel)
                .params("code", code)
                .params("sign", sign)
                .params("ticket", ticket)
                .execute( new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // A 302 reply repeats the login against the default endpoint, because ""
                        // is shorter than five characters. Each 302 sends one more request.
                        if(response.code()==302)requestLogin(type,"");
                        else handleLoginResult(response.body());
                    }

                    @Override
                    public void onError(Response<String> response) {
                        loadingDialog.dismiss();
                        showDialog("网络不太好，请检查网络连接(" + response.code() + ")", false, 2);
                    }
                });
    }

    public void handleLoginResult(String data) {
        loadingDialog.dismiss();
        Entity.login info;

        try {
            info = jsonParser.fromJson(data, Entity.login.class);
        } catch (Exception e) {
            Toast.makeText(this, "解析登录数据失败", Toast.LENGTH_SHORT).show();
            return;
        }

        // A successful reply without userid is treated as unreadable, because userid is needed
        // below for jumpUrl.
        if (info.msg && info.userid == null) {
            Toast.makeText(this, "解析登录数据失败-2", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!info.msg){
            // 1100: protected account, retry against the endpoint the server returned
            if(info.code == 1100){
                Log.i("c","protect");
                // The retry drops the first character of the returned rand and uses the rest as
                // the path, so "xlogin2.php" becomes "login2.php". If fewer than five characters
                // remain, requestLogin falls back to myuser.php. The retry sends verifyType, not
                // the type of the call that was refused.
                requestLogin(verifyType, info.rand.substring(1));
                return;
            }
            showDialog(info.content, false,1);
            return;
        }
        application.kwaiuser = kwaiUser;
        application.userid = info.userid;
        application.money = info.money;
        application.phone = info.phone;
        application.userPort = info.userPort;
        application.username = info.username;
        String lastToken = application.token;
        application.token = info.token;
        application.top_num = info.top_num;
        application.svip_exp = info.svip_exp;
        application.issc = info.issc;
        application.daili = info.daili;
        application.spread2_status = info.spread2_status;
        application.spread_num = info.spread_num;
        application.spread_money = info.spread_money;
        // The list is cleared before addAll so that secondary accounts from a previous login do
        // not remain.
        application.small.clear();
        application.small.addAll(info.small);
        application.small_uid = 0;

        boolean kwaiUserExists = false;

        if (application.lishi_kwaiuser == null) {
            application.lishi_kwaiuser = new ArrayList<Entity.lishiKwaiData>();
        }

        // History is keyed by kwaiuser. An account that is already listed keeps its stored name
        // and avatar.
        for (Entity.lishiKwaiData userKwai : application.lishi_kwaiuser) {
            if (userKwai.kwaiuser.equals(application.kwaiuser)) {
                kwaiUserExists = true;
                break;
            }
        }

        if (!kwaiUserExists) {
            Entity.lishiKwaiData newKwaiData = new Entity.lishiKwaiData();
            newKwaiData.kwaiuser = kwaiUser;
            newKwaiData.user_images = application.userPort;
            newKwaiData.username = application.username;
            application.lishi_kwaiuser.add(newKwaiData);
        }

        // kfqq holds the last login's token once filled in: put the template back, then fill it
        if (lastToken != null && lastToken.length() > 0) application.kfqq = application.kfqq.replace(lastToken, "{token}");
        application.kfqq = application.kfqq.replace("{token}", application.token);
        application.jumpUrl = application.app_str.jump_url.replace("{userid}", application.userid);
        // Data is saved and the login flag is set before LOGIN_SWITCH is sent and the screen
        // closes.
        application.SavePrivateData(this);
        application.login = true;
        application.MToast(this, "登录成功，" + application.username);
        sendBroadcast(new Intent("com.taltetix.LOGIN_SWITCH"));
        finish();
    }

    public void requestAddSmall() {
        final String user = kwaiUser;
        final String token = application.token;
        final String uuid = AppUtils.getUuid(this);
        final String code = Long.toString(AppUtils.getTimestamp());
        final String sign = AppUtils.randomString(false, 32);
        final String ticket =  AppUtils.hash("small" + user + token + uuid + sameCityUserId + photoId
                + application.channel + code + sign + userHelper.getUser(this));
        loadingDialog.show("正在添加..", false);
        OkGo.<String>post(application.apiUrl + "myuser.php")
                .params("id", "small")
                .params("kwai_user", user)
                .params("token", token)
                .params("uuid", uuid)
                .params("p1", sameCityUserId)
                .params("p2", photoId)
                .params("channel", application.channel)
                .params("code", code)
                .params("sign", sign)
                .params("ticket", ticket)
                .execute( new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        handleAddSmallResult(response.body());
                    }

                    @Override
                    public void onError(Response<String> response) {
                        loadingDialog.dismiss();
                        showDialog("网络不太好，请检查网络连接(" + response.code() + ")", false, 2);
                    }
                });
    }

    public void handleAddSmallResult(String data) {
        loadingDialog.dismiss();
        Entity.addSmall info;

        try {
            info = jsonParser.fromJson(data, Entity.addSmall.class);
        } catch (Exception e) {
            Toast.makeText(this, "网络不太好，请检查网络连接[TRY]", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!info.msg) {
            showDialog(info.content, false,1);
            return;
        }

        application.MToast(this, info.content);
        // RESULT_OK tells the caller that the secondary account was added.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Checks whether this account can be added as a secondary account under the current token
     * before a work is requested. It opens no loading dialog of its own.
     */
    public void requestSmallStatus(final String user) {
        final String token = application.token;
        final String uuid = AppUtils.getUuid(this);
        final String code = Long.toString(AppUtils.getTimestamp());
        final String sign = AppUtils.randomString(false, 32);
        final String ticket =  AppUtils.hash("small_status" + user +token + uuid + code + sign+userHelper.getUser(this));

        OkGo.<String>post(application.apiUrl + "myuser.php")
                .params("id", "small_status")
                .params("kwai_user", user)
                .params("uuid", uuid)
                .params("token", token)
                .params("code", code)
                .params("sign", sign)
                .params("ticket", ticket)
                .execute( new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        handleSmallStatus(user, response.body());
                    }

                    @Override
                    public void onError(Response<String> response) {
                        loadingDialog.dismiss();
                        showDialog("网络不太好，请检查网络连接(" + response.code() + ")", false, 2);
                    }
                });
    }

    public void handleSmallStatus(String user, String data) {
        Entity.message messageResp = null;
        try {
            messageResp = jsonParser.fromJson(data, Entity.message.class);
        } catch (Exception e) {
            loadingDialog.dismiss();
            Toast.makeText(this, "网络不太好，请检查网络连接[TRY]", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only a successful status check goes on to requestSameCity. Every failure closes the
        // loading dialog here.
        if(!messageResp.msg){
            loadingDialog.dismiss();
            showDialog(messageResp.content,false, 1);
            return;
        }

        requestSameCity("");
    }

    public void requestSameCity(String apiPath) {
        final String token = application.token;
        final String code = Long.toString(AppUtils.getTimestamp());
        final String sign = AppUtils.randomString(false, 32);
        final String ticket =  AppUtils.hash("sameCity" + token + code + sign+userHelper.getUser(this));
        loadingDialog.show(null, false);
        if(apiPath.length()<5)apiPath = "myuser.php";
        OkGo.<String>post(application.apiUrl + apiPath)
                .params("id", "sameCity")
                .params("token", token)
                .params("code", code)
                .params("sign", sign)
                .params("ticket", ticket)
                .execute( new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        handleSameCityResult(response.body());
                    }

                    @Override
                    public void onError(Response<String> response) {
                        loadingDialog.dismiss();
                        showDialog("网络不太好，请检查网络连接(" + response.code() + ")", false, 2);
                    }
                });
    }

    public void handleSameCityResult(String data) {
        Log.e("data",data);
        loadingDialog.dismiss();
        Entity.sameCityEntity sameCity = null;
        try {
            sameCity = jsonParser.fromJson(data, Entity.sameCityEntity.class);
        } catch (Exception e) {
            Toast.makeText(this, "解析sameCity数据失败", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!sameCity.msg) {
            Toast.makeText(this, sameCity.content, Toast.LENGTH_SHORT).show();
            showDialog(sameCity.content, false,2);
            return;
        }

        // These values are sent as p1 and p2 with the later login or add request, and they are
        // also part of its ticket.
        sameCityUserId = sameCity.user_id;
        photoId = sameCity.photo_id;

        tipText.setText("请使用快手账号" + accountName + "，轻触下方按钮，在弹出的作品点亮一次双击");
        step1Layout.setVisibility(View.GONE);
        step2Layout.setVisibility(View.VISIBLE);

        // The keyboard is hidden because the step 1 input is no longer shown.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit_layout:
                finish();
                break;
            case R.id.kaiapp:
                if (application.lishi_kwaiuser == null || application.lishi_kwaiuser.size() < 1) {
                    showDialog("您没有历史账号记录", false, 2);
                } else {
                    HistoryDialog historyDialog = new HistoryDialog(this);
                    historyDialog.setOnAccountSelectedListener(
                    new HistoryDialog.OnAccountSelectedListener() {
                            @Override
                            public void onAccountSelected(String kwaiuser, HistoryDialog dialog) {
                                dialog.dismiss();
                                kwaiUser = kwaiuser;
                                accountName = "";
                                // History logins use type 0 and an empty accountName.
                                // sameCityUserId and photoId keep their current values, which are
                                // "" unless a lookup already ran.
                                verifyType = 0;
                                requestLogin(verifyType, "");
                            }
                        }
                    );
                    historyDialog.show();
                }
                break;
            case R.id.button:
                // The two-character minimum is checked on the raw text, before spaces are removed.
                if (accountInput.getText().toString().length() < 2) {
                    showDialog("请输入正确的快手账号", false, 2);
                    return;
                }
                // This dialog stays open across the lookup chain and is closed by whichever step
                // ends it.
                loadingDialog.show(null, true);
                accountName = accountInput.getText().toString().replace(" ","");
                fetchCookies(accountInput.getText().toString().replace(" ", ""));
                break;
            case R.id.button2:
                new ConfirmDialog(this)
                        .setTitle("提示")
                        .setContent("请在下一步弹出的作品中点亮双击，即可返回软件。如之前已双击过，请取消双击再重新双击一次")
                        .setConfirmText("下一步")
                        .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick(int buttonType, AlertDialog dialog) {
                                dialog.dismiss();
                                try {
                                    // photoId is set in handleSameCityResult, the only place that
                                    // makes step 2 with this button visible.
                                    Uri uri = Uri.parse("kwai://work/" + photoId);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                    launchedKwai = true;
                                } catch (Exception e) {
                                    showDialog("无法打开快手APP，你是否已安装？", false, 2);
                                }
                            }
                        })
                        .show();
                break;
            case R.id.faq_layout:
                showDialog("双击是用于判断您是否为该账号的主人，您只需双击作品一次，返回软件即可验证成功", false, 2);
                break;
            case R.id.sb_faq:
                Intent intent = new Intent();
                intent.setClass(this, acWeb.class);
                intent.putExtra("url", application.apiUrl + "html/help.php?id=gifshow");
                intent.putExtra("title", "查看快手号教程");
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // back from the Kwai app after the double-tap step
        if (launchedKwai) {
            // Coming back from the double-tap always verifies with type 1, even if an earlier
            // history login set it to 0.
            verifyType = 1;
            if(smallMode == 1) {
                requestAddSmall();
            } else {
                requestLogin(verifyType, "");
            }
            launchedKwai = false;
        }
    }

    public void requestKwaiUserInfo(final String kwaiId) {
        OkGo.<String>post("https://www.kuaishoupay.com/h5/api/userInfo")
                .headers(apiHeaders)
                .upJson("{\"id\":" + JSONObject.quote(kwaiId) + "}")
                .execute( new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        handleKwaiUserInfo(kwaiId, response.body());
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // A network failure here is not shown to the user; the chain simply
                        // continues with requestKwaiNumber.
                        requestKwaiNumber(kwaiId);
                    }
                });
    }

    public void handleKwaiUserInfo(String kwaiId, String data) {
        Entity.kwaiInfo userInfo = null;
        try {
            userInfo = jsonParser.fromJson(data, Entity.kwaiInfo.class);
        } catch (Exception e) {
            requestKwaiNumber(kwaiId);
            return;
        }

        if (userInfo == null) {
            requestKwaiNumber(kwaiId);
            return;
        }

        // 1121 ends the lookup with a not-found message. 11, 999, 2, a parse failure and a missing
        // or empty userId all move on to the kwai_number lookup on the app's own server.
        if (userInfo.result == 1121) {
            loadingDialog.dismiss();
            showDialog("未查找到该快手号信息，请检查快手号或快手ID是否正确？如不清楚请看教程", false, 2);
        } else if (userInfo.result == 11) {
            requestKwaiNumber(kwaiId);
        } else if (userInfo.result == 999) {
            requestKwaiNumber(kwaiId);
        } else if (userInfo.result == 2) {
            requestKwaiNumber(kwaiId);
        } else if (userInfo.userId == null) {
            requestKwaiNumber(kwaiId);
        } else if (userInfo.userId.isEmpty()) {
            requestKwaiNumber(kwaiId);
        } else {
            kwaiUser = userInfo.userId;
            if(smallMode == 1) {
                requestSmallStatus(kwaiUser);
                return;
            }
            requestSameCity("");
        }
    }

    public void requestKwaiPage(final String kwaiId) {
        OkGo.<String>get("https://www.gifshow.com/fw/user/" + kwaiId)
                .headers(webHeaders)
                .execute( new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        handleKwaiPage(response.body(), kwaiId);
                    }

                    @Override
                    public void onError(Response<String> response) {
                        loadingDialog.dismiss();
                        Toast.makeText(acKwaiLogin.this, "网络不太好，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void handleKwaiPage(String data, String kwaiId) {
        loadingDialog.dismiss();
        // A page with the "安全验证" marker cannot be parsed. The user completes the check in
        // acKwaiCheckWeb, and onActivityResult with code 8007 takes the userId it returns.
        if (data.contains("安全验证")) {
            Intent intent = new Intent();
            intent.setClass(this, acKwaiCheckWeb.class);
            intent.putExtra("url", "https://www.gifshow.com/fw/user/" + kwaiId);
            intent.putExtra("title", "安全验证");
            startActivityForResult(intent, 8007);
        } else {
            Pattern pattern = Pattern.compile("data-role=\"open-app\" data-scheme-url=\"kwai://profile/(.*?)\" data-position=\"top-user\"");
            Matcher matcher = pattern.matcher(data);
            if (matcher.find()) {
                kwaiUser = matcher.group(1);
                if(smallMode == 1) {
                    requestSmallStatus(kwaiUser);
                    return;
                }
                requestSameCity("");
            } else {
                showDialog("查询不到快手信息，请稍后再试。如果实在无法查询，请联系客服处理", false, 2);
            }
        }
    }

    /**
     * When finishAfter is true, the activity closes once the dialog is confirmed.
     */
    public void showDialog(String content, boolean finishAfter,int gravity) {
        new ConfirmDialog(this)
                .setTitle("提示")
                .setContent(content)
                .setGravity(gravity)
                .setConfirmText("确定")
                .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick(int buttonType, AlertDialog dialog) {
                        dialog.dismiss();
                        if(finishAfter)finish();
                    }
                })
                .show();
    }

    public void fetchCookies(final String kwaiId) {
        HttpHeaders headers = new HttpHeaders();
        headers.put("Accept", "text/html,*/*");
        headers.put("Connection", "keep-alive");
        headers.put("Host", "www.kuaishoupay.com");
        headers.put("Pragma", "no-cache");
        headers.put("Referer", "https://m.kuaishou.com/");
        headers.put("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A5376e Safari/8536.25");

        OkGo.<String>get("https://www.kuaishoupay.com/h5/pay")
                .headers(headers)
                .execute( new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        List<String> cookieList = response.headers().values("Set-Cookie");
                        String cookies = "";

                        // keep only the name=value part of each cookie
                        for (String cookie : cookieList) {
                            // Keeps each cookie up to its first ';', then a ';'. For example,
                            // "sid=ab; path=/" and "did=9" give "sid=ab;did=9;".
                            cookies += cookie.split(";")[0] + ";";
                        }

                        Log.e("cookie", "received " + cookieList.size());
                        // The old Cookie header is removed first, so the lookup sends only this
                        // response's cookies and none left from an earlier tap.
                        apiHeaders.remove("Cookie");
                        apiHeaders.put("Cookie", cookies);
                        requestKwaiUserInfo(kwaiId);
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // On failure the old Cookie header is still removed. The lookup then goes
                        // ahead without cookies instead of stopping.
                        apiHeaders.remove("Cookie");
                        requestKwaiUserInfo(kwaiId);
                    }
                });
    }

    public void requestKwaiNumber(final String kwaiId) {
        final String code = Long.toString(AppUtils.getTimestamp());
        final String sign = AppUtils.randomString(false, 32);
        final String ticket =  AppUtils.hash("kwai_number" + kwaiId + code + sign+userHelper.getUser(this));

        OkGo.<String>post(application.apiUrl + "myuser.php")
                .params("id", "kwai_number")
                .params("kwai_user", kwaiId)
                .params("code", code)
                .params("sign", sign)
                .params("ticket", ticket)
                .execute( new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        handleKwaiNumber(kwaiId, response.body());
                    }

                    @Override
                    public void onError(Response<String> response) {
                        requestKwaiPage(kwaiId);
                    }
                });
    }

    public void handleKwaiNumber(String kwaiId, String data) {
        Entity.message messageResp = null;
        try {
            messageResp = jsonParser.fromJson(data, Entity.message.class);
        } catch (Exception e) {
            requestKwaiPage(kwaiId);
            return;
        }

        if (messageResp == null) {
            requestKwaiPage(kwaiId);
            return;
        }

        // On success, content holds the Kwai user id. 1121 stops with a not-found message. 11,
        // 999, 2, 403 and a parse failure fall through to reading the profile page. Any other code
        // is shown together with its number.
        if (messageResp.msg) {
            kwaiUser = messageResp.content;
            if(smallMode == 1) {
                requestSmallStatus(kwaiUser);
                return;
            }
            requestSameCity("");
        } else {
            if (messageResp.code == 1121) {
                loadingDialog.dismiss();
                showDialog("未查找到该快手号信息，请检查快手号或快手ID是否正确？如不清楚请看教程", false, 2);
            } else if (messageResp.code == 11) {
                requestKwaiPage(kwaiId);
            } else if (messageResp.code == 999) {
                requestKwaiPage(kwaiId);
            } else if (messageResp.code == 2) {
                requestKwaiPage(kwaiId);
            } else if (messageResp.code == 403) {
                requestKwaiPage(kwaiId);
            } else {
                loadingDialog.dismiss();
                showDialog((messageResp.content + " [" + messageResp.code + "]"),false, 2);
            }
        }
    }
}
