/*
 * Runs the task hall screen. It lists matchable task types and promotional items, matches the
 * signed-in user to a task through a chain of signed POST requests, shows the task card, and
 * reports completion. Matching flows startMatch → requestMatch → handleMatchResult → requestVerify
 * → handleVerifyResult. While the matching flag stays true, startRetryPolling loops back to
 * requestMatch every second. Completion flows showCompleteDialog → scheduleSend → sendTask →
 * handleSendResult, and state is shared through fields such as matching, taskType, taskContext and
 * sendTime and through static fields on application. A tip thread and a plugin install thread
 * reach the UI only through uiHandler, while a repeating timer rotates a live banner and refreshes
 * its list from the server.
 */
package com.taltetix.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.model.PluginInfo;
import com.tencent.captchasdk.TCaptchaDialog;
import com.tencent.captchasdk.TCaptchaVerifyListener;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.taltetix.R;
import com.taltetix.adapter.TaskAdapter;
import com.taltetix.activity.acKwaiLogin;
import com.taltetix.activity.acNewTask;
import com.taltetix.activity.acWeb;
import com.taltetix.entity.Entity;
import com.taltetix.utils.application;
import com.taltetix.utils.RePluginLauncher;
import com.taltetix.utils.funna;
import com.taltetix.utils.ItemChoiceDialog;
import com.taltetix.utils.MatchDialog;
import com.taltetix.utils.TaskCardDialog;
import com.taltetix.utils.LoginLauncher;
import com.taltetix.utils.StatusBarHelper;
import com.taltetix.utils.codec.TextDecoder;
import com.taltetix.utils.shape.GuideTip;
import com.taltetix.utils.shape.ShapeType;
import com.taltetix.view.ConfirmDialog;
import com.taltetix.view.LoadingDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Handles clicks for the publish button and the login button directly; every other listener here
 * is an anonymous object.
 */
