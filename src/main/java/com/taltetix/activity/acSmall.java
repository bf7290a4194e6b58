/*
 * Shows the secondary accounts linked to the signed-in user, lets the user bind, unbind and switch
 * between them, and keeps the shared selection in the application class consistent. loadAccounts
 * posts a signed request, and parseAccountList replaces application.small, refills the adapter
 * and, through refreshSelectedAccount, resets application.small_uid to 0 when it is no longer
 * listed. A value of 0 means the user's own account, whose name is application.username. Unbinding
 * goes from the adapter's onSelect through a confirm dialog to unbindAccount and
 * handleUnbindResponse, which reloads the list on success. Binding opens a login screen for result
 * 911, and a RESULT_OK reloads the list.
 */
package com.taltetix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.umeng.analytics.MobclickAgent;
import com.taltetix.R;
import com.taltetix.adapter.SmallAdapter;
import com.taltetix.entity.Entity;
import com.taltetix.utils.AccountSelectDialog;
import com.taltetix.utils.StatusBarHelper;
import com.taltetix.utils.application;
import com.taltetix.utils.funna;
import com.taltetix.view.ConfirmDialog;
import com.taltetix.view.LoadingDialog;

/**
 * The activity is the click listener for the exit area, the bind button and the switch text, all
 * dispatched by view id in onClick.
 */
public class acSmall extends Activity implements OnClickListener {

    //视图
    private ListView accountList;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Visible only when the server returns an empty list; it then replaces the refreshable list.
     */
    private LinearLayout emptyLayout;
    /**
     * Row showing the currently selected account, with the switch action; hidden when there are no
     * linked accounts.
     */
    private LinearLayout selectLayout;
    private TextView usernameView;
    private TextView switchView;
    private Button actionButton;

    private SmallAdapter accountAdapter;//快手号适配器，用于渲染快手号列表
    private LoadingDialog loadingDialog;//加载进度对话框

