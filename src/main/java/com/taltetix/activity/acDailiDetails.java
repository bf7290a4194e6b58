/*
 * Shows the user's agent-earnings screen: a header of registration and reward figures above a
 * paged list of reward records, with actions for withdrawing, sharing a referral link and
 * activating a second-level reward tier. Each server call to myuser.php or listapi.php sends an
 * action id, the session token, a timestamp, a random 32-character sign and a hash of those values
 * plus the user as a ticket. The callbacks hand the response body to a matching handler that
 * parses it with Gson into an Entity type and updates the header, the adapter or the share link.
 * The fields offset, refreshPending and loaded connect the first load, later reloads on resume or
 * after activation, and load-more paging, so that a reload replaces the list and a new page
 * appends to it. The share link is built once in initViews and may later be replaced by a
 * shortened form that every share action reads.
 */
package com.taltetix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.taltetix.R;
import com.taltetix.adapter.ProxyDetailsAdapter;
import com.taltetix.entity.Entity;
import com.taltetix.utils.application;
import com.taltetix.utils.funna;
import com.taltetix.utils.ProxyMoneyDialog;
import com.taltetix.utils.ProxyShareDialog;
import com.taltetix.utils.StatusBarHelper;
import com.taltetix.view.ConfirmDialog;
import com.taltetix.view.LoadingDialog;
import com.taltetix.view.footerListView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Serves as its own click listener for every tappable view, including header items, and as the
 * list's load-more and scroll listener.
 */
public class acDailiDetails extends Activity implements View.OnClickListener, com.taltetix.view.LoadMoreListener {

    /**
     * One spinner shared by the initial load, activation and WeChat sharing; it is dismissed by
     * the response handlers, onResume, onStop and the QQ share callbacks.
     */
    private LoadingDialog loadingDialog;
    private footerListView listView;
    private ProxyDetailsAdapter adapter;
    private LinearLayout statusLayout;
    private TextView tixianView;
    private LinearLayout exitLayout;
    private DailiHeaderViews header;
    /**
     * These four strings cache both the monthly and the all-time figures, so tapping a header item
     * can switch between them without a new request.
     */
    private String totalRegs;
    private String totalMoney;
    private String monthRegs;
    private String monthMoney;
    private View topView;
    private funna userSession = new funna();
    private Gson jsonParser = new Gson();
    /**
     * Paging position sent to the server as "end": 0 for the first page, then 30, 60 and so on
     * with each load-more.
     */
    private int offset = 0;

