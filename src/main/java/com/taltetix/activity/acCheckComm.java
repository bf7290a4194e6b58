/*
 * Lists the comments other users left on one of the user's posts and lets the user report a
 * comment. loadComments posts a signed request to listapi.php and passes the body to showComments.
 * showComments either replaces the adapter contents (refresh) or appends to them (load more), then
 * shows a two-step guide on the first row. The end field is the paging offset shared by
 * pull-to-refresh, which resets it to 0, and onLoadMore, which adds 30. A report passes through a
 * confirm dialog, sendReport and handleReportResult, which removes the row saved in reportPosition
 * once the server accepts it.
 */
package com.taltetix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.umeng.analytics.MobclickAgent;
import com.taltetix.R;
import com.taltetix.adapter.CheckCommAdapter;
import com.taltetix.entity.Entity;
import com.taltetix.utils.StatusBarHelper;
import com.taltetix.utils.application;
import com.taltetix.utils.funna;
import com.taltetix.utils.shape.GuideSequence;
import com.taltetix.utils.shape.GuideTip;
import com.taltetix.view.ConfirmDialog;
import com.taltetix.view.LoadingDialog;
import com.taltetix.view.footerListView;

public class acCheckComm extends Activity implements com.taltetix.view.LoadMoreListener {

    private LinearLayout errorLayout, root;
    private TextView errorText;
    private CheckCommAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private footerListView listView;
    /**
     * Offset of the next page to request; it moves in steps of 30, so after two load-mores it is
     * 60.
     */
    private int end = 0;
    /**
     * Adapter position of the comment being reported, kept in a field because the report callback
     * only receives the server response.
     */
    private int reportPosition = 0;
    private String pid = "";
    private funna funna = new funna();

