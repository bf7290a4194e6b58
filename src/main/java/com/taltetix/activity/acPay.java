/*
 * Loads sponsorship items from the server into a list, opens a PayDialog for a chosen item or for
 * the one-time new-user package, and then asks the server whether the payment has arrived, adding
 * the returned energy to application.money. Both requests are signed with a timestamp, a
 * 32-character random string and a hash of the action name, token, those two values and the
 * current user. Both retry the default path on HTTP 302, and retry a path taken from the response
 * on server code 1100. PayCallback and onResume share needRefresh: onPaying sets it, and the next
 * onResume clears it and queries the payment status.
 */
package com.taltetix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.umeng.analytics.MobclickAgent;
import com.taltetix.R;
import com.taltetix.adapter.PayListAdapter;
import com.taltetix.entity.Entity;
import com.taltetix.utils.PayDialog;
import com.taltetix.utils.StatusBarHelper;
import com.taltetix.utils.application;
import com.taltetix.utils.funna;
import com.taltetix.view.ConfirmDialog;
import com.taltetix.view.LoadingDialog;

import java.io.IOException;
import java.util.HashMap;

/**
 * 赞助 Activity
 * 功能：展示可用的赞助/充值项目列表
 *       支持通过支付宝、微信、QQ 完成充值
 *       新用户可领取一次性赞助大礼包
 *       支付成功后自动刷新能量值
 */
public class acPay extends Activity implements View.OnClickListener {

    // ======================== UI 组件 ========================
    
    // 页面内容的滚动容器
    private android.widget.ScrollView scrollView;

    // 新用户礼包布局
    private android.widget.LinearLayout newLayout;

    // 赞助按钮
    private android.widget.Button newButton;

    // 赞助内容
    private android.widget.TextView newContentText;

    // 能量
    private android.widget.TextView moneyText;

    // 拍币说明
    private android.widget.TextView jpFaqText;

    // 客服说明
    private android.widget.TextView kfFaqText;

    // 支付列表
    private com.taltetix.view.listViewForScr listView;
    // 支付列表的数据
    private PayListAdapter payAdapter;

    // 支付窗口
    private PayDialog payDialog;

    // 加载动画
    private LoadingDialog loadingDialog;

    // 提供当前用户信息的工具
    private funna userHelper = new funna();

    // 用于解析JSON数据
    private Gson gson = new Gson();

    // 是否需要刷新
    private boolean needRefresh = false;

    // 当前选中的金额
    private String selectedAmount = "0";

