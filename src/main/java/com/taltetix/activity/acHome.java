/*
 * The home screen: it hosts three bottom-tab fragments and runs the start-up server calls.
 * onCreate wires up the nav bar, shows the task tab, then either logs in automatically or shows
 * the announcement, and starts three background loads whose parse methods store their results in
 * static fields of application. Every request carries a timestamp, a random 32-character sign and
 * a hashed ticket. On HTTP 302 it is retried on the default path, and on a body with msg false and
 * code 1100 it is retried on a path taken from rand. Login results update taskFragment, and a
 * receiver registered in onCreate and unregistered in onDestroy handles two broadcast actions.
 */
package com.taltetix.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.umeng.analytics.MobclickAgent;
import com.taltetix.R;
import com.taltetix.fragment.DoingFragment;
import com.taltetix.fragment.TaskFragment;
import com.taltetix.fragment.UserFragment;
import com.taltetix.entity.Entity;
import com.taltetix.utils.application;
import com.taltetix.utils.funna;
import com.taltetix.utils.DeviceInfo;
import com.taltetix.utils.BindPhoneDialog;
import com.taltetix.view.ServiceTextDialog;
import com.taltetix.view.LoadingDialog;

public class acHome extends FragmentActivity implements View.OnClickListener {


    /**
     * Each tab has a container, an icon and a label. setTabSelected addresses them by position: 0
     * task, 1 auction, 2 doing, 3 user.
     */
    private RelativeLayout taskNav; // 任务
    private RelativeLayout auctionNav; // 竞拍
    private RelativeLayout doingNav; // 进行中
    private RelativeLayout userNav; // 个人中心
    private ImageView taskImage;
    private ImageView auctionImage;
    private ImageView doingImage;
    private ImageView userImage;
    private TextView taskText;
    private TextView auctionText;
    private TextView doingText;
    private TextView userText;


    private LoadingDialog loadingDialog;
    /**
     * The fragment fields are filled lazily by switchTab and added to fragment_root once, then
     * only hidden or shown. A null field means that tab has never been opened.
     */
    private FragmentManager fragmentManager;
    private UserFragment userFragment;
    private TaskFragment taskFragment;
    private DoingFragment doingFragment;
    /**
     * Kept so onDestroy can unregister the same instance.
     */
    private LoginReceiver receiver;


    private Gson gson = new Gson();
    /**
     * getUser(this) from this helper is appended last to every ticket hash input below.
     */
    private funna userHelper = new funna();
    /**
     * The three device fields stay empty until onCreate fills them, and only login reads them.
     */
    private String deviceId = "";
    private String deviceModel = "";
    private String systemVersion = "";