    private LoadingDialog loadingDialog;
    private Gson jsonParser = new Gson();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_comments);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarHelper.applyStatusBarPadding(this, true);
        StatusBarHelper.setActivityTitle(this, "查看评论内容");
        Intent intent = getIntent();
        // The screen needs an intent carrying the post id extra and finishes with a toast when the
        // intent or the extra is missing.
        if (intent == null) {
            application.MToast(acCheckComm.this, "");
            finish();
            return;
        } else {
            String postId = intent.getStringExtra("");
            if (postId == null) {
                application.MToast(acCheckComm.this, "");
                finish();
                return;
            }

            pid = intent.getStringExtra("");
        }
        findViewById(R.id.exit_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView = findViewById(R.id.listview);
        swipeRefreshLayout = findViewById(R.id.swipe);
        root = findViewById(R.id.root);
        errorLayout = findViewById(R.id.error);
        errorText = findViewById(R.id.error_textview);
        adapter = new CheckCommAdapter(acCheckComm.this);
        listView.setAdapter(adapter);
        listView.setListener(this);
        listView.setLoadingView(R.layout.layout_list_footer);
        swipeRefreshLayout.setColorSchemeResources(R.color.themeColor);
        loadingDialog = new LoadingDialog(this);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                end = 0;
                loadComments(end, true);
            }
        });
        // Tapping a row's action asks for confirmation. Only button 1 stores the position, shows
        // the loading dialog and sends the report with opinion "2", while any button closes the
        // dialog.
        adapter.setActionListener(new CheckCommAdapter.CommentActionListener() {
            @Override
            public void onCommentAction(final String commentId, final int position) {
                new ConfirmDialog(acCheckComm.this)
                        .setTitle("")
                        .setGravity(1)
                        .setContent("确认举报？频繁地恶意举报会关闭你的投诉功能。")
                        .setCancelText("")
                        .setConfirmText("")
                        .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick(int button, AlertDialog dialog) {
                                if (button == 1) {
                                    reportPosition = position;
                                    loadingDialog.show(null, true);
                                    sendReport(commentId, "2");
                                }
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
        loadComments(end, true);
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
     * The parameter end shadows the field, so the request uses the offset passed in, while the
     * error path adjusts the field through acCheckComm.this.
     */
    private void loadComments(final int end, final boolean refresh) {
        String token = application.token;
        String ts = Long.toString(AppUtils.getTimestamp());
        String nonce = AppUtils.randomString(false, 32);
        // The signature input joins the action name, offset, pid, token, timestamp, nonce and the
        // user value from funna in that order. The same values go out as end, token, code
        // (timestamp) and sign (nonce), with the hash as ticket, so the order and the fields must
        // stay in step.
        String secret = "getCheckComm" + end + pid + token + ts + nonce + funna.getUser(this);
        String signature = AppUtils.hash(secret);
        OkGo
                .<String>post(application.apiUrl + "listapi.php")
                .params("", "getCheckComm")
                .params("", pid)
                .params("end", end)
                .params("token", token)
                .params("code", ts)
                .params("sign", nonce)
                .params("ticket", signature)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // The refresh spinner and the list footer are stopped before the body is
                        // parsed, whatever it contains.
                        swipeRefreshLayout.setRefreshing(false);
                        listView.loadComplete();
                        String data = response.body();
                        showComments(data, refresh);
                    }

                    @Override
                    public void onError(Response<String> response) {
                        swipeRefreshLayout.setRefreshing(false);
                        listView.loadComplete();
                        // the page was not loaded, so the next load-more asks for it again
                        if (!refresh) acCheckComm.this.end -= 30;
                        application.alert(acCheckComm.this,
                                "" + response.code() + ")",
                                true);
                    }
                });
    }

    private void showComments(String data, boolean refresh) {
        Entity.checkComm checkComm;
        try {
            // A body Gson cannot parse, or one that parses to null such as an empty body, shows an
            // alert and leaves the list as it was.
            checkComm = jsonParser.fromJson(data, Entity.checkComm.class);
        } catch (Exception e) {
            application.alert(this,
                    "",
                    false);
            return;
        }
        if (checkComm == null) {
            application.alert(this,
                    "" + data,
                    false);
            return;
        }
        // When msg is false, the list area is swapped for the error panel showing the server's
        // content text, and the guide is not shown.
        if (!checkComm.msg) {
            root.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            errorText.setText(checkComm.content);
            return;
        } else {
            root.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
        }
        // A load-more page with no rows changes nothing and skips the guide; a refresh with no
        // rows shows the empty-state message in place of the list.
        if (!refresh) {
            if (checkComm.data.size() < 1) {
                return;
            } else {
                for (int i = 0; i < checkComm.data.size(); i++) {
                    adapter.addComment(checkComm.data.get(i));
                }
                adapter.notifyDataSetChanged();
            }
        } else {
            if (checkComm.data.size() < 1) {
                root.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                errorText.setText("目前没有评论，快去发布任务吧~");
                return;
            } else {
                // The adapter is cleared only when the refreshed page has rows; an empty refresh
                // hides the list without clearing it.
                adapter.clear();
                for (int i = 0; i < checkComm.data.size(); i++) {
                    adapter.addComment(checkComm.data.get(i));
                }
                adapter.notifyDataSetChanged();
            }
        }

        // The one-shot 500 ms timer lets the list lay out rows for the new data before showGuide
        // reads child 0; onTick is empty because the interval equals the total time.
        new CountDownTimer(500L, 500L) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                showGuide();
            }
        }.start();
    }

    private void sendReport(String commId, String status) {
        String token = application.token;
        String ts = Long.toString(AppUtils.getTimestamp());
        String nonce = AppUtils.randomString(false, 32);
        String secret = "sendCheckComm" + commId + status + token + ts + nonce + funna.getUser(this);
        String signature = AppUtils.hash(secret);
        OkGo
                .<String>post(application.apiUrl + "myuser.php")
                .params("", "sendCheckComm")
                .params("pid", commId)
                .params("opinion", status)
                .params("token", token)
                .params("code", ts)
                .params("sign", nonce)
                .params("ticket", signature)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // The success path also stops the refresh spinner and the footer, and
                        // handleReportResult closes the loading dialog.
                        swipeRefreshLayout.setRefreshing(false);
                        listView.loadComplete();
                        String data = response.body();
                        handleReportResult(data);
                    }

                    @Override
                    public void onError(Response<String> response) {
                        loadingDialog.dismiss();
                        application.alert(acCheckComm.this,
                                "" + response.code() + ")",
                                true);
                    }
                });
    }

    private void handleReportResult(String data) {
        // The loading dialog is dismissed first so it closes on every path, including a parse
        // failure. Either outcome shows the server's content as a toast, but only an accepted
        // report removes the row at reportPosition.
        loadingDialog.dismiss();
        Entity.message message;
        try {
            message = jsonParser.fromJson(data, Entity.message.class);
        } catch (Exception e) {
            application.alert(this, "", false);
            return;
        }
        if (message == null) {
            application.alert(this,
                    "" + data,
                    false);
            return;
        }
        if (!message.msg) {
            application.MToast(this, message.content);
            return;
        } else {
            application.MToast(this, message.content);
            adapter.removeComment(reportPosition);
        }
    }

    @Override
    public void onLoadMore() {
        // Each load-more advances the offset by 30 before the request, for example from 0 to 30 on
        // the first call; a failed page rolls it back in onError.
        end = end + 30;
        loadComments(end, false);
    }

    @Override
    public void onScroll() {

    }

    /**
     * Anchors the guide to the first visible row and returns quietly when there is no row or the
     * row lacks the username or btn_ng view. The two tips run in sequence, name first and report
     * button second, and each carries its own show-once key.
     */
    private void showGuide() {
        View firstRow = listView.getChildAt(0);
        if (firstRow == null) return;
        View usernameView = firstRow.findViewById(R.id.username);
        View reportButton = firstRow.findViewById(R.id.btn_ng);

        if (usernameView == null || reportButton == null) return;
        GuideTip tip1 = new GuideTip.Builder(this)
                .setTitle("这里是您发布评论任务后，别人评论的内容\n\n")
                .setTitleStyle(R.style.FancyShowTitleStyle, Gravity.CENTER)
                .setCloseOnTouch(true)
                .setTarget(usernameView)
                .setShowOnceKey("check_comm_1")
                .build();
        GuideTip tip2 = new GuideTip.Builder(this)
                .setTitle("评论灌水、跟作品无关的，请点击举报。举报成功会返还能量给你\n\n" +
                        "* 恶意投诉会被关闭审核功能，你以后将无法使用此功能")
                .setTitleStyle(R.style.FancyShowTitleStyle, Gravity.CENTER)
                .setCloseOnTouch(true)
                .setTarget(reportButton)
                .setShowOnceKey("check_comm_2")
                .build();
        new GuideSequence()
                .add(tip1)
                .add(tip2)
                .show();
    }
}