public class TaskFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private ListView listView;
    private LinearLayout loginLayout;
    private Button actionButton, loginButton;
    private LoadingDialog loadingDialog;
    private LoginLauncher loginLauncher;
    private TaskAdapter taskAdapter;
    /**
     * Holds the single pending one-second retry; startRetryPolling cancels the previous one before
     * replacing it, so at most one retry is queued at a time.
     */
    private CountDownTimer retryTimer;
    /**
     * Supplies the last part of every request ticket: getUser for match, captcha and live
     * requests, getShop for verify, cancel and send requests.
     */
    private funna ticketHelper = new funna();
    private Gson jsonParser = new Gson();
    private RePluginLauncher pluginLoader;
    /**
     * Names the plugin and activity to launch once a download has installed; uiHandler message 1
     * reads them, so openPluginTask sets them before downloadAndInstall starts.
     */
    private String pluginName, pluginActName;
    private MatchDialog matchDialog;
    /**
     * One card dialog is reused for every task; closeTask and stopTimer are called on it both from
     * its own callbacks and from handleSendResult.
     */
    private TaskCardDialog taskCardDialog;
    /**
     * Tip thread of the current match; it exits by itself as soon as matching turns false.
     */
    private Thread matchThread;
    /**
     * sendTimer delays a task submission by 500 ms; liveTimer drives the repeating live banner
     * cycle.
     */
    private CountDownTimer sendTimer, liveTimer;
    /**
     * Task type of the last list click, reused by retry polling and by the restart after a passed
     * captcha.
     */
    private int taskType;
    /**
     * Result of the last match request; cancel, send and retry all use its id, so they always
     * refer to the most recently matched task.
     */
    private Entity.taskContext taskContext;
    /**
     * Hints shown in the match dialog by the tip thread; indexes are drawn between 0 and length -
     * 1, so the array must not be empty.
     */
    private String[] tipTexts = new String[]{"避开高峰期匹配更佳", "关注任务不能取关哦", "太久匹配不到，可能暂时没有任务", "赞助支持的小哥哥小姐姐最靓了", "点击右下角可以让别人互粉你哦", "素质互粉才是关键，请勿敷衍", "邀请好友可赚钱啦，记得去了解下", "关注别人，别人不需要回关哦", "每天都记得去参加福利宝箱", "关注任务每天只能做120个哦", "利用脚本挂机做任务会导致账号被封"};
    /**
     * matching is read by the tip thread and the retry timer and is cleared on cancel, errors,
     * final refusals and success. pendingComplete is set when the task link opened and consumed by
     * showCompleteDialog. visible mirrors setMenuVisibility.
     */
    private boolean matching = false, pendingComplete = false, visible = false;
    /**
     * Gson target type for the JSON string array carried in taskContext.customize.
     */
    private Type listType = new TypeToken<ArrayList<String>>() {
    }.getType();
    private List<String> customizeList = new ArrayList<>();
    private View smallUserFooter;
    private ItemChoiceDialog itemChoiceDialog;
    /**
     * sendTime is the timestamp taken when the task card is shown and is sent as t1 beside the
     * submission time t2; liveUrl is the link of the banner entry shown last.
     */
    private String sendTime = "", liveUrl = "";
    private LiveViews liveViews = new LiveViews();
    /**
     * liveIndex is the next application.live entry to display; lockTaskLevel comes from
     * updateLockLevel, and a value of 1 enables the share gate in onClick.
     */
    private int liveIndex = 0, lockTaskLevel = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is kept so onActivityCreated can apply status bar padding and the title to it.
        rootView = inflater.inflate(R.layout.fragment_task, container, false);
        return rootView;
    }

    /**
     * Receives messages from worker threads: 1 dismisses the loading dialog and launches the
     * freshly installed plugin from pluginName and pluginActName, 2 sets the tip text carried in
     * obj, 3 replaces the match text. Returning false lets the Handler's own handleMessage run as
     * well, which is empty by default.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    loadingDialog.dismiss();
                    pluginLoader.setPluginName(pluginName);
                    pluginLoader.launch(pluginActName);
                    break;
                case 2:
                    matchDialog.setTipText((String) msg.obj);
                    break;
                case 3:
                    matchDialog.setMatchText("继续疯狂匹配中..");
                    break;
            }
            return false;
        }
    });

    /**
     * On ret 0 the ticket and randstr pair is sent to verifyCaptcha behind a non-cancellable
     * loading dialog that handleCaptchaResult later dismisses. On ret -1001 a load error toast
     * appears, and any other ret value is ignored, leaving matching stopped.
     */
    TCaptchaVerifyListener captchaListener = new TCaptchaVerifyListener() {
        @Override
        public void onVerifyCallback(JSONObject jsonObject) {
            try {
                int ret = jsonObject.getInt("ret");
                if (ret == 0) {
                    loadingDialog.show(null, false);
                    verifyCaptcha(jsonObject.get("ticket").toString(), jsonObject.get("randstr").toString());
                } else if (ret == -1001) {
                    application.MToast(getActivity(), "人机验证加载出错啦，请稍后再试");
                }
            } catch (Exception e) {
                // Missing keys or wrong types in the callback JSON end here with only a stack
                // trace.
                e.printStackTrace();
            }
        }
    };

    /**
     * Results for request codes 10103 and 10104 are handed to the Tencent SDK together with
     * shareListener, so the outcome of a Qzone share started here reaches that listener; other
     * codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10103) {
            Tencent.onActivityResultData(requestCode, resultCode, data, shareListener);
        } else if (requestCode == 10104) {
            Tencent.onActivityResultData(requestCode, resultCode, data, shareListener);
        }
    }

    /**
     * A completed share only has an effect when onClick set isLock. It then clears the flag,
     * stamps task_lock with AppUtils.currentDate() and persists it, and the lock test in onClick
     * compares that value against the current date. Errors and cancellations leave isLock set and
     * task_lock unchanged.
     */
    IUiListener shareListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            if (application.isLock) {
                application.isLock = false;
                application.task_lock = AppUtils.currentDate();
                application.SavePrivateData(getActivity());
            }
        }

        @Override
        public void onError(UiError uiError) {

        }

        @Override
        public void onCancel() {

        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views and helpers are bound before initTaskList, which wires listeners to them and
        // starts the live timer.
        StatusBarHelper.applyStatusBarPaddingToView(getActivity(), rootView, true);
        StatusBarHelper.setExitButtonVisible(rootView, View.GONE);
        StatusBarHelper.setViewTitle(rootView, "任务大厅");
        listView = getView().findViewById(R.id.listview);
        loginLayout = getView().findViewById(R.id.login_layout);
        actionButton = getView().findViewById(R.id.button);
        loginButton = getView().findViewById(R.id.login);
        liveViews.layout = getView().findViewById(R.id.live_layout);
        liveViews.userImage = getView().findViewById(R.id.live_user_images);
        liveViews.usernameView = getView().findViewById(R.id.live_username);
        liveViews.typeView = getView().findViewById(R.id.live_type);
        liveViews.signView = getView().findViewById(R.id.live_sign);
        liveViews.intentButton = getView().findViewById(R.id.live_button);
        loginLauncher = new LoginLauncher(getActivity());
        pluginLoader = new RePluginLauncher(getActivity());
        matchDialog = new MatchDialog(getActivity());
        taskCardDialog = new TaskCardDialog(getActivity());

        initTaskList();
    }

    /**
     * Builds the list once: task rows from application.sortData entries whose v is 0, then ad rows
     * from application.adData entries whose ad_type is 1, in that order. The login layout is shown
     * and the list hidden until refreshLogin swaps them.
     */
    public void initTaskList() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        smallUserFooter = inflater.inflate(R.layout.layout_task_small_tips, null);
        smallUserFooter.setVisibility(View.GONE);
        // The footer is added before setAdapter, which older ListView versions require, and is not
        // selectable; it stays hidden until refreshSmallUser finds a small_uid.
        listView.addFooterView(smallUserFooter, null, false);
        itemChoiceDialog = new ItemChoiceDialog(getActivity());
        loadingDialog = new LoadingDialog(getActivity(), 0.3F);
        taskAdapter = new TaskAdapter(getActivity(), listView);
        listView.setAdapter(taskAdapter);
        loginLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        actionButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        for (int i = 0; i < application.sortData.size(); i++) {
            for (int ii = 0; ii < application.sortData.get(i).data.size(); ii++) {
                if (application.sortData.get(i).data.get(ii).v == 0) {
                    Entity.itemData item = new Entity.itemData();
                    item.ad = false;
                    // The entry id string must be numeric; a non-numeric id makes Integer.parseInt
                    // throw and aborts the whole list build.
                    item.type = Integer.parseInt(application.sortData.get(i).data.get(ii).id);
                    item.sub_title = application.sortData.get(i).data.get(ii).h_price;
                    item.btn_title = "获取任务";
                    item.images = application.sortData.get(i).data.get(ii).images;
                    item.title = application.sortData.get(i).data.get(ii).name;
                    taskAdapter.addItem(item);
                }
            }
        }
        if (application.adData != null) {
            for (int i = 0; i < application.adData.size(); i++) {
                if (application.adData.get(i).ad_type == 1) {
                    Entity.itemData item = new Entity.itemData();
                    item.ad = true;
                    // position is the index into application.adData, not into the adapter, so the
                    // click handler can fetch the full adData entry back.
                    item.position = i;
                    item.type = application.adData.get(i).click_type;
                    item.title = application.adData.get(i).title;
                    item.sub_title = application.adData.get(i).sub_title;
                    item.btn_title = application.adData.get(i).btn_title;
                    item.images = application.adData.get(i).images;
                    item.content = application.adData.get(i).content;
                    taskAdapter.addItem(item);
                }
            }
        }
        // Ad rows open their adData entry only when the row carries content; task rows record the
        // type in taskType and start matching with it.
        taskAdapter.setListener(new TaskAdapter.TaskClickListener() {
            @Override
            public void onTaskAction(int row, int position, boolean ad, int type, Entity.doingContentJson content) {
                if (ad) {
                    if (content != null) {
                        handleAdClick(application.adData.get(position));
                    } else {
                        application.MToast(getActivity(), "关键参数缺失，请确认配置是否正确");
                    }
                } else {
                    taskType = type;
                    startMatch(taskType);
                }
            }
        });
        // Runs once after the first layout, when loginButton has a position to point at. The
        // listener removes itself, choosing the removal method by SDK level, then shows the login
        // guide only if the user is not logged in, the fragment is visible and no earlier accounts
        // exist in lishi_kwaiuser.
        loginButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    loginButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    loginButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // A null history list is replaced by an empty one so the size check below cannot
                // throw.
                if (application.lishi_kwaiuser == null) {
                    application.lishi_kwaiuser = new ArrayList<>();
                }
                if (!application.login && isVisible() && application.lishi_kwaiuser.size() < 1) {
                    new GuideTip.Builder(getActivity()).setTitle("Hello，欢迎进入星河社区，先点击这里登录您的快手账号\n\n\n\n\n\n").setTitleStyle(R.style.FancyShowTitleStyle, Gravity.BOTTOM | Gravity.LEFT).setShape(ShapeType.ROUNDED_RECTANGLE).setCloseOnTouch(true).setShowOnceKey("task_1").setRoundRadius(100).setTarget(loginButton).build().show();
                }
            }
        });
        startLiveTimer();
    }

    /**
     * Sets matching before starting the tip thread, because the thread's loop exits at once while
     * the flag is false. Cancelling clears the flag, which stops the tip thread and turns any
     * pending retry into a cancel instead of a new request.
     */
    private void startMatch(final int type) {
        matching = true;
        startTipThread();
        matchDialog.setMatchText("正在为您匹配任务...").setCancelText("取消匹配").setCancelListener(new MatchDialog.CancelListener() {
            @Override
            public void onCancel(MatchDialog dialog) {
                matching = false;
                // cancelAll aborts every OkGo request in flight, including a live banner refresh,
                // not only the match request.
                OkGo.getInstance().cancelAll();
                dialog.dismiss();
            }
        }).show();
        requestMatch(type);
    }

    /**
     * Every signed request follows this pattern. code is the current timestamp and sign a fresh
     * random 32-character string. ticket is the hash of the action name, its ids, token, code,
     * sign and a helper value concatenated in that order, and the same token, code and sign also
     * go out as plain params. small carries the selected sub-account id.
     */
    private void requestMatch(final int type) {
        String token = application.token;
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        String ticket = "matchTask" + type + token + code + sign + ticketHelper.getUser(getActivity());
        ticket = AppUtils.hash(ticket);
        OkGo.post(application.apiUrl + "listapi.php")
                .params("id", "matchTask")
                .params("type", type)
                .params("small", application.small_uid)
                .params("token", token)
                .params("code", code)
                .params("sign", sign)
                .params("ticket", ticket)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        handleMatchResult(response.body());
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // A network error ends matching rather than retrying, unlike errors in the
                        // verify step.
                        matching = false;
                        matchDialog.dismiss();
                        showMessage("当前网络不是很好，无法匹配任务。可以切换WiFi或流量后再试", false);
                    }
                });
    }

    /**
     * Turns the match reply into taskContext and chooses the next step. An unparsable or null
     * reply ends matching and shows the raw body, msg false branches on code, and msg true moves
     * on to requestVerify with the matched id.
     */
    private void handleMatchResult(String responseStr) {
        // Cleared first so a failed parse never leaves the previous task in place.
        taskContext = null;
        try {
            taskContext = jsonParser.fromJson(responseStr, Entity.taskContext.class);
        } catch (Exception e) {
            matching = false;
            matchDialog.dismiss();
            showMessage("匹配失败，错误内容：\n" + responseStr, false);
            return;
        }
        if (taskContext == null) {
            matching = false;
            matchDialog.dismiss();
            showMessage("匹配失败(-2)，错误内容：\n" + responseStr, false);
            return;
        }
        if (!taskContext.msg) {
            // Code 1886 keeps matching and the dialog running and asks again after one second.
            // Code 8001 ends matching and shows the captcha, whose success path restarts
            // startMatch with taskType. Every other code ends matching and shows the server's
            // content text.
            if (taskContext.code == 1886) {
                startRetryPolling();
            } else if (taskContext.code == 8001) {
                matching = false;
                matchDialog.dismiss();
                // The captcha dialog cannot be closed by tapping outside it; its result arrives in
                // captchaListener.
                TCaptchaDialog captchaDialog = new TCaptchaDialog(getActivity(), "YOUR_CAPTCHA_APP_ID", captchaListener, null);
                captchaDialog.setCanceledOnTouchOutside(false);
                captchaDialog.show();
            } else {
                matching = false;
                matchDialog.dismiss();
                showMessage(taskContext.content, false);
            }
            return;
        } else {
            requestVerify(taskContext.id);
        }
    }

    /**
     * Signed like requestMatch but with the getShop helper value and the matched id as oid. A
     * failed request and an unusable reply both go to startRetryPolling, which only matches again
     * if matching is still true.
     */
    private void requestVerify(int id) {
        String token = application.token;
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        String ticket = "verfiterTask" + id + token + code + sign + ticketHelper.getShop(getActivity());
        ticket = AppUtils.hash(ticket);
        OkGo.post(application.apiUrl + "order/h_commpay.php")
                .params("id", "verfiterTask")
                .params("oid", id)
                .params("small", application.small_uid)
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
                        super.onError(response);
                        startRetryPolling();
                    }
                });
    }

    /**
     * Any parse failure, null reply or msg false is treated as a lost task and falls back to retry
     * polling, so the user keeps seeing the match dialog.
     */
    private void handleVerifyResult(String responseStr) {
        loadingDialog.dismiss();
        Entity.taskStatus taskStatus;
        try {
            taskStatus = jsonParser.fromJson(responseStr, Entity.taskStatus.class);
        } catch (Exception e) {
            startRetryPolling();
            return;
        }
        if (taskStatus == null) {
            startRetryPolling();
            return;
        }
        if (!taskStatus.msg) {
            startRetryPolling();
            return;
        }
        if (taskStatus.msg) {
            String customizeText = "", decodedText = "";
            customizeList.clear();
            // customize is a JSON string array; one entry is picked at random and passed through
            // TextDecoder for the card. With no entries, customizeText stays as initialized.
            if (taskContext.customize != null) {
                customizeList = jsonParser.fromJson(taskContext.customize, listType);
            }
            // pick one random entry of the customized texts
            if (customizeList.size() >= 1) {
                int customizeIndex = AppUtils.randomInt(0, customizeList.size() - 1);
                customizeText = customizeList.get(customizeIndex);
            }
            decodedText = new String(TextDecoder.decode(customizeText));

            matching = false;
            matchDialog.dismiss();
            // Start time of the task, later sent as t1 so the submission carries both when the
            // card appeared and when it was submitted.
            sendTime = Long.toString(AppUtils.getTimestamp());
            // The card shows the task and runs its own timer. onStart opens intent_url in an
            // external app, sets pendingComplete and shows a cancellable loading dialog that
            // showCompleteDialog later dismisses. onTimeout stops the timer and drops the pending
            // completion, and onCancel closes the card and reports it through cancelTask.
            taskCardDialog.setTaskTitle(taskStatus.task_title).setTaskType(taskType).setTaskContent(taskStatus.task_content).setTaskId(taskContext.id + "").setPhotoImage(taskContext.photo_image).setCustomizeText(decodedText).setTaskCardListener(new TaskCardDialog.TaskCardListener() {
                @Override
                public void onStart(TaskCardDialog dialog) {
                    try {
                        Uri uri = Uri.parse(taskContext.intent_url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        pendingComplete = true;
                        loadingDialog.show(null, true);
                    } catch (Exception e) {
                        // A failure before startActivity returns leaves pendingComplete false, so
                        // no completion prompt follows.
                        application.MToast(getActivity(), "无法打开快手，你是否已安装了快手？");
                    }
                }

                @Override
                public void onTimeout(TaskCardDialog dialog) {
                    dialog.stopTimer();
                    pendingComplete = false;
                    showMessage("任务时间已结束，请重新获取任务", false);
                }

                @Override
                public void onCancel(TaskCardDialog dialog) {
                    dialog.closeTask();
                    Log.e("task", "取消任务");
                    cancelTask(taskContext.id);
                }
            }).show();
        }
    }

    /**
     * Fire-and-forget: both callbacks ignore the result, so the card is already closed whatever
     * the server answers. Unlike the other task calls it sends no small param.
     */
    private void cancelTask(int id) {
        String token = application.token;
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        String ticket = "cancelTask" + id + token + code + sign + ticketHelper.getShop(getActivity());
        ticket = AppUtils.hash(ticket);
        OkGo.post(application.apiUrl + "order/h_commpay.php")
                .params("id", "cancelTask")
                .params("oid", id)
                .params("token", token)
                .params("code", code)
                .params("sign", sign)
                .params("ticket", ticket)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {

                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                    }
                });
    }

    /**
     * Always dismisses the loading dialog, but asks only when pendingComplete is set. It clears
     * the flag first, so one task launch yields at most one prompt. Button 1 schedules the
     * submission; any other button just closes the dialog.
     */
    public void showCompleteDialog() {
        loadingDialog.dismiss();
        if (pendingComplete) {
            pendingComplete = false;
            new ConfirmDialog(getActivity()).setTitle("任务提示").setContent("是否已经完成任务？").setConfirmText("确认完成").setCancelText("取消").setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                @Override
                public void onButtonClick(int which, AlertDialog dialog) {
                    dialog.dismiss();
                    switch (which) {
                        case 1:
                            scheduleSend(taskContext.id);
                            break;
                    }
                }
            }).show();
        }
    }

    /**
     * Replaces any pending submission with a new 500 ms delay, so several confirm or retry taps
     * within half a second produce a single sendTask call for the latest id. The loading dialog
     * stays up until handleSendResult or the error path dismisses it.
     */
    public void scheduleSend(int id) {
        if (sendTimer != null) {
            sendTimer.cancel();
        }
        loadingDialog.show(null, false);
        sendTimer = new CountDownTimer(500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                sendTask(id);
            }
        };
        sendTimer.start();
    }

    /**
     * t1 is the card display time set in handleVerifyResult and t2 the moment of submission, and
     * both go into the ticket and the params. code is read separately from t2, so the two can
     * differ if the clock moves between the calls.
     */
    public void sendTask(int id) {
        String token = application.token;
        String t1 = sendTime;
        String t2 = Long.toString(AppUtils.getTimestamp());
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        String ticket = "sendTask" + id + token + t1 + t2 + code + sign + ticketHelper.getShop(getActivity());
        ticket = AppUtils.hash(ticket);
        OkGo.post(application.apiUrl + "order/h_commpay.php")
                .params("id", "sendTask")
                .params("oid", id)
                .params("token", token)
                .params("small", application.small_uid)
                .params("t1", t1)
                .params("t2", t2)
                .params("code", code)
                .params("sign", sign)
                .params("ticket", ticket)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        handleSendResult(response.body());
                    }

                    // HTTP failures offer a retry that goes through scheduleSend again, with the
                    // response code shown in the message.
                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        loadingDialog.dismiss();
                        showRetryDialog("提交任务失败(" + response.code() + ")，是否重试？");
                    }
                });
    }

    /**
     * Unparsable or null replies offer a retry. For msg false, code 9000 only shows the text and
     * keeps the card open, code 1999 closes the card and stops its timer first, and other codes
     * offer a retry with the server text. On success the HTML message is toasted, a sound plays,
     * the card closes and a publish guide points at actionButton.
     */
    public void handleSendResult(String responseStr) {
        loadingDialog.dismiss();
        Entity.taskStatus taskStatus;
        try {
            taskStatus = jsonParser.fromJson(responseStr, Entity.taskStatus.class);
        } catch (Exception e) {
            showRetryDialog("提交任务失败，是否重试？");
            return;
        }
        if (taskStatus == null) {
            showRetryDialog("提交任务失败(-2)，是否重试？");
            return;
        }
        if (!taskStatus.msg) {
            if (taskStatus.code == 9000) {
                showMessage(taskStatus.content, false);
            } else if (taskStatus.code == 1999) {
                taskCardDialog.closeTask();
                taskCardDialog.stopTimer();
                showMessage(taskStatus.content, false);
            } else {
                showRetryDialog(taskStatus.content + "，是否重试？");
            }
            return;
        }
        if (taskStatus.msg) {
            application.MToast(getActivity(), AppUtils.fromHtml(getActivity(), taskStatus.content));
            // Exceptions from prepare are only logged and playback still starts; releasing the
            // player is left to application.releaseWhenPlayed on completion.
            MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), R.raw.media_money_success);
            try {
                mediaPlayer.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mediaPlayer.setOnCompletionListener(application.releaseWhenPlayed);
            mediaPlayer.start();
            taskCardDialog.closeTask();
            taskCardDialog.stopTimer();
            new GuideTip.Builder(getActivity()).setTitle("恭喜你成功完成一个互粉任务。您可以点击发布任务，让别人帮您互粉点赞了").setTitleStyle(R.style.FancyShowTitleStyle, Gravity.CENTER).setCloseOnTouch(true).setTarget(actionButton).setShowOnceKey("task_3").build().show();
        }
    }

    /**
     * Confirm (which 1) resubmits the current taskContext.id, so a retry always targets the most
     * recently matched task.
     */
    public void showRetryDialog(String message) {
        new ConfirmDialog(getActivity()).setTitle("提示").setContent(message).setConfirmText("重试").setCancelText("取消").setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
            @Override
            public void onButtonClick(int which, AlertDialog dialog) {
                dialog.dismiss();
                switch (which) {
                    case 1:
                        scheduleSend(taskContext.id);
                        break;
                }
            }
        }).show();
    }

    @Override
    public void onClick(View v) {
        // ti is the current timestamp minus application.install_time. The share gate needs ti of
        // at least 86400, lockTaskLevel 1 and a task_lock that differs from currentDate(). For
        // example, a level 1 user with ti 90000 and an older task_lock gets the share choice
        // instead of acNewTask.
        int ti = Integer.parseInt(Long.toString(AppUtils.getTimestamp() - application.install_time));
        switch (v.getId()) {
            case R.id.button:
                if (!application.login) {
                    application.MToast(getActivity(), "请先验证账号");
                } else if (lockTaskLevel == 1 && application.task_lock != AppUtils.currentDate() && ti >= 86400) {
                    // Choice 0 shares to the WeChat timeline and choice 1 to Qzone. isLock is set
                    // before sharing so that shareListener can clear it when a Qzone share
                    // completes.
                    itemChoiceDialog.setItemChoiceListener(new ItemChoiceDialog.ItemChoiceListener() {
                        @Override
                        public void onChoice(int which, ItemChoiceDialog dialog) {
                            dialog.dismiss();
                            switch (which) {
                                case 0:
                                    application.isLock = true;
                                    shareToWechat();
                                    break;
                                case 1:
                                    application.isLock = true;
                                    shareToQzone();
                                    break;
                            }
                        }
                    }).show();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), acNewTask.class);
                    startActivity(intent);
                }
                break;
            case R.id.login:
                Intent intent = new Intent();
                intent.setClass(getActivity(), acKwaiLogin.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * back true also finishes the host activity after OK; every call in this class passes false,
     * so the activity stays open.
     */
    public void showMessage(String msg, final boolean back) {
        new ConfirmDialog(getActivity()).setTitle("提示").setContent(msg).setConfirmText("确定").setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
            @Override
            public void onButtonClick(int which, AlertDialog dialog) {
                dialog.dismiss();
                if (back) {
                    getActivity().finish();
                }
            }
        }).show();
    }

    /**
     * click_type picks the target: 1 tries the stock browser component and falls back to acWeb, 2
     * always uses acWeb, 3 opens the URL with any app that handles it, 4 runs a plugin, and 5
     * starts an activity of this package by name. Other values do nothing.
     */
    private void handleAdClick(Entity.adData data) {
        switch (data.click_type) {
            case 1:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // When content.token is true, the token is appended with & if the URL already has
                // a query and with ? otherwise; page?a=1 becomes page?a=1&token=T, and page
                // becomes page?token=T.
                intent.setData(data.content.url.contains("?") ? Uri.parse(data.content.url + (data.content.token ? "&token=" + application.token : "")) : Uri.parse(data.content.url + (data.content.token ? "?token=" + application.token : "")));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Pinning the class name makes startActivity throw where com.android.browser is
                // absent, which is what triggers the acWeb fallback below.
                intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    application.MToast(getActivity(), "无法打开系统浏览器，使用社区内置浏览器打开~");
                    Intent webIntent = new Intent();
                    webIntent.setClass(getActivity(), acWeb.class);
                    if (data.content.url.contains("?")) {
                        webIntent.putExtra("url", data.content.url + (data.content.token ? "&token=" + application.token : ""));
                    } else {
                        webIntent.putExtra("url", data.content.url + (data.content.token ? "?token=" + application.token : ""));
                    }
                    webIntent.putExtra("title", data.content.title);
                    startActivity(webIntent);
                }
                break;
            case 2:
                Intent webIntent = new Intent();
                webIntent.setClass(getActivity(), acWeb.class);
                if (data.content.url.contains("?")) {
                    webIntent.putExtra("url", data.content.url + (data.content.token ? "&token=" + application.token : ""));
                } else {
                    webIntent.putExtra("url", data.content.url + (data.content.token ? "?token=" + application.token : ""));
                }
                webIntent.putExtra("title", data.content.title);
                startActivity(webIntent);
                break;
            case 3:
                try {
                    Uri uri = Uri.parse(data.content.url);
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(viewIntent);
                } catch (Exception e) {
                    application.MToast(getActivity(), "无法打开" + data.content.app_name + "，你是否安装了" + data.content.app_name + "？");
                }
                break;
            case 4:
                openPluginTask(data.content);
                break;
            case 5:
                Intent activityIntent = new Intent();
                // The class is resolved as the package name plus .activity. plus act_name, so
                // act_name must be a simple class name in that package; an unknown name is caught
                // and toasted.
                activityIntent.setClassName(getActivity(), getActivity().getPackageName() + ".activity." + data.content.act_name);
                try {
                    startActivity(activityIntent);
                } catch (Exception e) {
                    application.MToast(getActivity(), "[配置错误]无法打开" + data.content.act_name);
                }
                break;
        }
    }

    /**
     * Launches directly when RePlugin reports an installed version of at least content.version; a
     * missing or older plugin is downloaded first. pluginName and pluginActName are stored up
     * front because the install thread launches through uiHandler message 1, which reads them.
     */
    private void openPluginTask(Entity.doingContentJson content) {
        // The cache file name is the hash of plugin name plus version, so each version downloads
        // to its own path.
        String cachePath = AppUtils.getBasePath(getActivity()) + "cache/" + AppUtils.hash(content.plugin_name + content.version);
        PluginInfo info = RePlugin.getPluginInfo(content.plugin_name);
        pluginName = content.plugin_name;
        pluginActName = content.act_name;
        if (info == null) {
            downloadAndInstall(content.url, cachePath);
            return;
        }
        if (info.getVersion() < content.version) {
            downloadAndInstall(content.url, cachePath);
            return;
        }
        pluginLoader.setPluginName(content.plugin_name);
        pluginLoader.launch(content.act_name);
    }

    /**
     * Always downloads afresh to path, ignoring any earlier file there. The non-cancellable
     * loading dialog shows progress until error dismisses it or uiHandler message 1 does after
     * installation.
     */
    private void downloadAndInstall(String url, final String path) {
        loadingDialog.show("请稍等，0%", false);
        FileDownloader.getImpl().create(url).setPath(path).setForceReDownload(true).setListener(new FileDownloadListener() {
            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                loadingDialog.setMessage("请稍等，0%");
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                loadingDialog.dismiss();
                application.alert(TaskFragment.this.getActivity(), "由于网络原因，无法打开页面，请检查网络连接是否正常", false);
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                // The percentage uses doubles to avoid integer division: 512 of 2048 bytes gives
                // 0.25 * 100 = 25%. When totalBytes is 0 or negative, a plain waiting text is
                // shown instead of dividing.
                loadingDialog.setMessage(totalBytes > 0 ? "请稍等，" + (int) (((double) soFarBytes / (double) totalBytes) * 100) + "%" : "请稍等...");
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                loadingDialog.setMessage("请稍等，0%");
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                loadingDialog.setMessage("请稍等...");
                // RePlugin.install runs off the main thread; the launch is then posted to
                // uiHandler, and the downloaded file is deleted afterwards.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RePlugin.install(path);
                        uiHandler.sendEmptyMessage(1);
                        AppUtils.deleteFile(path);
                    }
                }).start();
            }

            @Override
            protected void warn(BaseDownloadTask task) {

            }
        }).start();
    }

    /**
     * Posts a status line every 100 ms while matching is true: elapsed seconds with one decimal
     * plus a tip. Elapsed time is first cut to whole tenths by long division and then divided by
     * 10, so 4567 ms gives 45 and then 4.5.
     */
    private void startTipThread() {
        matchThread = new Thread(new Runnable() {
            DecimalFormat secondsFormat = new DecimalFormat("0.0");
            long startTime;
            String tip;
            double time;
            int index = 0;
            Message msg;

            @Override
            public void run() {
                startTime = System.currentTimeMillis();
                index = AppUtils.randomInt(0, tipTexts.length - 1);
                while (matching) {
                    tip = tipTexts[index];
                    time = (System.currentTimeMillis() - startTime) / 100;
                    time = time / 10D;
                    msg = new Message();
                    msg.what = 2;
                    msg.obj = "已用时" + secondsFormat.format(time) + "s，" + tip;
                    uiHandler.sendMessage(msg);
                    // The tip index is redrawn when the elapsed value lands exactly on a multiple
                    // of 4 seconds, and message 3 is sent on multiples of 30 that are not
                    // multiples of 4. At 30.0 s (30 % 4 = 2) it is sent, while at 60.0 s the tip
                    // branch wins. A redrawn tip appears on the next pass, since the loop reloads
                    // tip from index.
                    if (time > 0 && time % 4 == 0) {
                        index = AppUtils.randomInt(0, tipTexts.length - 1);
                        tip = tipTexts[index];
                    } else if (time > 0 && time % 30 == 0) {
                        msg = new Message();
                        msg.what = 3;
                        uiHandler.sendMessage(msg);
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        matchThread.start();
    }

    /**
     * Once application.login is true, shows the list instead of the login prompt and refreshes the
     * lock level. When visible is false, a 500 ms delay lets the list lay out before a guide is
     * pointed at the first row's button.
     */
    public void refreshLogin() {
        if (application.login) {
            loginLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            if (!visible) {
                new CountDownTimer(500, 500) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        // The first child or its button may not exist yet, for example with an
                        // empty list, and then no guide is shown.
                        final View view = listView.getChildAt(0);
                        if (view == null) {
                            return;
                        }
                        View btn = view.findViewById(R.id.button);
                        if (btn == null) {
                            return;
                        }
                        new GuideTip.Builder(getActivity()).setTitle("点击这里开始帮别人点个双击吧").setTitleStyle(R.style.FancyShowTitleStyle, Gravity.CENTER).setCloseOnTouch(true).setTarget(btn).setShowOnceKey("task_2").build().show();
                    }
                }.start();
            }
            updateLockLevel();
        }
    }

    /**
     * Scans experience thresholds from highest to lowest and keeps the first one reached. With
     * userExp [0, 100, 500] and svip_exp 250, i = 3 fails (250 < 500) and i = 2 passes, so level =
     * 1. If none is reached, level stays 0, and the privilege list must have an entry at that
     * level.
     */
    public void updateLockLevel() {
        // highest level whose required experience has been reached
        int level = 0;
        for (int i = application.userExp.size(); i > 0; i--) {
            if (application.svip_exp >= application.userExp.get(i - 1)) {
                level = i - 1;
                break;
            }
        }
        if (application.svipPrivileArrs != null) {
            lockTaskLevel = application.svipPrivileArrs.get(level).lock_task;
        }
    }

    /**
     * One-shot delay of one second. When it ends, it asks again with taskType only if matching is
     * still true, and otherwise cancels all OkGo requests. The previous timer is cancelled first,
     * so errors arriving close together schedule a single retry.
     */
    private void startRetryPolling() {
        if (retryTimer != null) {
            retryTimer.cancel();
        }
        retryTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (matching) {
                    requestMatch(taskType);
                } else {
                    OkGo.getInstance().cancelAll();
                }
            }
        };
        retryTimer.start();
    }

    /**
     * Tracks the menu visibility flag passed in by the host; refreshLogin reads it to decide on
     * the first-row guide.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible == true) {
            visible = true;
        } else {
            visible = false;
        }
    }

    /**
     * Stops the live banner cycle and aborts every OkGo request in the client, including ones
     * started elsewhere.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (liveTimer != null) {
            liveTimer.cancel();
        }
        OkGo.getInstance().cancelAll();
    }

    /**
     * Sends the captcha ticket and randstr, signed with the getUser helper value. The outcome is
     * handled by handleCaptchaResult, and a network failure only dismisses the loading dialog with
     * a toast.
     */
    private void verifyCaptcha(String ticket, String randstr) {
        String token = application.token;
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        String requestTicket = "verfiterCode" + ticket + randstr + token + code + sign + ticketHelper.getUser(getActivity());
        requestTicket = AppUtils.hash(requestTicket);
        OkGo.post(application.apiUrl + "myuser.php")
                .params("id", "verfiterCode")
                .params("codeTicket", ticket)
                .params("randStr", randstr)
                .params("token", token)
                .params("code", code)
                .params("sign", sign)
                .params("ticket", requestTicket)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        handleCaptchaResult(response.body());
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        loadingDialog.dismiss();
                        application.MToast(TaskFragment.this.getActivity(), "网络状态不好，人机验证失败，请稍后再试");
                    }
                });
    }

    /**
     * A positive reply restarts matching from scratch with the last taskType; a negative one
     * toasts the server's content and leaves matching stopped.
     */
    private void handleCaptchaResult(String responseStr) {
        loadingDialog.dismiss();
        Entity.message result;
        try {
            result = jsonParser.fromJson(responseStr, Entity.message.class);
        } catch (Exception e) {
            application.MToast(getActivity(), "人机验证失败，请稍后再试");
            return;
        }
        if (result == null) {
            application.MToast(getActivity(), "人机验证失败，请稍后再试");
            return;
        }
        if (!result.msg) {
            application.MToast(getActivity(), result.content);
        } else {
            startMatch(taskType);
        }
    }

    /**
     * Runs 60 s cycles with a tick every 5 s, and CountDownTimer ticks right after start, so an
     * entry appears at once. Each tick shows application.live[liveIndex] and advances the index,
     * wrapping to 0 at the end; with three entries it shows 0, 1, 2, 0, 1. An empty list hides the
     * banner and resets the index.
     */
    private void startLiveTimer() {
        if (liveTimer != null) {
            liveTimer.cancel();
        }
        liveTimer = new CountDownTimer(60000, 5000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (application.live.size() < 1) {
                    liveViews.layout.setVisibility(View.GONE);
                    liveIndex = 0;
                } else {
                    if (application.live.size() > liveIndex) {
                        liveViews.layout.setVisibility(View.VISIBLE);
                        liveViews.usernameView.setText(application.live.get(liveIndex).username);
                        liveViews.typeView.setText(application.live.get(liveIndex).type);
                        liveViews.signView.setText(application.live.get(liveIndex).sign);
                        // liveUrl is shared by the click listener, so the button always opens the
                        // entry shown last.
                        liveUrl = application.live.get(liveIndex).intent_url;
                        liveViews.intentButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    Uri uri = Uri.parse(liveUrl);
                                    Intent liveIntent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(liveIntent);
                                } catch (Exception e) {
                                    application.MToast(getActivity(), "无法打开直播，你是否已安装了快手？");
                                }
                            }
                        });
                        Glide.with(getActivity()).load(application.live.get(liveIndex).user_images).error(R.drawable.ic_user_mr).into(liveViews.userImage);
                        liveIndex = liveIndex + 1;
                    } else {
                        liveIndex = 0;
                        liveViews.layout.setVisibility(View.VISIBLE);
                        liveViews.usernameView.setText(application.live.get(liveIndex).username);
                        liveViews.typeView.setText(application.live.get(liveIndex).type);
                        liveViews.signView.setText(application.live.get(liveIndex).sign);
                        liveUrl = application.live.get(liveIndex).intent_url;
                        liveViews.intentButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    Uri uri = Uri.parse(liveUrl);
                                    Intent liveIntent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(liveIntent);
                                } catch (Exception e) {
                                    application.MToast(getActivity(), "无法打开直播，你是否已安装了快手？");
                                }
                            }
                        });
                        Glide.with(getActivity()).load(application.live.get(liveIndex).user_images).error(R.drawable.ic_user_mr).into(liveViews.userImage);
                        liveIndex = liveIndex + 1;
                    }
                }
            }

            @Override
            public void onFinish() {
                // The cycle is restarted before the refresh request, so a failed refresh, which
                // cancels liveTimer, stops the cycle just begun. Rotation then stays off until
                // startLiveTimer runs again.
                liveTimer.start();
                requestLiveTop();
            }
        };
        liveTimer.start();
    }

    /**
     * Signed like the other requests with the getUser helper value; it carries no ids, only the
     * token, code and sign.
     */
    private void requestLiveTop() {
        String token = application.token;
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        String ticket = "getLiveTop" + token + code + sign + ticketHelper.getUser(getActivity());
        ticket = AppUtils.hash(ticket);
        OkGo.post(application.apiUrl + "listapi.php")
                .params("id", "getLiveTop")
                .params("token", token)
                .params("code", code)
                .params("sign", sign)
                .params("ticket", ticket)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        handleLiveTop(response.body());
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        liveTimer.cancel();
                        liveViews.layout.setVisibility(View.GONE);
                        liveIndex = 0;
                    }
                });
    }

    /**
     * Replaces application.live only on a positive reply with data, and null data keeps the old
     * list. Any parse failure, null reply or msg false cancels the timer, hides the banner and
     * resets the index.
     */
    private void handleLiveTop(String responseStr) {
        Entity.liveTop topData;
        try {
            topData = jsonParser.fromJson(responseStr, Entity.liveTop.class);
        } catch (Exception e) {
            liveTimer.cancel();
            liveViews.layout.setVisibility(View.GONE);
            liveIndex = 0;
            return;
        }
        if (topData == null) {
            liveTimer.cancel();
            liveViews.layout.setVisibility(View.GONE);
            liveIndex = 0;
            return;
        }
        if (!topData.msg) {
            liveTimer.cancel();
            liveViews.layout.setVisibility(View.GONE);
            liveIndex = 0;
        } else {
            if (topData.data != null) {
                application.live = topData.data;
            }
        }
    }

    /**
     * Picks a random index into application.spread and uses the same index for share_data, so
     * share_data needs at least as many entries as spread. The share_data URL is URL-encoded and
     * appended to jumpUrl, with the raw URL as fallback, and the message goes to the WeChat
     * timeline with a 120 by 120 thumbnail.
     */
    public void shareToWechat() {
        int position = AppUtils.randomInt(0, application.spread.size() - 1);
        WXWebpageObject webPage = new WXWebpageObject();
        try {
            webPage.webpageUrl = application.jumpUrl + URLEncoder.encode(application.share_data.get(position).url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            webPage.webpageUrl = application.jumpUrl + application.share_data.get(position).url;
        }
        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = application.spread.get(position).title;
        msg.description = application.spread.get(position).description;
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_share_spread);
        // The scaled copy is recycled inside bitmapToBytes and the original right after, once both
        // have been used.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 120, 120, true);
        msg.thumbData = bitmapToBytes(thumbBmp, true);
        thumb.recycle();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "wechat_share";
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        application.wxapi.sendReq(req);
    }

    /**
     * Uses the same shared random index rule as shareToWechat and builds an image-text Qzone share
     * with the spread entry's image URL. The result comes back through onActivityResult to
     * shareListener.
     */
    public void shareToQzone() {
        int position = AppUtils.randomInt(0, application.spread.size() - 1);
        Bundle params = new Bundle();
        params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
        params.putString(QzoneShare.SHARE_TO_QZONE_KEY_TITLE, application.spread.get(position).title);
        params.putString(QzoneShare.SHARE_TO_QZONE_KEY_SUMMARY, application.spread.get(position).description);
        try {
            params.putString(QzoneShare.SHARE_TO_QZONE_KEY_TARGET_URL, application.jumpUrl + URLEncoder.encode(application.share_data.get(position).url, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            params.putString(QzoneShare.SHARE_TO_QZONE_KEY_TARGET_URL, application.jumpUrl + application.share_data.get(position).url);
        }
        ArrayList<String> imgUrlList = new ArrayList<>();
        imgUrlList.add(application.spread.get(position).images);
        params.putStringArrayList(QzoneShare.SHARE_TO_QZONE_KEY_IMAGE_URL, imgUrlList);
        application.mTencent.shareToQzone(getActivity(), params, shareListener);
    }

    /**
     * Encodes as PNG, where the quality value has no effect, and can recycle the source once
     * encoded. It returns the bytes; closing a ByteArrayOutputStream does nothing, so the catch
     * only satisfies the checked exception.
     */
    private byte[] bitmapToBytes(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A small_uid of 0 hides the footer; any other value shows the matching account's name from
     * getSmallUsername.
     */
    public void refreshSmallUser() {
        if (application.small_uid != 0) {
            smallUserFooter.setVisibility(View.VISIBLE);
            ((TextView) smallUserFooter.findViewById(R.id.small_username)).setText(getSmallUsername(application.small_uid));
        } else {
            smallUserFooter.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the username of the first application.small entry whose userid matches, falling back
     * to application.username when none does.
     */
    private String getSmallUsername(int id) {
        String name = application.username;
        for (int i = 0; i < application.small.size(); i++) {
            if (application.small.get(i).userid == id) {
                name = application.small.get(i).username;
                break;
            }
        }
        return name;
    }

    /**
     * Holds the live banner views found in onActivityCreated, so the timer can update them without
     * repeated lookups.
     */
    private class LiveViews {
        LinearLayout layout;
        CircleImageView userImage;
        TextView usernameView, typeView, signView;
        Button intentButton;
    }
}