    /**
     * Time of the last back press that showed the exit hint. It starts at 0, so the first press
     * always shows the hint.
     */
    private long lastBackTime;
    /**
     * One shared animation instance, started on the icon of whichever tab becomes selected.
     */
    private Animation zoomAnim;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on to taskFragment explicitly, and only once that tab has been
        // created.
        if (taskFragment != null) {
            taskFragment.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        // These lookups must come after setContentView, or they return null.
        taskNav = findViewById(R.id.navi_task);
        doingNav = findViewById(R.id.navi_doing);
        auctionNav = findViewById(R.id.navi_auction);
        userNav = findViewById(R.id.navi_user);

        taskImage = findViewById(R.id.navigation_image_task);
        doingImage = findViewById(R.id.navigation_image_doing);
        auctionImage = findViewById(R.id.navigation_image_auction);
        userImage = findViewById(R.id.navigation_image_user);

        taskText = findViewById(R.id.navigation_text_task);
        doingText = findViewById(R.id.navigation_text_doing);
        auctionText = findViewById(R.id.navigation_text_auction);
        userText = findViewById(R.id.navigation_text_user);

        taskNav.setOnClickListener(this);
        doingNav.setOnClickListener(this);
        auctionNav.setOnClickListener(this);
        userNav.setOnClickListener(this);

        fragmentManager = getSupportFragmentManager();
        // Created before login runs, because login calls show on it.
        loadingDialog = new LoadingDialog(this, 0.1f);

        zoomAnim = AnimationUtils.loadAnimation(this, R.anim.zoom_anim);


        // Gives a string such as "X1(Acme)" for model X1 and brand Acme.
        deviceModel = DeviceInfo.getDeviceModel() + "(" + DeviceInfo.getDeviceBrand() + ")";
        systemVersion = DeviceInfo.getOsVersion();
        deviceId = AppUtils.getDeviceId(this);


        // Registered before any login starts, so a broadcast sent during start-up already reaches
        // this screen.
        registerLoginReceiver();
        //设置沉浸式状态栏高度
        adjustStatusBarHeight();

        // The task tab is created before login, so taskFragment is non-null when parseLogin calls
        // refreshLogin. The field is set at once even though the transaction commits later.
        switchTab(0);


        // Auto-login runs only when kwaiuser holds more than two characters. Otherwise the
        // announcement is shown now; on the login path, parseLogin decides whether to show it.
        if (application.kwaiuser != null && application.kwaiuser.length() > 2) {
            login(0, "");//自动登录
        } else {
            showAnnouncement();//显示公告
        }


        // These loads are independent and not awaited, so their results reach application whenever
        // each callback fires, in any order.
        loadSvipPrivileges("");//加载私有等级数据
        loadPayList(""); //加载充值列表
        loadLiveDot(""); //加载直播红点

        // The doing tab is hidden when doingData is null or empty. Nothing in this screen makes it
        // visible again.
        if (application.doingData == null) {
            doingNav.setVisibility(View.GONE);
        } else {
            if (application.doingData.size() < 1) {
                doingNav.setVisibility(View.GONE);
            }
        }

    }


