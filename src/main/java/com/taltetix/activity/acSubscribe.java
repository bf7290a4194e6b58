/*
 * Shows an order form for one service item named by the "sid" extra: it loads price, minimum
 * quantity and extra input fields from the server, lets the user pick a quantity with a seek bar
 * and plus/minus buttons, and submits the order. Every request builds a timestamp code, a random
 * 32-character sign and a hashed ticket, then posts to apiUrl plus a script path. A 302 reply
 * retries, and a reply with code 1100 retries at a path taken from its rand field. When the
 * balance in application.money is too low, dialogs offer a sponsorship payment through PayDialog,
 * and every success path ends in queryPayStatus, which adds the credited amount.
 */
package com.taltetix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.html.text.callback.UrlInterceptor;
import com.html.text.HtmlTextLoader;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.umeng.analytics.MobclickAgent;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;
import com.taltetix.R;
import com.taltetix.entity.Entity;
import com.taltetix.utils.application;
import com.taltetix.utils.funna;
import com.taltetix.utils.PayDialog;
import com.taltetix.utils.StatusBarHelper;
import com.taltetix.view.ObservableScrollView;
import com.taltetix.view.LoadingDialog;
import com.taltetix.view.ConfirmDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class acSubscribe extends Activity implements View.OnClickListener {

    /**
     * Supplies the value appended last to each ticket hash: getUser for the detail and pay-status
     * requests, getShop for order submission.
     */
    private funna funnaHelper = new funna();
    private Gson jsonParser = new Gson();

    private LoadingDialog loadingDialog;
    /**
     * Kept in a field so onDestroy can unregister the same instance that initFromIntent
     * registered.
     */
    private PayReceiver receiver;  //定义广播接收器
    /**
     * JSON of formParams built in submitPurchase; the 302 and 1100 retries resend this stored
     * string rather than rebuilding the form.
     */
    private String orderParams;
    private PayDialog payHelper;

    private ObservableScrollView rootLayout;
    private LinearLayout tipsLayout, editLayout, errorLayout;

    /**
     * Server values are kept as text; price and minNum go through Integer.parseInt at each use, so
     * they must hold integer text.
     */
    private String title, sid, photoId, photoImages, unit, price, minNum, jar;
    /**
     * Current order count as text, sent as "num": it starts at "1", is set to minNum once details
     * load, and then follows the seek bar progress.
     */
    private String quantity = "1";
    private TextView tipsText, numTextView, moneyTextView, errorText;
    /**
     * One field per server-provided edit entry, in the order of editList; index i maps to form key
     * "k" + (i + 1), both when submitting and when filled from a broadcast.
     */
    private List<EditText> editTexts = new ArrayList<EditText>();
    private List<Entity.CommDeteilEdit> editList;
    /**
     * Insertion order is kept, so the JSON lists kwaiUserId, photoId and photoImages first, then
     * k1 to kn.
     */
    private Map<String, String> formParams = new LinkedHashMap<String, String>();
    private List<String> stringList = new ArrayList<String>();
    private ImageView plusImage, minusImage;
    private Button submitButton;
    private IndicatorSeekBar seekBar;

    private boolean pendingFlag = false;
    /**
     * Set by PayDialogListener.onPaying; onResume clears it and queries the pay status once.
     */
    private boolean refreshOnResume = false; //回到此界面时是否查询支付状态

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);

        //初始化
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarHelper.applyStatusBarPadding(this, true);

        findViewById(R.id.exit_layout).setOnClickListener(this);
        rootLayout = findViewById(R.id.root_layout);
        tipsLayout = findViewById(R.id.tips_layout);
        editLayout = findViewById(R.id.edit_layout);
        errorLayout = findViewById(R.id.error_layout);
        tipsText = findViewById(R.id.tips);
        numTextView = findViewById(R.id.num_textview);
        moneyTextView = findViewById(R.id.money_textview);
        errorText = findViewById(R.id.error_text);
        plusImage = findViewById(R.id.jia);
        minusImage = findViewById(R.id.jian);
        submitButton = findViewById(R.id.button);
        seekBar = findViewById(R.id.seekbar);
        // Both dialogs are created before initFromIntent, which shows loadingDialog at once.
        loadingDialog = new LoadingDialog(this);
        payHelper = new PayDialog(this);

        submitButton.setOnClickListener(this);
        plusImage.setOnClickListener(this);
        minusImage.setOnClickListener(this);

        // Runs last so that all views and listeners exist before the detail reply can fill them;
        // it may finish the activity instead.
        initFromIntent();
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
        if (refreshOnResume) {
            // Cleared before querying, so a later resume does not query again; dismissWait closes
            // the pay dialog's waiting state before the loading dialog appears.
            refreshOnResume = false;
            payHelper.dismissWait();
            queryPayStatus("");
        }
    }

    /**
     * A missing extra becomes "". An empty sid, photoId or photoImages ends the activity before
     * the receiver is registered; an empty title is allowed. Only after this check does it
     * register both broadcast actions, show the loading dialog and start loadDetail.
     */
    public void initFromIntent() {
        Intent intent = getIntent();
        sid = intent.getStringExtra("sid") == null ? "" : intent.getStringExtra("sid");
        title = intent.getStringExtra("title") == null ? "" : intent.getStringExtra("title");
        photoId = intent.getStringExtra("photoId") == null ? "" : intent.getStringExtra("photoId");
        photoImages = intent.getStringExtra("photoImages") == null ? "" : intent.getStringExtra("photoImages");
        if (sid.equals("") || photoId.equals("") || photoImages.equals("")) {
            application.MToast(this, "参数缺失");
            finish();
            return;
        }

        StatusBarHelper.setActivityTitle(this, title);
        HtmlTextLoader.init(this);

        receiver = new PayReceiver(); //实例化广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.taltetix.PARAMETER_RECEIVER"); //定义意图要接收的频道
        filter.addAction("com.taltetix.PAY_CALLBACK"); //定义意图要接收的频道
        registerReceiver(receiver, filter); //注册广播接收器

        // Stays up until loadDetailResult or the request's onError dismisses it.
        loadingDialog.show(null, false);
        loadDetail("");
    }

    public void loadDetail(String rand) {
        String token = application.token;
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        // The ticket hashes "getCommDeteilB", sid, token, code, sign and the user value, in that
        // order.
        String ticket = AppUtils.hash("getCommDeteilB" + sid + token + code + sign + funnaHelper.getUser(this));

        // Callers pass "" for the default, so any path shorter than 5 characters becomes
        // "listapi.php"; for example, "" posts to apiUrl + "listapi.php".
        if (rand.length() < 5) rand = "listapi.php";
        OkGo.<String>post(application.apiUrl + rand).params("id", "getCommDeteilB")
                .params("sid", sid).params("token", token).params("code", code)
                .params("sign", sign).params("ticket", ticket).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // Repeats the request at the default path with a new code, sign and ticket.
                if (response.code() == 302) {
                    loadDetail("");
                } else loadDetailResult(response.body());
            }

            @Override
            public void onError(Response<String> error) {
                // Without details the form cannot be built, so a network failure closes the
                // screen.
                loadingDialog.dismiss();
                application.MToast(acSubscribe.this, "访问失败，" + error.getException());
                finish();
            }
        });
    }

    /**
     * Four outcomes: msg true with status "1" builds the form; msg true with another status shows
     * stop_str in the error layout; msg false with code 1100 retries at the path from rand;
     * anything else shows content and closes the screen on confirm.
     */
    public void loadDetailResult(String result) {
        loadingDialog.dismiss();
        Entity.CommDeteilB pageInfo;
        try {
            pageInfo = jsonParser.fromJson(result, Entity.CommDeteilB.class);
        } catch (Exception e) {
            application.MToast(acSubscribe.this, "读取业务详情失败");
            finish();
            return;
        }

        if (pageInfo.msg) {
            if (pageInfo.status.equals("1")) {
                // The cached balance and top_num are refreshed from this reply before any totals
                // are computed.
                application.money = Integer.parseInt(pageInfo.u_money); //更新余额
                application.top_num = Integer.parseInt(pageInfo.u_top_num);

                // Without a server unit, the title names what is being bought in the quantity
                // text.
                unit = (pageInfo.unit == null) ? title : pageInfo.unit;
                price = pageInfo.price;
                minNum = pageInfo.min_num;
                // The order starts at the minimum, so the first totals show minNum × price.
                quantity = minNum;
                jar = pageInfo.jar;
                editList = pageInfo.edit;
                // Each edit entry becomes an EditText hinted with its name and appended in order;
                // its position gives its form key k1, k2 and so on.
                for (Entity.CommDeteilEdit edit : editList) {
                    EditText editText = new EditText(this);
                    editText.setHint(edit.name);
                    editLayout.addView(editText);
                    editTexts.add(editText);
                }

                HtmlTextLoader.fromHtml(pageInfo.introduction)
                        .interceptor(new UrlInterceptor() { //设置URL拦截器
                            @Override
                            public boolean intercept(String url) {
                                // Only http and https links open in acWeb, with an empty title;
                                // returning false leaves other links to the loader.
                                if (url.startsWith("http://") || url.startsWith("https://")) {
                                    Intent intent = new Intent();
                                    intent.setClass(acSubscribe.this, acWeb.class);
                                    intent.putExtra("url", url);
                                    intent.putExtra("title", "");
                                    acSubscribe.this.startActivity(intent);
                                    return true; //返回true表示已处理URL
                                } else return false;
                            }
                        }).into(tipsText);

                // 如果没有任何说明，则不显示
                if (AppUtils.fromHtml(this, pageInfo.introduction).length() < 1) {
                    tipsLayout.setVisibility(View.GONE);
                }

                rootLayout.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                // Needs price, minNum, quantity and unit as set above, so it must run after them.
                setupSeekBar(); //载入数据后，执行seekBar初始化

            } else {
                errorLayout.setVisibility(View.VISIBLE);
                rootLayout.setVisibility(View.GONE);
                errorText.setText(AppUtils.fromHtml(this, pageInfo.stop_str)); //输出错误
            }
        } else if (pageInfo.code == 1100) {
            Log.i("c", "protect");
            // Drops the first character of rand and uses the rest as the script path; if that is
            // shorter than 5 characters, the default path is used.
            loadDetail(pageInfo.rand.substring(1)); //重新发起请求
        } else {
            showMessage(pageInfo.content, true);
        }
    }

    /**
     * Total cost is quantity × price; for example, quantity "30" and price "5" give 150. With a
     * balance of 120, the shortfall dialog gets 30 and no request is sent.
     */
    public void submitPurchase() {
        if (application.money < Integer.parseInt(multiply(quantity, price))) {
            showShortfallDialog(Integer.parseInt(multiply(quantity, price)) - application.money);
            return;
        }

        loadingDialog.show(null, true);
        formParams.put("kwaiUserId", application.kwaiuser);
        formParams.put("photoId", photoId);
        formParams.put("photoImages", photoImages);
        // Field i is sent as k(i + 1), matching the order in which loadDetailResult added the
        // fields.
        for (int i = 0; i < editTexts.size(); i++) {
            formParams.put("k" + (i + 1), editTexts.get(i).getText().toString());
        }
        orderParams = jsonParser.toJson(formParams);
        submitOrder(orderParams, "");
    }

    public void submitOrder(String params, String rand) {
        String token = application.token;
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        // The ticket covers sid, quantity, the JSON form string and channel, followed by token,
        // code, sign and the shop value.
        String ticket = AppUtils.hash("upKComm" + sid + quantity + params + application.channel + token + code + sign + funnaHelper.getShop(this));

        // Any path shorter than 5 characters falls back to "order/h_commpay.php".
        if (rand.length() < 5) rand = "order/h_commpay.php";
        OkGo.<String>post(application.apiUrl + rand).params("id", "upKComm")
                .params("sid", sid).params("num", quantity).params("str", params).params("channel", application.channel)
                .params("token", token).params("code", code).params("sign", sign).params("ticket", ticket)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (response.code() == 302) {
                            // Resends the stored orderParams, which submitPurchase set before the
                            // first call, so it matches the params that were first sent.
                            submitOrder(orderParams, "");
                        } else submitResult(response.body());
                    }

                    @Override
                    public void onError(Response<String> error) {
                        loadingDialog.dismiss();
                        // The HTTP status from the failed response is shown in parentheses.
                        showMessage("订单提交失败，请稍后再试(" + error.code() + ")", false);
                    }
                });
    }

    /**
     * On success it logs an analytics event and shows content, closing the screen on confirm. Code
     * 1100 retries at the rand path, and 8000 opens the shortfall dialog with the server's cha
     * amount. Other failures show content and leave the screen open.
     */
    public void submitResult(String result) {
        loadingDialog.dismiss();
        Entity.message message;
        try {
            message = jsonParser.fromJson(result, Entity.message.class);
        } catch (Exception e) {
            showMessage("解析订单数据失败。", false);
            return;
        }

        if (message.msg) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("快刷业务ID", sid);
            // Each created order is counted once, with the item's sid.
            map.put("number", "1");
            MobclickAgent.onEvent(this, "task", map); //统计订单创建次数

            showMessage(message.content, true); //自动关闭当前窗口
        } else if (message.code == 1100) {
            Log.i("c", "protect");
            submitOrder(orderParams, message.rand.substring(1));
        } else if (message.code == 8000) {
            showShortfallDialog(Integer.parseInt(message.cha)); //显示能量不足
        } else {
            showMessage(message.content, false); //其他情况均显示内容
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit_layout: //关闭Activity
                finish();
                break;
            case R.id.button: //提交订单
                submitPurchase();
                break;

            case R.id.jia: //数量加
                // The limit is the affordable count, not the bar's maximum. With a balance of 100
                // and price 5 the limit is 20, so a tap at progress 20 opens the buy dialog even
                // though the bar may reach 120.
                if (seekBar.getProgress() >= calcMaxCount(price))
                    showBuyDialog();
                else seekBar.setProgress(seekBar.getProgress() + 1);
                break;

            case R.id.jian: //数量减
                seekBar.setProgress(seekBar.getProgress() - 1);
                break;
        }
    }

    // 自定义方法************************************************************************************
    public void setupSeekBar() {
        moneyTextView.setText(AppUtils.fromHtml(acSubscribe.this, "总消耗<b><font color=#039BE5>" + multiply(quantity, price) + "</b></font>能量"));
        numTextView.setText(AppUtils.fromHtml(acSubscribe.this, "需要<font color=#FB8C00>" + quantity + "</font>个" + unit + "，消耗<font color=#039BE5>" + multiply(quantity, price) + "</font>能量"));

        // 判断是否有足够的能量购买，如果少于100个可购买的业务，则增加100的冗余
        if (calcMaxCount(price) < 100 || calcMaxCount(price) < Integer.parseInt(minNum)) {
            if (calcMaxCount(price) < Integer.parseInt(minNum)) {
                seekBar.setMax(calcMaxCount(price) + Integer.parseInt(minNum) + 100);
            } else seekBar.setMax(calcMaxCount(price) + 100);
        } else
            seekBar.setMax(calcMaxCount(price)); //设置拖动条最大值（最大能购买的业务数量）

        // The lower bound is the server's minimum order count.
        seekBar.setMin(Integer.parseInt(minNum));
        seekBar.setOnSeekChangeListener(new OnSeekChangeListener() { //设置拖动条变化监听
            @Override
            public void onSeeking(SeekParams seekParams) {
                // Progress is stored as text, and both totals are recomputed from it on every
                // change.
                quantity = Integer.toString(seekParams.progress);
                numTextView.setText(AppUtils.fromHtml(acSubscribe.this, "需要<font color=#FB8C00>" + quantity + "</font>个" + unit + "，消耗<font color=#039BE5>" + multiply(quantity, price) + "</font>能量"));
                moneyTextView.setText(AppUtils.fromHtml(acSubscribe.this, "总消耗<b><font color=#039BE5>" + multiply(quantity, price) + "</b></font>能量"));
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
            }
        });
    }

    /**
     * The ticket hashes "getPayStatus", token, code, sign and the user value; the default path is
     * "myuser.php".
     */
    public void queryPayStatus(String rand) {
        String token = application.token;
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        String ticket = AppUtils.hash("getPayStatus" + token + code + sign + funnaHelper.getUser(this));

        if (rand.length() < 5) rand = "myuser.php";
        OkGo.<String>post(application.apiUrl + rand).params("id", "getPayStatus")
                .params("token", token).params("code", code).params("sign", sign).params("ticket", ticket)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (response.code() == 302) {
                            queryPayStatus("");
                        } else onPayStatusResult(response.body());
                    }

                    @Override
                    public void onError(Response<String> response) {
                        loadingDialog.dismiss();
                    }
                });
        // Shown after execute is called; both callback paths dismiss it.
        loadingDialog.show(null, true);
    }

    /**
     * Parse failures are ignored silently. On msg true it shows the credited amount, sets issc,
     * adds num to the cached balance and plays a sound. Code 1100 retries at the rand path, and
     * any other reply does nothing.
     */
    public void onPayStatusResult(String result) {
        loadingDialog.dismiss();
        Entity.payStatus payStatus;
        try {
            payStatus = jsonParser.fromJson(result, Entity.payStatus.class);
        } catch (Exception e) {
            return;
        }

        if (payStatus.msg) {
            application.MToast(acSubscribe.this, AppUtils.fromHtml(acSubscribe.this, "赞助成功，获得 <font color=#039BE5>" + payStatus.num + "能量</font>"));
            application.issc = 1;
            application.money += payStatus.num;
            // The new max is the plain affordable count, without the headroom that setupSeekBar
            // adds.
            seekBar.setMax(calcMaxCount(price)); //赞助成功：重新配置能量控制器

            MediaPlayer mp = MediaPlayer.create(this, R.raw.media_money_success);
            try {
                mp.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The shared completion listener handles the player once playback ends.
            mp.setOnCompletionListener(application.releaseWhenPlayed);
            mp.start();
        } else if (payStatus.code == 1100) {
            Log.i("c", "protect");
            queryPayStatus(payStatus.rand.substring(1)); //重新拉起请求
        }
    }

    /**
     * A one-button notice; with finishAfter true, confirming also closes the activity.
     */
    public void showMessage(String msg, final boolean finishAfter) {
        new ConfirmDialog(this)
                .setTitle("提示")
                .setContent(msg)
                .setConfirmText("确定")
                .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick(int button, AlertDialog dialog) {
                        dialog.dismiss();
                        if (finishAfter) {
                            finish();
                        }
                    }
                }).show();
    }

    public void showBuyDialog() {
        String money, rmb;
        // The target is the energy for 100 units, for example 500 when price is "5"; rmb stays "0"
        // if no package is found.
        money = multiply("100", price);
        rmb = "0";

        // 根据业务需要能量查找对应的赞助数据，有找到则设置赞助数据
        for (int i = 0; i < application.payData.size(); i++) {
            // Takes the first payData entry whose money covers the target. With entries of 300 and
            // 600 and a target of 500, the 600 entry and its rmb are used.
            if (Integer.parseInt(money) <= application.payData.get(i).money) {
                money = application.payData.get(i).money + "";
                rmb = application.payData.get(i).rmb;
                break;
            }
        }

        String buyText;
        // Integer division: a balance below one unit's price gives 0, so the text says nothing can
        // be bought.
        if (application.money / Integer.parseInt(price) < 1) {
            buyText = "能量不足无法购买VIP任务，您可以赞助支持平台，获得" + money + "能量";
        } else {
            // The float count prints as, for example, "20.0", and removing ".0" gives "20".
            String productCount = Float.toString(calcMaxCount(price)).replace(".0", "");
            buyText = "您的" + application.money + "能量最多只能获得" + productCount + "个" + unit + "，您可以赞助支持平台，获得" + money + "能量";
        }

        // A separate local so the anonymous listener below can read the chosen rmb.
        String payRmb = rmb;
        new ConfirmDialog(this)
                .setTitle("需要更多" + unit + "？")
                .setContent(buyText)
                .setGravity(2)
                .setConfirmText("赞助获取能量")
                .setCancelText("取消")
                .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick(int button, AlertDialog dialog) {
                        dialog.dismiss();
                        // Only button value 1 opens the PayDialog, with the package's rmb.
                        if (button == 1) {
                            payHelper.setMoney(payRmb).setListener(new PayDialogListener()).show();
                        }
                    }
                }).show();
    }

    /**
     * Looks for the first payData entry whose money covers the shortfall; for example, a shortfall
     * of 30 with entries of 100 and 300 picks 100. With no match it offers the acPay screen; with
     * a match it opens the PayDialog for that package with an HTML tip.
     */
    public void showShortfallDialog(int money) {
        String payMoney, payRmb;
        payMoney = "0";
        payRmb = "0";

        // 根据业务需要能量查找对应的赞助数据，有找到则设置赞助数据
        for (int i = 0; i < application.payData.size(); i++) {
            if (money <= application.payData.get(i).money) {
                payMoney = application.payData.get(i).money + "";
                payRmb = application.payData.get(i).rmb;
                break;
            }
        }

        // Still "0" only when no package covered the shortfall.
        if (payMoney.equals("0")) {
            new ConfirmDialog(this)
                    .setTitle("余额不足")
                    .setContent("您的剩余能量不够，还差" + money + "能量，是否需要获取更多能量？")
                    .setConfirmText("确定")
                    .setCancelText("取消")
                    .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() { //设置按钮点击事件
                        @Override
                        public void onButtonClick(int button, AlertDialog dialog) {
                            dialog.dismiss(); //关闭当前dialog
                            if (button == 1) {
                                Intent intent = new Intent();
                                intent.setClass(acSubscribe.this, acPay.class);
                                acSubscribe.this.startActivity(intent);
                            }
                        }
                    }).show();
            return;
        }

        String tips = "您的剩余能量不够，还差<font color=#FB8C00>" + money + "</font>能量，您可以赞助支持平台，获得<font color=#039BE5>" + payMoney + "</font>能量，赞助" + payRmb + "元";
        payHelper.setMoney(payRmb).setTopText(AppUtils.fromHtml(this, tips)).setListener(new PayDialogListener()).show();
    }

    // 工具类***************************************************************************************
    public String multiply(String factorA, String factorB) {
        return Integer.toString(Integer.parseInt(factorA) * Integer.parseInt(factorB));
    }

    public float calcMaxCount(String price) {
        // The division is already an integer division, so floor keeps it unchanged. For example,
        // balance 47 and price "5" give 9.
        double count = Math.floor(application.money / Integer.parseInt(price));
        // A balance below one unit's price gives 0, which is raised to 1 so the bar and the plus
        // check still have a usable limit.
        if (count < 1) count = 1; //没有能量购买时，默认为最小值

        return (float) count;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels outstanding requests so that no callback reaches the closed screen.
        OkGo.getInstance().cancelAll(); //异步请求清理

        try {
            // The try covers the case where initFromIntent finished early and the receiver was
            // never registered.
            unregisterReceiver(receiver); //卸载广播接收器
            receiver = null;
        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Avoids leaving the loading dialog up while the screen is stopped.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    // 自定义类***************************************************************************************
    public class PayReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            String action = intent.getAction();
            if (action.equals("com.taltetix.PARAMETER_RECEIVER")) {
                String data = intent.getStringExtra("data");
                if (!TextUtils.isEmpty(data)) {
                    for (int i = 0; i < editTexts.size(); i++) {
                        // For field i, the text that AppUtils.substringBetween takes between
                        // "k(i+1)=" and "&" replaces the field's text only when non-empty. For
                        // example, "k1=abc&k2=&" sets field 1 to "abc" and leaves field 2 as it
                        // was.
                        if (!AppUtils.substringBetween(data, "k" + (i + 1) + "=", "&").equals("")) {
                            editTexts.get(i).setText(AppUtils.substringBetween(data, "k" + (i + 1) + "=", "&"));
                        }
                    }
                }

            } else if (action.equals("com.taltetix.PAY_CALLBACK")) {
                // The data is comma-separated, and only its first part is checked for "success".
                String[] data = intent.getStringExtra("data").split(",");
                if (data[0].equals("success")) {
                    queryPayStatus(""); //向服务器查询支付状态并更新余额
                }
            }
        }
    }

    /**
     * onPaying sets refreshOnResume so that returning to this screen queries the status;
     * onPaySuccess queries at once, and onPayFailed clears the flag.
     */
    private class PayDialogListener implements PayDialog.PayListener {
        @Override
        public void onPayFailed() {
            refreshOnResume = false;
        }

        @Override
        public void onPaySuccess() {
            queryPayStatus("");
        }

        @Override
        public void onPaying() {
            refreshOnResume = true;
        }
    }

}