    // ======================== 生命周期方法 ========================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every view is looked up before setupViews runs, because setupViews attaches listeners
        // and starts loadPayList at once, and its callbacks write into these views.
        super.onCreate(savedInstanceState);
        setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        );
        setContentView(R.layout.activity_pay);
        StatusBarHelper.applyStatusBarPadding(this, true);

        StatusBarHelper.setActivityTitle(this, "赞助获取能量");

        this.scrollView = findViewById(R.id.root);

        this.newLayout = findViewById(R.id.new_layout);

        this.newButton = findViewById(R.id.new_button);

        this.newContentText = findViewById(R.id.new_content);

        this.moneyText = findViewById(R.id.money);

        this.jpFaqText = findViewById(R.id.jp_faq);

        this.kfFaqText = findViewById(R.id.kf_faq);

        this.listView = findViewById(R.id.listview);

        findViewById(R.id.exit_layout).setOnClickListener(this);

        this.loadingDialog = new LoadingDialog(this, 0.0F);

        this.payDialog = new PayDialog(this);

        // Besides wiring listeners, this starts the network load of the pay list, so the loading
        // dialog must already exist.
        this.setupViews();

        // 为沉浸式状态栏调整顶部视图高度
        adjustBarHeight();

        // 首次进入赞助页面显示提示
        if (application.zanzhu_tips != 1) {
            // The notice appears only while application.zanzhu_tips is not 1. Setting it to 1 and
            // saving straight away keeps the notice from showing again while that flag stays 1.
            new ConfirmDialog(this).setTitle("赞助获取能量")
                    .setContent("特别注意：赞助为捐赠行为，他人是否持续关注喜爱您的作品取决于您的作品质量和个人喜好，与本平台无关。本平台仅为互粉互赞平台，我们无法干预其他用户后续的行为。推荐使用快手官方[粉丝头条]服务\n" +
                            "能量只能用于软件内消耗，赞助成功后无法退款，每赞助一次能量可获取等值的VIP经验值")
                    .setConfirmText("确认")
                    .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick(int which, android.app.AlertDialog dialog) {
                                dialog.dismiss();
                        }
                    })
                    .show();
            application.zanzhu_tips = 1;
            application.SavePrivateData(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the MobclickAgent.onResume call in onResume so analytics sessions open and
        // close with the activity.
        MobclickAgent.onPause(this);
    }

    /**
     * 为沉浸式状态栏调整顶部视图高度
     */
    private void adjustBarHeight() {
        // The bar height is changed only when AppUtils.hasTranslucentStatusBar(this) returns true; otherwise the layout's own
        // height stays.
        if (AppUtils.hasTranslucentStatusBar(this)) {
            // The cast requires bar_view to sit in a LinearLayout. Its height becomes the status
            // bar height, so the page content starts below the translucent bar.
            View bar = findViewById(R.id.bar_view);
            android.widget.LinearLayout.LayoutParams lp =
                    (android.widget.LinearLayout.LayoutParams) bar.getLayoutParams();
            lp.height = AppUtils.getStatusBarHeight(this);
            bar.setLayoutParams(lp);
        }
    }

    /**
     * 初始化页面组件，设置点击监听和文本样式
     */
    private void setupViews() {
        newButton.setOnClickListener(this);
        jpFaqText.setOnClickListener(this);
        kfFaqText.setOnClickListener(this);
        // Both FAQ labels are rendered from HTML as blue underlined text so they look like links;
        // their clicks open explanation dialogs in onClick.
        jpFaqText.setText(AppUtils.fromHtml(this, "<u><font color=#039BE5>什么是拍币？</font></u>"));
        kfFaqText.setText(AppUtils.fromHtml(this, "<u><font color=#039BE5>赞助没有到账？</font></u>"));

        // Shows the cached balance before the list arrives; handlePayStatus updates both
        // application.money and this text after a confirmed payment.
        moneyText.setText(Integer.toString(application.money));
        payAdapter = new PayListAdapter(this);
        listView.setAdapter(payAdapter);
        // Each row click stores its amount in selectedAmount, which is later reported in the
        // analytics event. It then opens the pay dialog with the row's rmb text rendered as HTML;
        // a null rmb shows as empty text.
        payAdapter.setOnPayClickListener(new PayListAdapter.OnPayClickListener() {
            @Override
            public void onPayClick(int position, String money, String rmb) {
                selectedAmount = money;
                payDialog.setMoney(money)
                        .setTopText(AppUtils.fromHtml(acPay.this, rmb == null ? "" : rmb))
                        .setListener(new PayCallback())
                        .show();
            }
        });

        // An empty string is shorter than 5 characters, so the default path listapi.php is used.
        loadPayList("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // needRefresh is true only after PayCallback.onPaying. Clearing it first means a later
        // resume without a new payment does not query again.
        if (needRefresh) {
            needRefresh = false;
            payDialog.dismissWait();
            queryPayStatus("");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit_layout:
                finish();
                break;
            case R.id.new_button:
                // The new-user package takes its amount from application.new_regs.rmb and its
                // description from buildBenefitText(true), because the top text is rendered as
                // HTML. setNlb("1") flags the dialog for the package.
                selectedAmount = application.new_regs.rmb;
                payDialog.setMoney(application.new_regs.rmb)
                        .setTopText(AppUtils.fromHtml(this, "新用户赞助礼包内容：<br/>" + buildBenefitText(true)))
                        .setNlb("1")  // 新用户赞助标记
                        .setListener(new PayCallback())
                        .show();
                break;
            case R.id.jp_faq:
                new ConfirmDialog(this).setTitle("拍币的作用")
                        .setContent("拍币通过赞助免费赠送，可以用来参加首页各种福利礼品活动")
                        .setConfirmText("确定")
                        .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick(int which, android.app.AlertDialog dialog) {
                                    dialog.dismiss();
                            }
                        })
                        .show();
                break;
            case R.id.kf_faq:
                new ConfirmDialog(this).setTitle("赞助不到账")
                        .setContent("可能网络不稳定造成的延迟，请等待10分钟左右，如果10分钟后确实没有到账，请带上支付详情截图，然后联系我们的客服处理")
                        .setConfirmText("联系客服")
                        .setCancelText("等10分钟")
                        .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick(int which, android.app.AlertDialog dialog) {
                                // 联系客服
                                if (which == 1) {
                                    contactService();
                                }
                                    dialog.dismiss();
                            }
                        })
                        .show();
                break;
        }
    }

    /**
     * 打开客服联系方式
     */
    public void contactService() {
        // application.kfqq chooses the target. If it contains "[intent]", the marker is removed
        // and the rest is opened as an ACTION_VIEW URI. If it contains "[web]", the marker is
        // removed and the rest is loaded in acWeb under the title "问题反馈". Otherwise the whole
        // string is the URI. replace removes the marker wherever it appears, not only at the
        // start.
        Intent intent;
        String jumpTo;
        if (application.kfqq.contains("[intent]")) {
            jumpTo = application.kfqq.replace("[intent]", "");
        } else if (application.kfqq.contains("[web]")) {
            String webUrl = application.kfqq.replace("[web]", "");
            intent = new Intent();
            intent.setClass(this, acWeb.class);
            intent.putExtra("url", webUrl);
            intent.putExtra("title", "问题反馈");
            startActivity(intent);
            return;
        } else {
            jumpTo = application.kfqq;
        }
        // Any exception here, such as no installed app being able to handle the URI, becomes a
        // toast instead of a crash.
        try {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(jumpTo));
            startActivity(intent);
        } catch (Exception e) {
            application.MToast(this, "启动客服失败，检查你是否安装了微信/手机QQ");
        }
    }

    /**
     * 从服务器获取可用的赞助项目列表（支付金额、计算方式等）
     * @param rand 接口地址，长度不足 5 时使用默认接口
     */
    public void loadPayList(String rand) {
        loadingDialog.show(null, false);

        String token = application.token;
        // code is the current timestamp and sign is a fresh 32-character random string. The ticket
        // hashes "getPayList", token, code, sign and the user, in that order, and the same four
        // values are posted alongside it.
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        String ticket = AppUtils.hash("getPayList" + token + code + sign + userHelper.getUser(this));

        // Example: "" gives listapi.php. Any value of 5 or more characters is appended to apiUrl
        // as the path.
        String path = rand.length() < 5 ? "listapi.php" : rand;

        OkGo.post(application.apiUrl + path).params("id", "getPayList")
                .params("token", token)
                .params("code", code)
                .params("sign", sign)
                .params("ticket", ticket).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // A 302 response is not parsed; the list is requested again from the default path.
                if (response.code() == 302) {
                    loadPayList("");
                    return;
                }
                handlePayList(response.body());
            }

            @Override
            public void onError(Response<String> response) {
                // Without the list the page cannot work, so a network error shows the HTTP code
                // and closes the activity.
                loadingDialog.dismiss();
                application.MToast(acPay.this, "获取赞助项目失败，请退出重试(" + response.code() + ")");
                finish();
            }
        });
    }

    /**
     * 处理获取赞助列表的返回结果
     * @param s JSON 数据
     */
    public void handlePayList(String s) {
        // Each failure branch below shows a dialog whose button finishes the activity, so the page
        // never stays open with an empty list.
        loadingDialog.dismiss();
        Entity.pay_list pay;
        try {
            pay = gson.fromJson(s, Entity.pay_list.class);
        } catch (Exception e) {
            ConfirmDialog notice = new ConfirmDialog(this);
            notice.setTitle("提示")
                    .setContent("解析赞助项目失败，请退出重试")
                    .setConfirmText("确定")
                    .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick(int which, AlertDialog dialog) {
                            finish();
                                dialog.dismiss();
                        }
                    })
                    .show();
            return;
        }
        // When msg is false and code is 1100, the request is repeated with rand minus its first
        // character as the path. Example: a 6-character rand leaves 5 characters and is used as
        // the path, while a rand of 5 or fewer leaves under 5 and falls back to listapi.php. Any
        // other code shows the server's content and closes the page.
        if (!pay.msg) {
            if (pay.code == 1100) {
                android.util.Log.i("c", "protect");
                // The loading dialog was dismissed above, and loadPayList shows it again for the
                // retry.
                loadPayList(pay.rand.substring(1));
            } else {
                ConfirmDialog notice = new ConfirmDialog(this);
                notice.setTitle("提示")
                        .setContent(pay.content)
                        .setConfirmText("确定")
                        .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick(int which, AlertDialog dialog) {
                                finish();
                                    dialog.dismiss();
                            }
                        })
                        .show();
            }
            return;
        }
        if (pay.data == null) {
            ConfirmDialog notice = new ConfirmDialog(this);
            notice.setTitle("提示")
                    .setContent("没有可购买的能量，请反馈问题处理")
                    .setConfirmText("确定")
                    .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick(int which, AlertDialog dialog) {
                            finish();
                                dialog.dismiss();
                        }
                    })
                    .show();
            return;
        }
        // The item list and the three pay strings are kept on the shared application fields for
        // other code to read.
        application.payData = pay.data;
        application.alipay_str = pay.alipay_str;
        application.wxpay_str = pay.wxpay_str;
        application.qqpay_str = pay.qqpay_str;

        // Rows are added in the order the server returned them.
        for (int i = 0; i < pay.data.size(); i++) {
            payAdapter.addItem(
                    pay.data.get(i).money,
                    pay.data.get(i).rmb,
                    pay.data.get(i).extra_money,
                    pay.data.get(i).jp_num,
                    pay.data.get(i).top_num
            );
        }
        // The page content becomes visible only after a list has been parsed successfully.
        scrollView.setVisibility(View.VISIBLE);
        newContentText.setText(buildBenefitText(false));
        newButton.setText("¥ " + application.new_regs.rmb);

        // issc is set to 1 by handlePayStatus after any confirmed payment, so the new-user package
        // is offered only until the first one.
        if (application.issc == 1) {
            newLayout.setVisibility(View.GONE);
            newButton.setEnabled(false);
        }
    }

    /**
     * 查询赞助/充值到账状态
     * 从支付页面返回或支付窗口回调时调用，检查支付是否成功
     * @param rand 接口地址，长度不足 5 时使用默认接口
     */
    public void queryPayStatus(String rand) {
        // Signed the same way as loadPayList, but with the action "getPayStatus" and the default
        // path myuser.php.
        String token = application.token;
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        String ticket = AppUtils.hash("getPayStatus" + token + code + sign + userHelper.getUser(this));

        String path = rand.length() < 5 ? "myuser.php" : rand;

        OkGo.post(application.apiUrl + path).params("id", "getPayStatus")
                .params("token", token)
                .params("code", code)
                .params("sign", sign)
                .params("ticket", ticket)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if(response.code() == 302){
                            queryPayStatus("");
                            return;
                        }
                        handlePayStatus(response.body());
                    }

                    @Override
                    public void onError(Response<String> response) {
                        loadingDialog.dismiss();
                    }
                });
        // execute only enqueues the request, so the dialog is shown before any callback can
        // dismiss it.
        loadingDialog.show(null, true);
    }

    /**
     * 处理支付状态查询结果，成功则增加能量到本地
     * @param s JSON 数据
     */
    public void handlePayStatus(String s) {
        // A body that cannot be parsed is ignored without a message.
        loadingDialog.dismiss();
        Entity.payStatus payStatus;
        try {
            payStatus = gson.fromJson(s, Entity.payStatus.class);
        } catch (Exception e) {
            return;
        }

        // Both branches mark the user with issc = 1 and hide the package; only the toast text
        // differs. The energy is then added locally. Example: a balance of 100 and num 800 display
        // as 900.
        if (payStatus.msg) {
            if (payStatus.nlb) {
                application.MToast(this, AppUtils.fromHtml(this, "赞助成功，获得新用户赞助大礼包"));
                application.issc = 1;
                newLayout.setVisibility(View.GONE);
                newButton.setEnabled(false);
            } else {
                application.MToast(this, AppUtils.fromHtml(this, "赞助成功，获得 <font color=#039BE5>" + payStatus.num + "能量</font>"));
                application.issc = 1;
                newLayout.setVisibility(View.GONE);
                newButton.setEnabled(false);
            }

            application.money = application.money + payStatus.num;
            moneyText.setText(Integer.toString(application.money));

            // Plays the success sound; application.releaseWhenPlayed is attached as the completion
            // listener.
            MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.media_money_success);
            try {
                mediaPlayer.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mediaPlayer.setOnCompletionListener(application.releaseWhenPlayed);
            mediaPlayer.start();

            // Reports the "pay" event with the amount last chosen, from either a list row or the
            // new-user button.
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("支付金额", selectedAmount);
            MobclickAgent.onEvent(this, "pay", map);
        } else if (payStatus.code == 1100) {
            Log.i("c", "protect");
            queryPayStatus(payStatus.rand.substring(1));
        }
    }

    /**
     * 根据新用户赞助数据构建赞助内容文本
     * @param needColor 标记是否需要HTML颜色标签
     * @return 赞助内容文本（如"800能量、2张置顶卡、5个拍币"）
     */
    public String buildBenefitText(boolean needColor) {
        // Each of money, top_num and jp_num is skipped when it equals "0", and the remaining parts
        // are joined with "、". Example: money "800", top_num "2", jp_num "5" gives
        // "800能量、2张置顶卡、5个拍币". With jp_num "0", the text ends in "、", which is trimmed below to
        // "800能量、2张置顶卡". The three fields must be non-null because equals is called on them.
        String content = "";
        if (needColor) {
            content += "<font color=#f44336>";
            content += application.new_regs.money.equals("0") ? "" : application.new_regs.money + "能量、";
            content += application.new_regs.top_num.equals("0") ? "" : application.new_regs.top_num + "张置顶卡、";
            content += application.new_regs.jp_num.equals("0") ? "" : application.new_regs.jp_num + "个拍币</font>";
        } else {
            content += application.new_regs.money.equals("0") ? "" : application.new_regs.money + "能量、";
            content += application.new_regs.top_num.equals("0") ? "" : application.new_regs.top_num + "张置顶卡、";
            content += application.new_regs.jp_num.equals("0") ? "" : application.new_regs.jp_num + "个拍币";
        }
        // 去掉末尾多余的分隔符
        if (content.endsWith("、")) {
            return content.substring(0, content.length() - 1);
        }
        return content;
    }

    /**
     * 支付对话框的回调接口
     * 处理支付取消、查询到账状态和跳转支付事件
     */
    private class PayCallback implements PayDialog.PayListener {

        /**
         * onPaying arms needRefresh so the next onResume queries the payment status; onPayFailed
         * disarms it; onPaySuccess queries right away.
         */
        @Override
        public void onPayFailed() {
            needRefresh = false;
        }

        @Override
        public void onPaySuccess() {
            queryPayStatus("");
        }

        @Override
        public void onPaying() {
            needRefresh = true;
        }
    }

    @Override
    protected void onStop() {
        // A loading dialog left showing is closed whenever the activity stops.
        super.onStop();
        if(loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }

}