    //设置沉浸式状态栏高度
    private void adjustStatusBarHeight() {

        // The spacer is resized only when the status bar is translucent; otherwise the layout's
        // own height stays. The cast requires bar_view to sit inside a LinearLayout.
        if (AppUtils.hasTranslucentStatusBar(this)) {
            //沉浸式状态栏
            View barView = findViewById(R.id.bar_view);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) barView.getLayoutParams();
            params.height = AppUtils.getStatusBarHeight(this);

            barView.setLayoutParams(params);
        }
    }

    //注册登录广播
    public void registerLoginReceiver() {
        // Both actions go to one receiver, and onReceive tells them apart by action string.
        receiver = new LoginReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.taltetix.LOGIN_SWITCH");
        filter.addAction("com.taltetix.WEIXIN_RECEIVER");//微信广播接收
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Umeng session statistics need onPause and onResume paired in every activity.
        MobclickAgent.onPause(this);

    }


    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // Each return to this screen reloads user info, but only when logged in and the user tab
        // has been created.
        if (userFragment != null && application.login) {
            userFragment.loadUserInfo("");//加载用户信息
        }
        // If the shared configuration was never loaded, the activity finishes and the whole
        // process exits instead of running without it.
        if (!application.configLoaded) {
            finish();//结束当前
            System.exit(0);//结束进程 终止app
            System.gc();//释放内存
        }
        // While logged in, every resume refreshes the task tab's login state and calls
        // showCompleteDialog.
        if (taskFragment != null && application.login) {
            taskFragment.refreshLogin();
            taskFragment.showCompleteDialog();
        }


    }


    /**
     * 加载私有权限数据
     */
    public void loadSvipPrivileges(String apiPath) {

        // code is the current timestamp and sign is 32 random characters. ticket hashes the
        // request id, code, sign and getUser in that order, and all of them are sent as params.
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        String ticket = AppUtils.hash("svip_privile_arr" + code + sign + userHelper.getUser(this));

        //存储代理api不为空
        String path = (apiPath.length() < 5) ? "myuser.php" : apiPath;

        OkGo.post(application.apiUrl + path).
                params("id", "svip_privile_arr")
                .params("code", code)
                .params("sign", sign)
                .params("ticket", ticket).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // Only the success callback is handled. A 302 starts a new request on the default
                // path, and any other status passes the body to the parser.
                if (response.code() == 302) {
                    //使用内置替代api
                    loadSvipPrivileges("");
                } else {
                    parseSvipPrivileges(response.body());
                }

            }
        });

    }


    //解析私有权限数据
    public void parseSvipPrivileges(String data) {
        Entity.SvipPrivileArr svipPrivileArr;
        try {
            svipPrivileArr = gson.fromJson(data, Entity.SvipPrivileArr.class);
        } catch (Exception e) {
            return;
        }
        // For msg false with code 1100, the first character of rand is dropped and the rest
        // becomes the path. For example, rand "xapi2.php" retries on "api2.php", and a remainder
        // shorter than 5 falls back to the default.
        if (!svipPrivileArr.msg && svipPrivileArr.code == 1100) {
            Log.i("c", "protect");
            loadSvipPrivileges(svipPrivileArr.rand.substring(1));
            return;
        }


        // A null or empty list never replaces data that is already stored.
        if (svipPrivileArr.data == null) {
            return;
        }
        if (svipPrivileArr.data.size() < 1) {
            return;
        }

        // The list is stored only when msg is true. The task tab then recomputes its lock level if
        // it exists and the user is logged in.
        if (svipPrivileArr.msg) {
            application.svipPrivileArrs = svipPrivileArr.data;

            if (taskFragment != null && application.login) {
                taskFragment.updateLockLevel();
            }

        }


    }


    /**
     * 加载直播红点
     */
    public void loadLiveDot(String apiPath) {
        // token is whatever application holds at call time. At start-up this is before login has
        // finished, so it may be a value saved from an earlier run.
        String token = application.token;
        String time = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        String ticket = AppUtils.hash("liveDot" + token + time + sign + userHelper.getUser(this));

        //存储代理api不为空
        String path = (apiPath.length() < 5) ? "myuser.php" : apiPath;


        OkGo.post(application.apiUrl + path).
                params("id", "liveDot")
                .params("token", token)
                .params("code", time)
                .params("sign", sign)
                .params("ticket", ticket)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (response.code() == 302) {
                            //使用内置替代api
                            loadLiveDot("");
                        } else {
                            parseLiveDot(response.body());
                        }

                    }
                });
    }

    /**
     * Unlike the other parsers, once the 1100 retry case is ruled out, content is stored whatever
     * msg is.
     */
    public void parseLiveDot(String data) {
        Entity.message message;
        try {
            message = gson.fromJson(data, Entity.message.class);
        } catch (Exception e) {
            return;
        }
        if (!message.msg && message.code == 1100) {
            Log.i("c", "protect");
            loadLiveDot(message.rand.substring(1));
            return;
        }


        application.liveDot = message.content;
    }


    /**
     * 加载充值列表
     */
    public void loadPayList(String apiPath) {
        String token = application.token;
        String time = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        String ticket = AppUtils.hash("getPayList" + token + time + sign + userHelper.getUser(this));

        //存储代理api不为空
        String path = (apiPath.length() < 5) ? "listapi.php" : apiPath;


        OkGo.post(application.apiUrl + path).
                params("id", "getPayList")
                .params("token", token)
                .params("code", time)
                .params("sign", sign)
                .params("ticket", ticket)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (response.code() == 302) {
                            //使用内置替代api
                            loadPayList("");
                        } else {
                            parsePayList(response.body());
                        }

                    }
                });


    }


    public void parsePayList(String data) {
        Entity.pay_list payList;
        try {
            payList = gson.fromJson(data, Entity.pay_list.class);
        } catch (Exception e) {
            return;
        }
        if (!payList.msg && payList.code == 1100) {
            Log.i("c", "protect");
            loadPayList(payList.rand.substring(1));
            return;
        }


        // payData is replaced whenever data is non-null, without checking msg.
        if (payList.data == null) {
            return;
        }


        application.payData = payList.data;

    }


    /**
     * 登录
     *
     * @param verifyType 验证类型
     * @param apiPath    接口地址，长度小于5时使用默认接口
     */
    public void login(int verifyType, String apiPath) {

        String kwaiUser = application.kwaiuser;
        String uuid = AppUtils.getUuid(this);
        String time = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);


        // The values are concatenated in the same order as the params below. verifyType is
        // appended as a decimal number, for example "...model(brand)id" + "user" + "0" + uuid....
        String ticket = AppUtils.hash("login" + systemVersion + deviceModel + deviceId + kwaiUser + verifyType + uuid + application.shareId + application.spreadId + application.channel + time + sign + userHelper.getUser(this));


        //存储代理api不为空
        String path = (apiPath.length() < 5) ? "myuser.php" : apiPath;

        OkGo.post(application.apiUrl + path).
                params("id", "login")
                .params("sys", systemVersion)
                .params("mod", deviceModel)
                .params("did", deviceId)
                .params("shareid", application.shareId)  //分享来源ID,传回服务器
                .params("spreadid", application.spreadId)//推广来源ID，传回服务器
                .params("kwai_user", kwaiUser)
                .params("verfiterType", verifyType) //验证类型
                .params("uuid", uuid)
                .params("channel", application.channel)  //渠道消息传回服务器
                .params("code", time)
                .params("sign", sign)
                .params("ticket", ticket)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // The retry always sends verifyType 0, whatever value this call was given.
                        if (response.code() == 302) {
                            //使用内置替代api
                            login(0, "");
                        } else {
                            parseLogin(response.body());
                        }

                    }
                });

        // The dialog is shown after the request is queued, and the callback arrives later on the
        // main thread. Each 302 retry shows it again; parseLogin dismisses it.
        loadingDialog.show(null, false);


    }


    public void parseLogin(String loginData) {

        // Dismissed first, so every return path below leaves the dialog closed.
        loadingDialog.dismiss();
        Entity.login login;
        try {
            login = gson.fromJson(loginData, Entity.login.class);
        } catch (Exception e) {
            // All three failure branches reset to logged out with small_uid 0 and then show the
            // announcement.
            application.MToast(this, "解析登录数据失败");
            application.login = false;
            application.small_uid = 0;

            showAnnouncement();  //显示公告
            return;
        }

        // A successful msg without a userid is treated as a failure.
        if (login.msg && login.userid == null) {
            application.MToast(this, "解析登录数据失败-2");
            application.login = false;
            application.small_uid = 0;
            showAnnouncement();
            return;
        }


        if (!login.msg) {
            //登陆错误
            application.login = false;
            application.small_uid = 0;
            showAnnouncement();
            return;
        }


        // The server values are copied into application statics. SavePrivateData runs only after
        // all of them, including the replaced small list, are set.
        application.userid = login.userid;
        application.money = login.money;
        application.userPort = login.userPort;
        application.username = login.username;
        application.token = login.token;
        application.phone = login.phone;


        //置顶次数
        application.top_num = login.top_num;
        application.svip_exp = login.svip_exp;
        application.issc = login.issc;
        //好友推广员
        application.spread_num = login.spread_num;
        application.spread_money = login.spread_money;
        application.daili = login.daili;
        application.spread2_status = login.spread2_status;
        //小号列表
        application.small.clear();
        application.small.addAll(login.small);

        application.SavePrivateData(this);


        //跳转链接
        application.jumpUrl = application.jumpUrl.replace("{userid}", application.userid);
        application.kfqq = application.kfqq.replace("{token}", application.token);


        MobclickAgent.onProfileSignIn(application.channel, application.userid);//统计
        // login is set true before the check that follows, so refreshLogin runs whenever the task
        // tab exists.
        application.login = true;
        if (taskFragment != null && application.login) {
            taskFragment.refreshLogin();//更新登录状态
        }


        // A phone shorter than 11 characters, such as an empty one, opens the bind dialog instead
        // of the announcement. In that case the announcement is not shown here.
        if (application.phone.length() < 11) {
            //绑定手机
            BindPhoneDialog bindPhoneDialog = new BindPhoneDialog(this);
            bindPhoneDialog.show();
        } else {
            //显示公告
            showAnnouncement();
        }


        //更新是否是小号状态
        validateSmallUid();
        if (taskFragment != null) {
            taskFragment.refreshSmallUser();//更新小号状态
        }


    }


    /**
     * 验证 小号id是否存在
     * 错误时，复位ID
     */
    private void validateSmallUid() {
        //验证数据
        boolean found = false;
        // Linear search comparing small_uid to each entry's userid with ==. An unmatched id,
        // including any id when the list is empty, resets small_uid to 0.
        for (int i = 0; i < application.small.size(); i++) {
            if (application.small_uid == application.small.get(i).userid) {
                found = true;
                break;
            }
        }


        if (!found) {
            application.small_uid = 0;//登录时确保没用小号登录
        }


    }


    /**
     * 显示公告
     */
    public void showAnnouncement() {


        // Shows when the stored gg_id differs from the server's ser_gg_id, or always when
        // gg_display is 1. For example, gg_id 3 and ser_gg_id 4 shows the dialog and sets gg_id to
        // 4, so it reappears later only if gg_display is 1 or the server id changes.
        if (application.gg_id != application.ser_gg_id || application.gg_display == 1) {

            new ServiceTextDialog(this).setOnExitListener(new ServiceTextDialog.ButtonListener() {
                @Override
                public void onExit(Dialog dialog) {
                    dialog.dismiss();
                }
            }).show(application.gg_text);
            // gg_id is recorded as soon as the dialog is shown, not when it is closed.
            application.gg_id = application.ser_gg_id;
            application.SavePrivateData(this);
        }


    }


    /**
     * Index 0 opens task, 1 doing and 2 user, highlighting nav positions 0, 2 and 3 respectively.
     * Position 1 is always drawn unselected. Any other index hides every fragment and changes no
     * highlight.
     */
    public void switchTab(int index) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Everything is hidden first, so exactly one created fragment is visible after commit.
        hideAllFragments(transaction);

        switch (index) {
            case 0:
                setTabSelected(0, true);
                setTabSelected(1, false);
                setTabSelected(2, false);
                setTabSelected(3, false);
                // The first visit adds the fragment. Later visits only show it and refresh its
                // small-account state.
                if (taskFragment == null) {
                    taskFragment = new TaskFragment();
                    transaction.add(R.id.fragment_root, taskFragment);
                } else {
                    transaction.show(taskFragment);
                    taskFragment.refreshSmallUser();//更新小号状态
                }
                break;
            case 1:
                setTabSelected(0, false);
                setTabSelected(1, false);
                setTabSelected(2, true);
                setTabSelected(3, false);
                if (doingFragment == null) {
                    doingFragment = new DoingFragment();
                    transaction.add(R.id.fragment_root, doingFragment);
                } else {
                    transaction.show(doingFragment);
                }
                break;
            case 2:
                setTabSelected(0, false);
                setTabSelected(1, false);
                setTabSelected(2, false);
                setTabSelected(3, true);
                if (userFragment == null) {
                    userFragment = new UserFragment();
                    transaction.add(R.id.fragment_root, userFragment);
                } else {
                    transaction.show(userFragment);

                    if (application.login) {
                        userFragment.loadUserInfo("");//加载用户信息
                    }
                }
                break;
            default:
                break;
        }
        // commit schedules the transaction; it is not applied within this call.
        transaction.commit();
    }


    private void hideAllFragments(FragmentTransaction fragmentTransaction) {

        if (taskFragment != null) {
            fragmentTransaction.hide(taskFragment);
        }
        if (doingFragment != null) {
            fragmentTransaction.hide(doingFragment);
        }
        if (userFragment != null) {
            fragmentTransaction.hide(userFragment);
        }
    }

    /**
     * Selected means pressed icon, text colour #212121 and the zoom animation. Unselected means
     * the normal icon and R.color.fontColor.
     */
    private void setTabSelected(int index, boolean selected) {
        switch (index) {
            case 0:
                if (selected) {
                    taskImage.setImageResource(R.drawable.ic_navigat_new_task_press);
                    taskText.setTextColor(Color.parseColor("#212121"));
                    taskImage.startAnimation(zoomAnim);
                } else {
                    taskImage.setImageResource(R.drawable.ic_navigat_new_task);
                    taskText.setTextColor(getResources().getColor(R.color.fontColor));
                }
                break;
            case 1:
                if (selected) {
                    auctionImage.setImageResource(R.drawable.ic_navigat_auction_press);
                    auctionText.setTextColor(Color.parseColor("#212121"));
                    auctionImage.startAnimation(zoomAnim);
                } else {
                    auctionImage.setImageResource(R.drawable.ic_navigat_auction);
                    auctionText.setTextColor(getResources().getColor(R.color.fontColor));
                }
                break;
            case 2:
                if (selected) {
                    doingImage.setImageResource(R.drawable.ic_navigat_doing_press);
                    doingText.setTextColor(Color.parseColor("#212121"));
                    doingImage.startAnimation(zoomAnim);
                } else {
                    doingImage.setImageResource(R.drawable.ic_navigat_doing);
                    doingText.setTextColor(getResources().getColor(R.color.fontColor));
                }
                break;
            case 3:
                if (selected) {
                    userImage.setImageResource(R.drawable.ic_navigat_user_press);
                    userText.setTextColor(Color.parseColor("#212121"));
                    userImage.startAnimation(zoomAnim);
                } else {
                    userImage.setImageResource(R.drawable.ic_navigat_user);
                    userText.setTextColor(getResources().getColor(R.color.fontColor));
                }
                break;
        }
    }


    @Override
    public void onClick(View v) {
        // navi_auction also has this listener but reaches the default branch, so clicking it
        // changes nothing.
        switch (v.getId()) {
            case R.id.navi_doing:
                switchTab(1);
                break;
            case R.id.navi_task:
                switchTab(0);
                break;
            case R.id.navi_user:
                switchTab(2);
                break;
            default:
                break;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For back, super.onKeyDown is never called, so the default finish does not run;
        // handleBackPress decides instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    public void handleBackPress() {
        // Two presses within 2000 ms exit. For example, a press at t=0 shows the hint, a press at
        // t=1500 finishes, while a press at t=2500 shows the hint again.
        if (System.currentTimeMillis() - lastBackTime > 2000) {
            application.MToast(this, "再按一次退出软件");
            lastBackTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }


    public class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            // type is -1 when the broadcast carries no "type" extra.
            int type = intent.getIntExtra("type", -1);
            // A login switch records the sign-in again with the current userid, and prompts for
            // phone binding if phone is shorter than 11 characters.
            if (action.equals("com.taltetix.LOGIN_SWITCH")) {
                MobclickAgent.onProfileSignIn(application.channel, application.userid);
                if (application.phone.length() < 11) {
                    //未绑定手机，弹出绑定
                    BindPhoneDialog bindPhoneDialog = new BindPhoneDialog(acHome.this);
                    bindPhoneDialog.show();
                }
            } else if (action.equals("com.taltetix.WEIXIN_RECEIVER") && taskFragment != null && application.isLock == true) {
                application.isLock = false;
                if (type == 1) {
                    application.task_lock = AppUtils.currentDate();
                    application.SavePrivateData(acHome.this);
                }
            }
        }
    }

    /**
     * Without the super call, no view or fragment state is written into outState, so a recreated
     * activity starts with fresh fragments from onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 不保存状态
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        MobclickAgent.onProfileSignOff();
        MobclickAgent.onKillProcess(this);
        // All OkGo requests are cancelled, so no callback reaches the parsers after the activity
        // is gone.
        OkGo.getInstance().cancelAll();

        // unregisterReceiver throws if the receiver is not registered. The exception is swallowed,
        // so shutdown continues to the process exit.
        try {
            unregisterReceiver(receiver);
            receiver = null;
        } catch (Exception e) {
        }

        System.exit(0);
        System.gc();

    }

}