    private funna userHelper = new funna();
    /**
     * Created once and reused; onClick gives it a fresh selection listener before each show.
     */
    private AccountSelectDialog accountSelector;//账号选择对话框，供切换
    private Gson jsonParser = new Gson();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_small);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarHelper.applyStatusBarPadding(this, true);
        StatusBarHelper.setActivityTitle(this, "多号管理");

        findViewById(R.id.exit_layout).setOnClickListener(this);

        //初始化控件
        emptyLayout = findViewById(R.id.null_layout);
        selectLayout = findViewById(R.id.select);
        usernameView = findViewById(R.id.select_username);
        switchView = findViewById(R.id.select_qie);
        accountList = findViewById(R.id.listview);
        actionButton = findViewById(R.id.button);
        swipeRefresh = findViewById(R.id.swipe);

        // 初始化适配器
        accountAdapter = new SmallAdapter(this);

        // 初始化对象
        loadingDialog = new LoadingDialog(this);
        accountSelector = new AccountSelectDialog(this);
        accountList.setAdapter(accountAdapter);
        actionButton.setOnClickListener(this);
        switchView.setOnClickListener(this);

        swipeRefresh.setColorSchemeResources(R.color.themeColor);
        // Pull-to-refresh reruns the same request; both request callbacks turn the spinner off.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadAccounts();
            }
        });

        //SmallAdapter 设置监听
        accountAdapter.setListener(new SmallAdapter.SmallClickListener() {
            // The adapter's onSelect event leads to unbinding; item is final so the nested dialog
            // listener can read its userid.
            @Override
            public void onSelect(final Entity.smallData item) {
                //确认解绑
                new ConfirmDialog(acSmall.this)
                        .setTitle("解绑账号")
                        .setContent("解绑后将不能使用该账号进行互粉，确认解绑吗？")
                        .setConfirmText("确认")
                        .setCancelText("取消")
                        .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick(int which, AlertDialog dialog) {
                                dialog.dismiss();
                                // Only which == 1 sends the unbind request; any other button just
                                // closes the dialog.
                                if (which == 1) {
                                    unbindAccount(item.userid);
                                }
                            }
                        })
                        .show();
            }
        });

        //加载快手号列表
        loadAccounts();

        //调整标题栏占位高度
        adjustBarHeight();

        //界面初始化
        if (application.small.size() < 1) {
            // These start-up values come from the cached application.small and small_uid, because
            // loadAccounts replies asynchronously and only later overwrites them.
            selectLayout.setVisibility(View.GONE);
        } else {
            selectLayout.setVisibility(View.VISIBLE);
        }
        if (application.small_uid == 0) {
            usernameView.setText(application.username);
        } else {
            usernameView.setText(findUsername(application.small_uid));
        }

        // 添加帮助提示
        addMultiAccountHelp();
    }

    //添加帮助提示按钮
    private void addMultiAccountHelp() {
        TextView textView = new TextView(this);
        textView.setText("什么是多号？");
        textView.setTextColor(Color.WHITE);
        // setTextSize(float) takes sp, so the 16dp size is converted to px and then to sp before
        // being applied.
        textView.setTextSize(AppUtils.px2sp(this, AppUtils.dp2px(this, 16.0F)));
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new ConfirmDialog(acSmall.this)
                        .setTitle("什么是多号")
                        .setGravity(1)
                        .setSpannedContent(AppUtils.fromHtml(acSmall.this, "多号功能适用于有多个快手号，可以绑定到社区进行互粉"))
                        .setConfirmText("确认")
                        .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick(int which, AlertDialog dialog) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
        // Places the help link on the right side of the title bar.
        StatusBarHelper.addRightView(this, textView);
    }

    //登录窗口关闭回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 911 matches the request code used to open the login screen in onClick. Only RESULT_OK
        // reloads; a cancelled login leaves the list as it was.
        switch (requestCode) {
            case 911:
                if (resultCode == RESULT_OK) {
                    loadAccounts();
                }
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
    }

    /**
     * 获取快手号列表
     */
    public void loadAccounts() {
        String token = application.token;
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        String id = "smallArray";
        // The hash input is id + token + code + sign + user, e.g. "smallArray" + token + code +
        // sign + user; no account id is part of it.
        String ticket = AppUtils.hash(id + token + code + sign + userHelper.getUser(this));

        PostRequest<String> request = OkGo.<String>post(application.apiUrl + "listapi.php")
                .params("id", id)
                .params("token", token)
                .params("code", code)
                .params("sign", sign)
                .params("ticket", ticket);

        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                swipeRefresh.setRefreshing(false);
                parseAccountList(response.body());
            }

            @Override
            public void onError(Response<String> response) {
                swipeRefresh.setRefreshing(false);
                // On a network error the dialog includes the HTTP status code, and the previously
                // loaded list stays on screen.
                application.alert(acSmall.this, "获取数据失败,请检查网络连接。(" + response.code() + ")", true);
            }
        });
    }

    /**
     * 解析快手号列表
     */
    public void parseAccountList(String response) {

        // 解析结果
        Entity.small result;
        try {
            result = jsonParser.fromJson(response, Entity.small.class);
        } catch (Exception e) {
            // Both parse-failure dialogs append the raw response and leave the list and globals
            // untouched.
            showAlertDialog("获取数据失败，请下拉刷新重试。\n" + response, false);
            return;
        }
        if (result == null) {
            showAlertDialog("获取数据失败-2，请下拉刷新重试。\n" + response, false);
            return;
        }
        // When msg is false, only the server's content is toasted; the list and selection are not
        // changed.
        if (!result.msg) {
            application.MToast(this, result.content);
            return;
        }

        // 显示数据
        application.small.clear();
        application.small.addAll(result.data);
        accountAdapter.clear();
        // With no linked accounts, the selection falls back to the user's own account (0), which
        // is saved so it persists.
        if (result.data.size() < 1) {
            emptyLayout.setVisibility(View.VISIBLE);
            swipeRefresh.setVisibility(View.GONE);
            selectLayout.setVisibility(View.GONE);
            application.small_uid = 0;
            application.SavePrivateData(acSmall.this);
        } else {
            for (int i = 0; i < result.data.size(); i++) {
                accountAdapter.addItem(result.data.get(i));
            }
            // Both containers are restored here because an earlier empty result may have hidden
            // the list.
            emptyLayout.setVisibility(View.GONE);
            swipeRefresh.setVisibility(View.VISIBLE);

            //刷新当前快手号
            refreshSelectedAccount();
        }
    }

    /**
     * 取消绑定快手号
     */
    public void unbindAccount(int itemId) {
        String token = application.token;
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        String id = "un_small";
        // Unlike loadAccounts, the hash puts the account id right after the id, e.g. "un_small" +
        // 42 + token + code + sign + user for account 42.
        String ticket = AppUtils.hash(id + itemId + token + code + sign + userHelper.getUser(this));

        // Closed either by handleUnbindResponse or by the error callback.
        loadingDialog.show(null, false);

        PostRequest<String> request = OkGo.<String>post(application.apiUrl + "myuser.php")
                .params("id", id)
                .params("uid", Integer.toString(itemId))
                .params("token", token)
                .params("code", code)
                .params("sign", sign)
                .params("ticket", ticket);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                handleUnbindResponse(response.body());
            }

            @Override
            public void onError(Response<String> response) {
                loadingDialog.dismiss();
                application.alert(acSmall.this, "解绑失败,请检查网络连接[" + response.code() + "]", true);
            }
        });
    }

    /**
     * 处理解绑快手号响应
     */
    public void handleUnbindResponse(String response) {
        loadingDialog.dismiss();

        //解析结果
        Entity.message message;
        try {
            message = jsonParser.fromJson(response, Entity.message.class);
        } catch (Exception e) {
            showAlertDialog("解绑失败，请稍后再试[TRY]", false);
            return;
        }
        if (message == null) {
            showAlertDialog("解绑失败，请稍后再试[NULL]", false);
            return;
        }
        // Both outcomes toast the server's message, but only success reloads. If the unbound
        // account was the one selected, that reload resets small_uid to 0.
        if (!message.msg) {
            application.MToast(this, message.content);
        } else {
            application.MToast(this, message.content);
            loadAccounts();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit_layout:
                finish();
                break;
            case R.id.button:
                //绑定快手号
                Intent intent = new Intent();
                intent.setClass(this, acKwaiLogin.class);
                // The extra small = 1 is passed to the login screen, and its result comes back
                // under request code 911.
                intent.putExtra("small", 1);
                startActivityForResult(intent, 911);
                break;
            case R.id.select_qie:
                //切换账号窗口
                accountSelector.setAccountListener(new AccountSelectDialog.AccountListener() {
                    @Override
                    public void onAccountSelected(Entity.smallData item) {
                        // 更新当前选中快手账号
                        application.small_uid = item.userid;
                        usernameView.setText(item.username);
                        application.SavePrivateData(acSmall.this);

                        // 提示用户切换成功
                        showAlertDialog("已切换，请注意快手需要切换为相同的账号，否则无法完成任务", false);
                    }
                }).show();
                break;
        }
    }

    /**
     * 弹出提示框
     */
    public void showAlertDialog(String tips, final boolean isFinish) {
        // With isFinish true, pressing the button also finishes the activity; otherwise only the
        // dialog closes.
        new ConfirmDialog(this)
                .setTitle("提示")
                .setContent(tips)
                .setConfirmText("确定")
                .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, AlertDialog dialog) {
                        dialog.dismiss();
                        if (isFinish) {
                            finish();
                        }
                    }
                })
                .show();
    }

    /**
     * 调整标题栏占位视图高度
     */
    private void adjustBarHeight() {
        // The placeholder is resized to AppUtils.getStatusBarHeight(this) only when AppUtils.hasTranslucentStatusBar(this) holds. The cast requires
        // bar_view's parent to be a LinearLayout.
        if (AppUtils.hasTranslucentStatusBar(this)) {
            //设置标题布局高度
            View viewBar = findViewById(R.id.bar_view);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewBar.getLayoutParams();
            layoutParams.height = AppUtils.getStatusBarHeight(this);
            viewBar.setLayoutParams(layoutParams);
        }
    }

    //刷新当前快手账号界面
    private void refreshSelectedAccount() {
        // A selection that is no longer in the refreshed list falls back to 0, the user's own
        // account, and is saved as the empty list's reset is.
        boolean isExist = false;
        // Match by userid; the first match ends the search.
        for (int i = 0; i < application.small.size(); i++) {
            if (application.small_uid == application.small.get(i).userid) {
                isExist = true;
                break;
            }
        }

        //如果当前选择的快手不在列表里，改成自己
        if (!isExist) {
            application.small_uid = 0;
            application.SavePrivateData(this);
        }

        // This is only reached from the non-empty branch of parseAccountList, so the selection row
        // can always be shown.
        selectLayout.setVisibility(View.VISIBLE);

        if (application.small_uid == 0) {
            usernameView.setText(application.username);
        } else {
            usernameView.setText(findUsername(application.small_uid));
        }
    }

    //查找用户名
    private String findUsername(int userId) {
        // Defaults to the user's own name when no linked account has this id, so an id of 7 that
        // is not in the list shows application.username; the first match wins.
        String username = application.username;
        for (int i = 0; i < application.small.size(); i++) {
            if (application.small.get(i).userid == userId) {
                username = application.small.get(i).username;
                break;
            }
        }
        return username;
    }
}
