/*
 * Shows the user's profile screen: avatar, name, energy balance, VIP level and progress, two menu
 * lists, and several tappable layouts that open other activities, most of them only when
 * application.login is true. onActivityCreated binds the views and calls setupViews, which fills
 * the lists and wires the click handlers. When the user is logged in, setupViews paints the cached
 * state with updateUserInfo and then refreshes it from the server with loadUserInfo. Server
 * replies go through handleUserInfo into the static fields on application, and updateUserInfo then
 * repaints. Binding a referrer goes through bindSpread and handleBindSpread, which ends in another
 * loadUserInfo; a receiver registered between onResume and onPause can dismiss the loading dialog.
 */
package com.taltetix.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.taltetix.R;
import com.taltetix.adapter.SimpleUserListAdapter;
import com.taltetix.adapter.UserListAdapter;
import com.taltetix.activity.acHelp;
import com.taltetix.activity.acKwaiLogin;
import com.taltetix.activity.acLive;
import com.taltetix.activity.acMian;
import com.taltetix.activity.acPay;
import com.taltetix.activity.acPhoto;
import com.taltetix.activity.acRanking;
import com.taltetix.activity.acRecord;
import com.taltetix.activity.acSmall;
import com.taltetix.activity.acSvip;
import com.taltetix.activity.acSystemSet;
import com.taltetix.entity.Entity;
import com.taltetix.utils.BindingDialog;
import com.taltetix.utils.LoginLauncher;
import com.taltetix.utils.StatusBarHelper;
import com.taltetix.utils.application;
import com.taltetix.utils.funna;
import com.taltetix.utils.shape.GuideSequence;
import com.taltetix.utils.shape.GuideTip;
import com.taltetix.view.ConfirmDialog;
import com.taltetix.view.LoadingDialog;
import com.taltetix.view.listViewForScr;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UserFragment extends Fragment implements View.OnClickListener {

    /**
     * Kept so StatusBarHelper can set the title again from updateUserInfo after the fragment's
     * view is created.
     */
    private View rootView;

    private CircleImageView avatarView;
    private ImageView vipLogo;
    private TextView usernameText, vipExpText, moneyText;
    private Button loginButton, vipUpdateButton, payButton;
    private LinearLayout loginLayout, userLayout, freeEnergyLayout, recordLayout, postedTasksLayout, helpLayout, negativeNoteLayout;
    private listViewForScr menuList, toolList;
    private UserListAdapter menuAdapter;
    private SimpleUserListAdapter toolAdapter;
    private LoginLauncher loginLauncher;

    /**
     * menuIcons and menuTitles are parallel lists: index i of each forms menu row i, and the
     * position switch in the menu click listener depends on this order.
     */
    private List<Integer> menuIcons = new ArrayList<Integer>();    // 上方列表图片
    private List<String> menuTitles = new ArrayList<String>();     //  上方列表的文字
    /**
     * toolIcons and toolTitles are parallel lists. Index 2 is the bind-referrer row, which
     * setupViews and loadUserInfo add or remove together in both lists so their sizes stay equal.
     */
    private List<Integer> toolIcons = new ArrayList<Integer>();     // 底部列表图片
    private List<String> toolTitles = new ArrayList<String>();

    /**
     * Set in onResume and cleared in onPause, so it is non-null only while the fragment is
     * resumed.
     */
    private BroadcastReceiver receiver;
    private LoadingDialog loadingDialog;
    /**
     * Its getUser result for the current activity is appended last to the ticket text in both
     * signed requests.
     */
    private funna sessionHelper = new funna();
    private Gson jsonParser = new Gson();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // getView() is usable here because onCreateView has already returned the inflated
        // rootView.
        super.onActivityCreated(savedInstanceState);

        // 初始化 View 引用
        avatarView = getView().findViewById(R.id.user_images);
        vipLogo = getView().findViewById(R.id.vip_logo);
        usernameText = getView().findViewById(R.id.username);
        vipExpText = getView().findViewById(R.id.vip_exp);
        moneyText = getView().findViewById(R.id.money);
        loginButton = getView().findViewById(R.id.login);
        vipUpdateButton = getView().findViewById(R.id.vip_update);
        payButton = getView().findViewById(R.id.pay_button);
        loginLayout = getView().findViewById(R.id.login_layout);
        userLayout = getView().findViewById(R.id.user_layout);
        freeEnergyLayout = getView().findViewById(R.id.layout1);
        recordLayout = getView().findViewById(R.id.layout2);
        postedTasksLayout = getView().findViewById(R.id.layout3);
        helpLayout = getView().findViewById(R.id.layout4);
        negativeNoteLayout = getView().findViewById(R.id.fu_layout);
        menuList = getView().findViewById(R.id.listview);
        toolList = getView().findViewById(R.id.listview2);

        // 初始化其他组件
        loginLauncher = new LoginLauncher(getActivity());
        StatusBarHelper.applyStatusBarPaddingToView(getActivity(), rootView, true);
        StatusBarHelper.setExitButtonVisible(rootView, View.GONE);
        // The title carries the user id only when logged in; updateUserInfo sets the same title
        // again after each refresh.
        if (application.login) {
            StatusBarHelper.setViewTitle(rootView, "个人中心 (ID:"+application.userid+")");
        } else {
            StatusBarHelper.setViewTitle(rootView, "个人中心");
        }
        // Created before setupViews, because the login path there starts loadUserInfo, and its
        // reply handler dismisses this dialog.
        loadingDialog = new LoadingDialog(getActivity());

        // 设置点击事件和 Adapter
        setupViews();
    }

    /**
     * Rebuilds both lists, attaches click listeners and adapters, and, when logged in, repaints
     * the profile, starts a server refresh and schedules the guide tips.
     */
    private void setupViews() {
        // A view made again on this instance starts its lists afresh
        menuIcons.clear();
        menuTitles.clear();
        toolIcons.clear();
        toolTitles.clear();
        // 图片资源
        menuIcons.add(R.drawable.ic_user_list8);
        menuIcons.add(R.drawable.ic_user_list1);
        menuIcons.add(R.drawable.ic_user_list2);
        toolIcons.add(R.drawable.ic_user_list4);
        toolIcons.add(R.drawable.ic_user_list5);

        // 文字资源
        menuTitles.add("多号管理");
        menuTitles.add("达人排行榜");
        menuTitles.add("直播预告");
        toolTitles.add("联系客服");
        toolTitles.add("软件设置");

        // 控制绑定上级
        if (application.spread2_status == true && application.channel.equals("normal")) {
            // Adds the bind-referrer row only while the list still has just the two fixed rows, so
            // the row is never added twice; toolList position 2 maps to this entry.
            if (toolIcons.size() <= 2) {
                toolIcons.add(R.drawable.ic_user_list6);
                toolTitles.add("绑定上级ID，领取300能量！");
            }
        } else {
            if (toolIcons.size() > 2) {
                toolIcons.remove(2);
                toolTitles.remove(2);
            }
        }

        // 点击事件监听
        loginButton.setOnClickListener(this);
        vipUpdateButton.setOnClickListener(this);
        payButton.setOnClickListener(this);
        freeEnergyLayout.setOnClickListener(this);
        recordLayout.setOnClickListener(this);
        postedTasksLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        negativeNoteLayout.setOnClickListener(this);

        // 初始化适配器
        menuAdapter = new UserListAdapter(getActivity(), menuIcons, menuTitles);
        toolAdapter = new SimpleUserListAdapter(getActivity(), toolIcons, toolTitles);

        menuList.setAdapter(menuAdapter);
        toolList.setAdapter(toolAdapter);

        // Row 2 (the live preview row) shows application.liveDot as its notice; tapping that row
        // resets the notice to "0".
        menuAdapter.setNotice(2, application.liveDot);

        // Cached fields are painted first so the screen fills at once. loadUserInfo("") then uses
        // the default endpoint, because any argument shorter than 5 characters is replaced.
        if (application.login == true) {
            //登陆成功
            updateUserInfo();
            loadUserInfo("");//加载用户信息
        }

        // 菜单功能
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // Positions follow the order of menuTitles: 0 opens acSmall, 1 opens acRanking, 2
                // opens acLive. Each requires a login, and otherwise only a toast is shown.
                switch (position) {
                    case 0:
                        if (application.login == true) {
                            //已登陆
                            intent.setClass(getActivity(), acSmall.class);
                            startActivity(intent);
                        } else {
                            application.MToast(getActivity(), "老铁，请先验证账号");
                        }
                        break;
                    case 1:
                        if (application.login == true) {
                            //已登陆
                            intent.setClass(getActivity(), acRanking.class);
                            startActivity(intent);
                        } else {
                            application.MToast(getActivity(), "老铁，请先验证账号");
                        }
                        break;
                    case 2:
                        if (application.login == true) {
                            //已登陆
                            menuAdapter.setNotice(2, "0");
                            intent.setClass(getActivity(), acLive.class);
                            startActivity(intent);
                        } else {
                            application.MToast(getActivity(), "老铁，请先验证账号");
                        }
                        break;
                }
            }
        });
        toolList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // Position 2 exists only when the bind-referrer row was added; its dialog passes
                // the entered id to bindSpread.
                switch (position) {
                    case 0:
                        intent.setClass(getActivity(), acHelp.class);
                        startActivity(intent);
                        break;
                    case 1:
                        intent.setClass(getActivity(), acSystemSet.class);
                        startActivity(intent);
                        break;
                    case 2:
                        new BindingDialog(getActivity())
                                .setListener(new BindingDialog.OnBindingListener() {
                                    @Override
                                    public void onSubmit(String spreadId) {
                                        // The loading dialog stays up until handleBindSpread or
                                        // the request's onError dismisses it.
                                        loadingDialog.show(null, true);
                                        bindSpread(spreadId);
                                    }
                                })
                                .show();
                        break;
                }
            }
        });

    // A countdown whose length equals its interval acts as a one-shot 500 ms delay. onTick does
    // nothing, and only onFinish builds and shows the tips.
    if (application.login == true) {
        //已登陆
        CountDownTimer timer = new CountDownTimer(500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // The three tips focus on the balance, the record layout and the posted-tasks
                // layout. Each has its own show-once key, and GuideSequence shows them in the
                // order they are added.
                GuideTip guideTip1 = new GuideTip.Builder(getActivity())
                        .setTitle("您每点一个互粉任务都会获得能量。能量可以用来发布互粉任务！")
                        .setTitleStyle(R.style.FancyShowTitleStyle, Gravity.CENTER_VERTICAL | Gravity.LEFT)
                        .setCloseOnTouch(true)
                        .setFocusView(moneyText)
                        .setShowOnceKey("user_money")
                        .build();
                GuideTip guideTip2 = new GuideTip.Builder(getActivity())
                        .setTitle("您的能量消耗记录全部都在这里！\n\n\n\n\n\n")
                        .setTitleStyle(R.style.FancyShowTitleStyle, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                        .setCloseOnTouch(true)
                        .setFocusView(recordLayout)
                        .setShowOnceKey("user_record")
                        .build();
                GuideTip guideTip3 = new GuideTip.Builder(getActivity())
                        .setTitle("您发布的任务在这里面哦，可以查看进度等信息\n\n\n\n\n\n")
                        .setTitleStyle(R.style.FancyShowTitleStyle, Gravity.BOTTOM | Gravity.LEFT)
                        .setCloseOnTouch(true)
                        .setFocusView(postedTasksLayout)
                        .setShowOnceKey("user_task_record")
                        .build();
                new GuideSequence().add(guideTip1).add(guideTip2).add(guideTip3).show();
            }
        };
        timer.start();
    }
}

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();

        // Dispatches on the clicked view's id. The login button and layout4 open their activities
        // without a login check; the other activity targets need application.login and show a
        // toast otherwise.
        switch (v.getId()) {
            case R.id.login:
                intent.setClass(getActivity(), acKwaiLogin.class);
                startActivity(intent);
                break;
            case R.id.vip_update:
                if (application.login == true) {
                    //已登陆
                    intent.setClass(getActivity(), acSvip.class);
                    startActivity(intent);
                } else {
                    application.MToast(getActivity(), "老铁，请先验证账号");
                }
                break;
            case R.id.pay_button:
                if (application.login == true) {
                    //已登陆
                    intent.setClass(getActivity(), acPay.class);
                    startActivity(intent);
                } else {
                    application.MToast(getActivity(), "老铁，请先验证账号");
                }
                break;
            case R.id.layout1:
                if (application.login == true) {
                    //已登陆
                    intent.setClass(getActivity(), acMian.class);
                    startActivity(intent);
                } else {
                    application.MToast(getActivity(), "老铁，请先验证账号");
                }
                break;
            case R.id.layout2:
                if (application.login == true) {
                    //已登陆
                    intent.setClass(getActivity(), acRecord.class);
                    startActivity(intent);
                } else {
                    application.MToast(getActivity(), "老铁，请先验证账号");
                }
                break;
            case R.id.layout3:
                if (application.login == true) {
                    //已登陆
                    intent.setClass(getActivity(), acPhoto.class);
                    startActivity(intent);
                } else {
                    application.MToast(getActivity(), "老铁，请先验证账号");
                }
                break;
            case R.id.layout4:
                intent.setClass(getActivity(), acHelp.class);
                startActivity(intent);
                break;
            case R.id.fu_layout:
                // Explains why the balance can be negative, with the dialog's own worked example;
                // its single button only dismisses the dialog.
                new ConfirmDialog(getActivity())
                        .setTitle("能量负数问题")
                        .setGravity(1)
                        .setContent("假如您发布10次评论任务，同时做任务的人有15个，那么您实际上收到15个评论，超出的5个评论会从您账户中扣除能量，所以显示负数为正常情况")
                        .setConfirmText("了解")
                        .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick(int which, AlertDialog dialog) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;
        }
    }

    //更新用户信息状态
    public void updateUserInfo() {
        // Stays "0" when no threshold in userExp is at or below svip_exp. In that case the loop
        // below also leaves vipExpText unchanged.
        String vipLevel = "0";
        loginLayout.setVisibility(View.GONE);
        userLayout.setVisibility(View.VISIBLE);

        //用户头像
        Glide.with(this).load(application.userPort)
                .error(R.drawable.ic_user_mr)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(avatarView);

        usernameText.setText(application.username);
        moneyText.setText(Integer.toString(application.money));

        //显示负号
        if (application.money < 0) {
            negativeNoteLayout.setVisibility(View.VISIBLE);
        } else {
            negativeNoteLayout.setVisibility(View.GONE);
        }

        //自动计算vip等级
        for (int i = application.userExp.size(); i > 0; i--) {
            if (Integer.valueOf(application.svip_exp) < application.userExp.get(i - 1)) {
                continue;
            } else {
                vipLevel = Integer.toString(i - 1);

                // The last threshold is the top level, so no next threshold is read for it.
                if (i == application.userExp.size())
                    vipExpText.setText(application.svip_exp + "/--   您已升到顶级，享受最高特权");
                else {
                    int expToNext = Integer.valueOf(application.userExp.get(i)) - Integer.valueOf(application.svip_exp);
                    vipExpText.setText(application.svip_exp + "/" + application.userExp.get(i) + "   [ 还需要" + expToNext + "点经验升级 ]");
                }
                break;
            }
        }
        // Level 0 labels the button as a free upgrade, and any other level labels it as viewing
        // privileges.
        if (vipLevel.equals("0")) {
            vipUpdateButton.setText("免费升级VIP");
        } else {
            vipUpdateButton.setText("查看VIP特权");
        }
        // The badge drawable is looked up by the name "ic_vip_" plus the level. getIdentifier
        // returns 0 when no drawable has that name, so each level reachable from userExp needs a
        // matching ic_vip_N resource.
        vipLogo.setImageResource(getResources().getIdentifier(
                "ic_vip_" + vipLevel, "drawable", getActivity().getPackageName()));
        if (application.login == true) {
            //登陆成功
            StatusBarHelper.setViewTitle(rootView, "个人中心 (ID:"+application.userid+")");
        }
    }

    //获取用户信息
    public void loadUserInfo(String api) {
        // Builds a signed POST. code is the current timestamp, sign is a random 32-character
        // string, and ticket is the hash of the action name, token, code, sign and the session
        // user, in that order.
        String id = "user_info";
        String token = application.token;
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        String ticketText = "user_info" + token + code + sign + sessionHelper.getUser(getActivity());
        String ticket = AppUtils.hash(ticketText);
        // An empty or short api falls back to myuser.php. handleUserInfo passes rand minus its
        // first character here, so only a remainder of 5 or more characters is used as the
        // endpoint path.
        if (api.length() < 5) {
            api = "myuser.php";
        }
        OkGo.<String>post(application.apiUrl + api)
                .params("id", id)
                .params("token", token)
                .params("code", code)
                .params("sign", sign)
                .params("ticket", ticket)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // A 302 response starts the request again on the default endpoint; any
                        // other response body goes to handleUserInfo.
                        if (response.code() == 302) {
                            loadUserInfo("");
                        } else {
                            handleUserInfo(response.body());
                        }
                    }
                });
        // 控制绑定上级
        if (application.spread2_status == true && application.channel.equals("normal")) {
            // This runs right after the request is queued, not after the reply, so it uses
            // spread2_status as it is at call time. After a successful bind has set the flag to
            // false, this removes row 2.
            if (toolIcons.size() <= 2) {
                toolIcons.add(R.drawable.ic_user_list6);
                toolTitles.add("绑定上级ID，领取300能量！");
            }
        } else {
            if (toolIcons.size() > 2) {
                toolIcons.remove(2);
                toolTitles.remove(2);
            }
        }
        // Tells the tool adapter the lists may have changed size.
        toolAdapter.refresh();
    }

    private void handleUserInfo(String responseStr) {
        // Dismissed first, so the dialog closes whatever the outcome, including a parse failure.
        loadingDialog.dismiss();
        Entity.user_info info;
        try {
            // An unparsable body returns with no message and leaves all application fields as they
            // were.
            info = jsonParser.fromJson(responseStr, Entity.user_info.class);
        } catch (Exception e) {
            return;
        }
        // On msg false, code 1100 repeats the request with the endpoint taken from rand. Any other
        // code clears the small-account list, resets small_uid to 0 and shows the server's
        // content.
        if (!info.msg) {
            if (info.code == 1100) {
                Log.i("c", "protect");
                String rand = info.rand;
                loadUserInfo(rand.substring(1));
                return;
            } else {
                application.small.clear();
                application.small_uid = 0;
                application.MToast(getActivity(), info.content);
            }
            return;
        }
        // Copies the reply into the static fields that updateUserInfo and other screens read.
        application.userid = info.userid;
        application.money = info.money;
        application.spread_num = info.spread_num;
        application.spread_money = info.spread_money;
        application.top_num = info.top_num;
        application.issc = info.issc;
        application.svip_exp = info.svip_exp;

        // The list is replaced rather than merged. A null list resets small_uid at once; otherwise
        // checkSmallUid keeps it only if it still matches an entry.
        application.small.clear();
        if (info.small == null) {
            application.small_uid = 0;
        } else {
            application.small.addAll(info.small);
        }

        // Must run before updateUserInfo, so small_uid is already valid when the screen and other
        // code read it.
        checkSmallUid();
        updateUserInfo();
    }


    /**
     * Signed like loadUserInfo, except that spreadId is placed between the action name and the
     * token in the ticket text and sent as spreadid. Its onError dismisses the dialog and shows
     * the HTTP code.
     */
    private void bindSpread(String spreadId) {
        String id = "bindingSpread";
        String token = application.token;
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        String ticketText = "bindingSpread" + spreadId + token + code + sign + sessionHelper.getUser(getActivity());
        String ticket = AppUtils.hash(ticketText);
        OkGo.<String>post(application.apiUrl + "myuser.php")
                .params("id", id)
                .params("spreadid", spreadId)
                .params("token", token)
                .params("code", code)
                .params("sign", sign)
                .params("ticket", ticket)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        handleBindSpread(response.body());
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        loadingDialog.dismiss();
                        application.MToast(UserFragment.this.getActivity(), "请求失败(" + response.code() + ")，请稍后再试");
                    }
                });
    }

    /**
     * A parse failure or msg false dismisses the dialog and shows a toast and nothing else. Only
     * success changes any state.
     */
    private void handleBindSpread(String responseStr) {
        loadingDialog.dismiss();
        Entity.bindingSpread info;
        try {
            info = jsonParser.fromJson(responseStr, Entity.bindingSpread.class);
        } catch (Exception e) {
            application.MToast(getActivity(), "绑定失败，请稍后再试");
            return;
        }
        if (!info.msg) {
            application.MToast(getActivity(), info.content);
            return;
        }

        application.MToast(getActivity(), info.content);
        // Clearing the flag before loadUserInfo makes that call remove the bind row, while its
        // request fetches the new balance.
        application.spread2_status = false;
        loadUserInfo("");

        MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), R.raw.media_money_success);
        try {
            mediaPlayer.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Completion is handed to application.releaseWhenPlayed, which is shared across the app.
        mediaPlayer.setOnCompletionListener(application.releaseWhenPlayed);
        mediaPlayer.start();
    }

    /**
     * Keeps small_uid only if some entry in application.small has that userid. Example: small_uid
     * 42 with entries 7 and 42 stays 42; with an empty list it becomes 0.
     */
    private void checkSmallUid() {
        boolean isSet = false;
        for (int i = 0; i < application.small.size(); i++) {
            if (application.small_uid == application.small.get(i).userid) {
                isSet = true;
                break;
            }
        }
        if (isSet == false) {
            application.small_uid = 0;
        }
    }

    /**
     * Reacts to the type extra only: 99 dismisses the loading dialog, and 0, any other value and a
     * missing extra (read as -1) do nothing.
     */
    public class DismissReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("type", -1);
            switch (type) {
                case 0:
                    break;
                case 99:
                    loadingDialog.dismiss();
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is created and registered in onResume each time, and unregistered and cleared in
        // onPause.
        receiver = new DismissReceiver();
        IntentFilter filter = new IntentFilter();
        // Only broadcasts with this action reach DismissReceiver.
        filter.addAction("com.taltetix.WEIXIN_RECEIVER");
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws if the receiver is not registered. The catch keeps onPause from
        // failing in that case.
        try {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        } catch (Exception e) {
        }
    }

    private boolean isVisibleToUser = false;

    /**
     * Mirrors the visibility hint into the isVisibleToUser field on each call.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            this.isVisibleToUser = true;
        } else {
            this.isVisibleToUser = false;
        }
    }

    /**
     * Without this, a late reply could still reach handleUserInfo or handleBindSpread, which use
     * loadingDialog and getActivity after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // 取消所有网络请求
        OkGo.getInstance().cancelAll();
    }
}