    /**
     * Indexed by the position picked in the withdraw dialog; the token is appended when this
     * activity object is constructed.
     */
    private String[] withdrawUrls = {
            "html/proxy/money.html?token=" + application.token,
            "html/proxy/rmb.html?token=" + application.token
    };
    /**
     * When true, the next successful details response clears the adapter before adding rows, so a
     * reload replaces the list instead of appending to it.
     */
    private boolean refreshPending = false;
    /**
     * Stays false until the first details response is handled, so the onResume that follows
     * onCreate does not start a second load alongside the one started by initViews.
     */
    private boolean loaded = false;
    /**
     * Percentage string taken from the server; the click handlers pass it to Integer.parseInt to
     * show the ratio text and to decide whether activation is offered.
     */
    private String prop = "";
    private String secondaryProp = "";
    /**
     * Starts as the jump-page URL built in initViews and is replaced by the shortened URL when
     * that request succeeds; every share action reads it.
     */
    private String shareUrl = "";
    private String secondaryRegs = "";
    /**
     * Set when the user closes the announcement banner, so later reloads on this screen do not
     * show it again.
     */
    private boolean adClosed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daili_details);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarHelper.applyStatusBarPadding(this, true);
        StatusBarHelper.setActivityTitle(this, "代理赚钱");
        findViewById(R.id.exit_layout).setOnClickListener(this);

        loadingDialog = new LoadingDialog(this, 0.0F);
        listView = findViewById(R.id.listview);
        statusLayout = findViewById(R.id.status_root);
        exitLayout = findViewById(R.id.exit_layout);
        tixianView = findViewById(R.id.tixian);

        initViews();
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
        // Returning to the screen after the first load reloads page one with replacement, so
        // figures changed elsewhere are shown.
        if (!loaded) return;
        offset = 0;
        refreshPending = true;
        loadDailiContent();
        // The reload runs without a visible spinner, since the dialog is dismissed right after the
        // request starts.
        if (loadingDialog != null) loadingDialog.dismiss();
    }

    /* ========== 初始化 ========== */

    private void initViews() {
        loadingDialog.show(null, true);

        exitLayout.setOnClickListener(this);
        tixianView.setOnClickListener(this);

        header = new DailiHeaderViews();
        topView = getLayoutInflater().inflate(R.layout.layout_daili_details_topview, null);
        header.dayRegsText = topView.findViewById(R.id.day_regs);
        header.dayMoneyText = topView.findViewById(R.id.day_money);
        header.monthRegsText = topView.findViewById(R.id.moon_regs);
        header.monthMoneyText = topView.findViewById(R.id.moon_money);
        header.regsLabel = topView.findViewById(R.id.item3_text);
        header.moneyLabel = topView.findViewById(R.id.item4_text);

        header.regsItem = topView.findViewById(R.id.item3);
        header.moneyItem = topView.findViewById(R.id.item4);
        header.propItem = topView.findViewById(R.id.item6);
        header.regsBItem = topView.findViewById(R.id.item7);
        header.propBItem = topView.findViewById(R.id.item8);

        header.moneyText = topView.findViewById(R.id.money);
        header.propText = topView.findViewById(R.id.prop);
        header.propBText = topView.findViewById(R.id.prop_b);
        header.regsBText = topView.findViewById(R.id.regs_b);
        header.withdrawButton = topView.findViewById(R.id.t_btn);
        header.shareButton = topView.findViewById(R.id.y_btn);
        header.countButton = topView.findViewById(R.id.count);
        header.announcementText = topView.findViewById(R.id.daili_gg);
        header.announcementLayout = topView.findViewById(R.id.daili_gg_layout);
        header.closeImage = topView.findViewById(R.id.close);

        // Lets links inside the HTML announcement text respond to taps.
        header.announcementText.setMovementMethod(LinkMovementMethod.getInstance());
        header.withdrawButton.setOnClickListener(this);
        header.shareButton.setOnClickListener(this);
        header.countButton.setOnClickListener(this);
        header.regsItem.setOnClickListener(this);
        header.moneyItem.setOnClickListener(this);
        header.propItem.setOnClickListener(this);
        header.regsBItem.setOnClickListener(this);
        header.propBItem.setOnClickListener(this);
        header.closeImage.setOnClickListener(this);

        adapter = new ProxyDetailsAdapter(this);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The header has to be added before setAdapter, because older ListView versions reject
        // addHeaderView once an adapter is set.
        listView.addHeaderView(topView);
        listView.setLoadingView(R.layout.layout_list_footer);
        listView.setAdapter(adapter);
        listView.setListener(this);

        loadingDialog.show(null, true);
        // Picks one share_data entry for the link; share_data must not be empty because get(index)
        // is called with this value.
        int index = AppUtils.randomInt(0, application.share_data.size() - 1);
        try {
            // The target URL with its "?i=" user parameter is URL-encoded as a whole, so that
            // "?i=" stays part of the u value instead of becoming a separate parameter of the jump
            // page.
            shareUrl = application.apiUrl + "html/jump_v2.php?u=" +
                    URLEncoder.encode(application.share_data.get(index).url + "?i=" + application.userid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If UTF-8 encoding is unavailable, the same URL is built without encoding.
            shareUrl = application.apiUrl + "html/jump_v2.php?u=" +
                    application.share_data.get(index).url + "?i=" + application.userid;
        }
        // Both requests run at the same time; a share made before the short-URL response arrives
        // uses the long jump URL.
        loadDailiContent();
        requestShortUrl();
    }

    /**
     * Called after every successful details load, so the popup and the banner reflect the
     * announcement state the application currently holds.
     */
    private void showAnnouncement() {
        // The popup appears only when the stored announcement id differs from the server's id;
        // storing and saving the server id afterwards shows each announcement once.
        if (application.daili_gg_id != application.ser_daili_gg_id) {
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setTitle("代理公告")
                    .setGravity(1)
                    .setSpannedContent(AppUtils.fromHtml(this, application.daili_gg_text))
                    .setConfirmText("我已了解")
                    .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick(int which, AlertDialog dialog) {
                            dialog.dismiss();
                        }
                    })
                    .show();

            application.daili_gg_id = application.ser_daili_gg_id;
            application.SavePrivateData(this);
        }

        // The banner shows whenever the text is longer than one character and the user has not
        // closed it on this screen, separately from the popup.
        if (application.daili_gg_text.length() > 1 && !adClosed) {
            header.announcementLayout.setVisibility(View.VISIBLE);
            header.announcementText.setText(AppUtils.fromHtml(this, application.daili_gg_text));
        }
    }

    private void requestShortUrl() {
        String token = application.token;
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        // The ticket hashes the action name, the URL being shortened, token, timestamp, random
        // sign and user, in that order, so any change to the sent values changes the ticket.
        String ticket = AppUtils.hash("getShortUrl" + shareUrl + token + code + sign + userSession.getUser(this));

        PostRequest<String> request = OkGo.<String>post(application.apiUrl + "myuser.php");
        request.params("id", "getShortUrl");
        request.params("url", shareUrl);
        request.params("token", token);
        request.params("code", code);
        request.params("sign", sign);
        request.params("ticket", ticket);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                handleShortUrlResponse(response.body());
            }

            @Override
            public void onError(Response<String> response) {
            }
        });
    }

    /**
     * Parse failures, a null result and msg being false all return quietly, leaving shareUrl
     * unchanged; only a successful message replaces it with content.
     */
    private void handleShortUrlResponse(String body) {
        Entity.message message;
        try {
            message = jsonParser.fromJson(body, Entity.message.class);
        } catch (Exception e) {
            return;
        }
        if (message == null) return;
        if (!message.msg) return;
        shareUrl = message.content;
    }

    private void loadDailiContent() {
        String token = application.token;
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        // The offset is part of the hashed ticket, so each page request carries its own ticket.
        String ticket = AppUtils.hash("getDailiContent" + offset + token + code + sign + userSession.getUser(this));

        PostRequest<String> request = OkGo.<String>post(application.apiUrl + "listapi.php");
        request.params("id", "getDailiContent");
        request.params("end", offset);
        request.params("token", token);
        request.params("code", code);
        request.params("sign", sign);
        request.params("ticket", ticket);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // The list footer is reset before parsing, so it stops loading even when the body
                // turns out to be an error.
                listView.loadComplete();
                showDailiDetails(response.body());
            }

            @Override
            public void onError(Response<String> response) {
                loadingDialog.dismiss();
                // A network failure shows the exception and closes the screen once the user
                // confirms.
                showAlert("载入数据失败，请检查网络连接(" + response.getException() + ")", true);
            }
        });
    }

    private void showDailiDetails(String body) {
        loadingDialog.dismiss();
        // Set before parsing, so even a failed response enables reloads in onResume.
        loaded = true;
        Entity.proxyDetails details;
        try {
            details = jsonParser.fromJson(body, Entity.proxyDetails.class);
        } catch (Exception e) {
            showAlert("获取服务器数据失败，请稍后再试\n" + body, true);
            return;
        }
        if (details == null) {
            showAlert("获取服务器数据失败-2，请稍后再试\n" + body, true);
            return;
        }
        // A response with msg false shows its content text and closes the screen on confirmation.
        if (!details.msg) {
            showAlert(details.content, true);
            return;
        }

        // Money values are shown with exactly two decimals, for example "12.5" becomes "12.50" and
        // "3" becomes "3.00".
        DecimalFormat fmt = new DecimalFormat("0.00");
        monthRegs = details.month_regs;
        totalRegs = details.all_regs;
        secondaryProp = details.daili_prop_2;
        secondaryRegs = details.spread2_b_num;
        monthMoney = fmt.format(Float.parseFloat(details.month_money));
        totalMoney = fmt.format(Float.parseFloat(details.all_money));

        header.dayRegsText.setText(details.day_regs);
        header.dayMoneyText.setText(fmt.format(Float.parseFloat(details.day_money)));
        // A reload keeps whichever view the user chose: if the label currently reads the total
        // label, the all-time count is shown, otherwise the monthly one.
        header.monthRegsText.setText(header.regsLabel.getText().equals("总推广") ? totalRegs : monthRegs);
        header.monthMoneyText.setText(header.moneyLabel.getText().equals("总奖励") ? totalMoney : monthMoney);
        header.moneyText.setText(fmt.format(Float.parseFloat(details.daili_money)));
        header.propText.setText(details.daili_prop);
        header.regsBText.setText(secondaryRegs);
        header.propBText.setText(secondaryProp);
        prop = details.daili_prop;
        application.daili_rmb_images = details.rmb_images;
        statusLayout.setVisibility(View.VISIBLE);

        // Only reloads clear the adapter; load-more responses arrive with refreshPending false and
        // append their rows under the existing ones.
        if (refreshPending) {
            adapter.clear();
        }
        for (int i = 0; i < details.data.size(); i++) {
            // Positive amounts get the add icon; zero and negative amounts get the less icon, so a
            // 0.0 record shows as a deduction.
            if (details.data.get(i).money > 0.0F) {
                adapter.addItem(R.drawable.ic_daili_listview_add, details.data.get(i).title,
                        Float.toString(details.data.get(i).money), details.data.get(i).content, 1, details.data.get(i).time);
            } else {
                adapter.addItem(R.drawable.ic_daili_listview_less, details.data.get(i).title,
                        Float.toString(details.data.get(i).money), details.data.get(i).content, 1, details.data.get(i).time);
            }
        }
        adapter.notifyDataSetChanged();
        // Reset after the rows are added, so the next load-more appends again.
        refreshPending = false;
        showAnnouncement();
    }

    /**
     * Requests the second-level reward tier; the caller shows the spinner before calling, and
     * handleActivationResponse dismisses it.
     */
    private void activateSecondary() {
        String token = application.token;
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        // No offset or URL is part of this ticket, only the action name, token, timestamp, sign
        // and user.
        String ticket = AppUtils.hash("activationSecondary" + token + code + sign + userSession.getUser(this));

        PostRequest<String> request = OkGo.<String>post(application.apiUrl + "listapi.php");
        request.params("id", "activationSecondary");
        request.params("token", token);
        request.params("code", code);
        request.params("sign", sign);
        request.params("ticket", ticket);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                handleActivationResponse(response.body());
            }

            @Override
            public void onError(Response<String> response) {
                loadingDialog.dismiss();
                showAlert("激活失败，请检查网络连接(" + response.getException() + ")", true);
            }
        });
    }

    /**
     * Unlike the details handler, every alert here keeps the screen open.
     */
    private void handleActivationResponse(String body) {
        loadingDialog.dismiss();
        loaded = true;
        Entity.message message;
        try {
            message = jsonParser.fromJson(body, Entity.message.class);
        } catch (Exception e) {
            showAlert("获取服务器数据失败，请稍后再试\n" + body, false);
            return;
        }
        if (message == null) {
            showAlert("获取服务器数据失败-2，请稍后再试\n" + body, false);
            return;
        }
        if (!message.msg) {
            showAlert(message.content, false);
            return;
        }
        // The server's content text is shown for success as well as for refusal.
        showAlert(message.content, false);
        // A successful activation changes the ratios shown in the header, so the list and header
        // are reloaded from the first page with replacement.
        offset = 0;
        refreshPending = true;
        loadDailiContent();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id for the header buttons and items, the back layout, the
        // withdraw link and the banner's close image.
        switch (v.getId()) {
            case R.id.exit_layout:
                finish();
                break;
            case R.id.count:
                showStatsMenu();
                break;
            case R.id.item3:
                // Each tap flips the label between monthly and total and shows the cached figure
                // that matches, with no request.
                if (header.regsLabel.getText().equals("总推广")) {
                    header.regsLabel.setText("本月推广");
                    header.monthRegsText.setText(monthRegs);
                } else {
                    header.regsLabel.setText("总推广");
                    header.monthRegsText.setText(totalRegs);
                }
                break;
            case R.id.item4:
                if (header.moneyLabel.getText().equals("总奖励")) {
                    header.moneyLabel.setText("本月奖励");
                    header.monthMoneyText.setText(monthMoney);
                } else {
                    header.moneyLabel.setText("总奖励");
                    header.monthMoneyText.setText(totalMoney);
                }
                break;
            case R.id.item6:
                // The reward per 10 yuan is 10 * prop / 100.0; for prop "50" the integer product
                // is 500, and dividing by 100.0 gives 5.0.
                showAlert("你当前奖励比率为" + prop + "%，下级每充值10元你将获得" + 10 * Integer.parseInt(prop) / 100.0 + "元奖励。欢迎实力代理、大客户联系客服洽谈合作", false);
                break;
            case R.id.item7:
                showAlert("你下级推广过来的下级，即成为你的二级用户。二级用户赞助充值时，你将获得一定比例的奖励", false);
                break;
            case R.id.item8:
                // The dialog appears only when the first-level ratio is above 40 and the
                // second-level ratio is 0, for example prop "50" with secondaryProp "0"; otherwise
                // the tap does nothing.
                if (Integer.parseInt(prop) > 40 && Integer.parseInt(secondaryProp) == 0) {
                    ConfirmDialog dialog = new ConfirmDialog(this);
                    dialog.setTitle("激活二级奖励");
                    dialog.setContent("激活后你可以获得5%的二级分成奖励。你的一级分成将会降低到40%，是否激活？");
                    dialog.setCancelText("取消");
                    dialog.setConfirmText("确认激活");
                    dialog.setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick(int which, AlertDialog dialog) {
                            // Only the button reported as 1 starts activation; the other button
                            // only closes the dialog.
                            if (which == 1) {
                                loadingDialog.show(null, true);
                                activateSecondary();
                            }
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                break;
            case R.id.t_btn:
                new ProxyMoneyDialog(this)
                        .setDialogTitle("提现兑换")
                        .setSelectListener(new ProxyMoneyDialog.ProxyMoneyListener() {
                            @Override
                            public void onItemSelected(int which, ProxyMoneyDialog dialog) {
                                dialog.dismiss();
                                Intent intent = new Intent();
                                intent.setClass(acDailiDetails.this, acWeb.class);
                                // The selected position picks one of the two withdraw pages, which
                                // open in the web activity with an empty title.
                                intent.putExtra("url", application.apiUrl + withdrawUrls[which]);
                                intent.putExtra("title", "");
                                startActivity(intent);
                            }
                        })
                        .show();
                break;
            case R.id.tixian:
                Intent intent = new Intent();
                intent.setClass(this, acRmbImages.class);
                startActivity(intent);
                break;
            case R.id.y_btn:
                new ProxyShareDialog(this)
                        .setSelectListener(new ProxyShareDialog.ProxyShareListener() {
                            @Override
                            public void onItemSelected(int which, ProxyShareDialog dialog) {
                                dialog.dismiss();
                                // Positions 0 to 4 map to WeChat chat, WeChat timeline, QQ, Qzone
                                // and copying the link.
                                switch (which) {
                                    case 0:
                                        shareWeChatSession();
                                        break;
                                    case 1:
                                        shareWeChatTimeline();
                                        break;
                                    case 2:
                                        shareQQ();
                                        break;
                                    case 3:
                                        shareQzone();
                                        break;
                                    case 4:
                                        copyShareLink();
                                        break;
                                }
                            }
                        })
                        .show();
                break;
            case R.id.close:
                // Hides the banner and records the choice so showAnnouncement does not bring it
                // back on reload.
                header.announcementLayout.setVisibility(View.GONE);
                adClosed = true;
                break;
        }
    }

    /**
     * A plain two-item list that opens either the earnings statistics or the subordinate lookup
     * screen.
     */
    private void showStatsMenu() {
        String[] items = {"收益统计", "下级查询"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Intent intent = new Intent();
                        intent.setClass(acDailiDetails.this, acDailiCount.class);
                        startActivity(intent);
                        break;
                    case 1:
                        intent = new Intent();
                        intent.setClass(acDailiDetails.this, acDailiUnder.class);
                        startActivity(intent);
                        break;
                }
            }
        });
        builder.show();
    }

    @Override
    public void onLoadMore() {
        // Moves to the next page of 30 and loads it; refreshPending stays false, so the rows are
        // appended.
        offset += 30;
        loadDailiContent();
    }

    @Override
    public void onScroll() {
        // Once the header has scrolled 450 pixels or more past the top, the status area gets its
        // background; otherwise it is cleared to none.
        if (Math.abs(topView.getTop()) >= 450) {
            statusLayout.setBackgroundResource(R.drawable.bg_status);
        } else {
            statusLayout.setBackgroundResource(0);
        }
    }

    /**
     * With finishAfter true, confirming the dialog also closes the activity; the load paths use
     * that for fatal errors and the info and activation paths do not.
     */
    private void showAlert(String msg, boolean finishAfter) {
        new ConfirmDialog(this)
                .setTitle("提示")
                .setContent(msg)
                .setConfirmText("确定")
                .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, AlertDialog dialog) {
                        dialog.dismiss();
                        if (finishAfter) {
                            finish();
                        }
                    }
                })
                .show();
    }

    /**
     * QQ 与 QQ 空间分享回调
     */
    IUiListener shareListener = new IUiListener() {
        // Every outcome of a QQ or Qzone share, whether cancel, error or complete, only dismisses
        // the spinner.
        @Override
        public void onCancel() {
            loadingDialog.dismiss();
        }

        @Override
        public void onError(UiError error) {
            loadingDialog.dismiss();
        }

        @Override
        public void onComplete(Object response) {
            loadingDialog.dismiss();
        }
    };

    /**
     * Each share picks its own random share_data entry for title and description, which may differ
     * from the entry used to build shareUrl.
     */
    public void shareWeChatSession() {
        int index = AppUtils.randomInt(0, application.share_data.size() - 1);
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = shareUrl;
        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = application.share_data.get(index).title;
        msg.description = application.share_data.get(index).description;
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_share_spread);
        // The thumbnail is a 120x120 PNG of a bundled drawable; toPngBytes recycles the scaled
        // copy after encoding it.
        msg.thumbData = toPngBytes(Bitmap.createScaledBitmap(thumb, 120, 120, true), true);
        // The decoded full-size drawable is no longer needed once the scaled copy exists.
        thumb.recycle();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "wechat_share";
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        application.wxapi.sendReq(req);
        // The spinner is shown after handing the request to WeChat and is dismissed by onStop or
        // onResume around the switch to and from that app.
        loadingDialog.show(null, true);
    }

    /**
     * Identical to the chat share except that the scene is the WeChat timeline.
     */
    public void shareWeChatTimeline() {
        int index = AppUtils.randomInt(0, application.share_data.size() - 1);
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = shareUrl;
        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = application.share_data.get(index).title;
        msg.description = application.share_data.get(index).description;
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_share_spread);
        msg.thumbData = toPngBytes(Bitmap.createScaledBitmap(thumb, 120, 120, true), true);
        thumb.recycle();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "wechat_share";
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        application.wxapi.sendReq(req);
        loadingDialog.show(null, true);
    }

    public void shareQQ() {
        int index = AppUtils.randomInt(0, application.share_data.size() - 1);
        Bundle params = new Bundle();
        params.putInt("req_type", QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString("title", application.share_data.get(index).title);
        params.putString("summary", application.share_data.get(index).description);
        params.putString("targetUrl", shareUrl);
        params.putString("imageUrl", application.share_data.get(index).images);
        params.putString("appName", "示例应用");
        // The flag hides the Qzone option in the QQ share window.
        params.putInt("cflag", QQShare.SHARE_TO_QQ_FLAG_QZONE_ITEM_HIDE);
        application.mTencent.shareToQQ(this, params, shareListener);
    }

    /**
     * Qzone takes its image as a list of URLs, here holding the chosen entry's single image.
     */
    public void shareQzone() {
        int index = AppUtils.randomInt(0, application.share_data.size() - 1);
        Bundle params = new Bundle();
        params.putInt("req_type", QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
        params.putString("title", application.share_data.get(index).title);
        params.putString("summary", application.share_data.get(index).description);
        params.putString("targetUrl", shareUrl);
        ArrayList<String> imageList = new ArrayList<>();
        imageList.add(application.share_data.get(index).images);
        params.putStringArrayList("imageUrl", imageList);
        application.mTencent.shareToQzone(this, params, shareListener);
    }

    /**
     * The clipboard text joins the entry's title, description and the current shareUrl, so a copy
     * made before shortening finishes holds the long URL.
     */
    public void copyShareLink() {
        int index = AppUtils.randomInt(0, application.share_data.size() - 1);
        AppUtils.copyToClipboard(this, application.share_data.get(index).title + "，"
                + application.share_data.get(index).description + "："
                + shareUrl);
        application.MToast(this, "复制专属推广链接成功");
    }

    /**
     * Encodes the bitmap as PNG into memory; the quality argument has no effect on lossless PNG.
     */
    private byte[] toPngBytes(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        // The bitmap is recycled only when the caller asks, since it cannot be used after this.
        if (recycle) bitmap.recycle();
        byte[] bytes = baos.toByteArray();
        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen, for example to another app when sharing, closes any spinner still
        // showing.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Holds the views of the inflated list header so showDailiDetails and onClick can reach them
     * without repeated lookups.
     */
    private class DailiHeaderViews {
        TextView dayRegsText;
        TextView dayMoneyText;
        TextView monthRegsText;
        TextView monthMoneyText;
        TextView moneyText;
        TextView propText;
        TextView regsLabel;
        TextView moneyLabel;
        TextView regsBText;
        TextView propBText;
        TextView announcementText;
        Button withdrawButton;
        Button shareButton;
        Button countButton;
        LinearLayout regsItem;
        LinearLayout moneyItem;
        LinearLayout propItem;
        LinearLayout regsBItem;
        LinearLayout propBItem;
        LinearLayout announcementLayout;
        ImageView closeImage;
    }
}
