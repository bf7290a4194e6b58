/*
 * Shows the signed-in user's treasure-chest entries in a list that is filled by signed POST
 * requests. Pulling to refresh resets the offset to 0 and replaces all rows, while reaching the
 * list footer advances the offset by 30 and appends rows. Each response is parsed in showTreasure
 * or showTreasureReset. A failure with code 1100 repeats the request against the endpoint path the
 * server returned, and an HTTP 302 repeats it unchanged. The page field holds the shared offset,
 * which both the refresh handler and onLoadMore rewrite before calling loadTreasure.
 */
package com.taltetix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.umeng.analytics.MobclickAgent;
import com.taltetix.R;
import com.taltetix.adapter.TreasureAdapter;
import com.taltetix.entity.Entity;
import com.taltetix.utils.application;
import com.taltetix.utils.funna;
import com.taltetix.utils.StatusBarHelper;
import com.taltetix.view.ConfirmDialog;
import com.taltetix.view.footerListView;

/**
 * 活动：我参与的宝箱记录
 */
public class acUserTreasure extends Activity implements com.taltetix.view.LoadMoreListener {
    /**
     * Supplies the user value that is mixed into each request's ticket hash.
     */
    private funna userHelper = new funna();
    private Gson jsonParser = new Gson();

    private footerListView listView;
    private TreasureAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Row offset of the last requested batch; it is 0 for the first batch and grows by 30 with
     * each load-more.
     */
    private int page = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_user_treasure);

        StatusBarHelper.applyStatusBarPadding(this, true);

        StatusBarHelper.setActivityTitle(this, "我参与的宝箱记录");

        //加载UI操作
        listView = findViewById(R.id.listview);
        swipeRefreshLayout = findViewById(R.id.swipe);

        adapter = new TreasureAdapter(this);
        listView.setAdapter(adapter);
        // Registers this activity so the footer list calls onLoadMore when the user reaches the
        // end.
        listView.setListener(this);
        listView.setLoadingView(R.layout.layout_list_footer);
        swipeRefreshLayout.setColorSchemeResources(R.color.themeColor);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting the field first makes later load-more offsets count from the fresh
                // first batch.
                page = 0;
                loadTreasure(page, true, "");
            }
        });

        // 点击退出
        findViewById(R.id.exit_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Entity.winnerJson winner = adapter.getWinner(position);
                // A position with no winner returns null, so the tap does nothing.
                if (winner != null) {
                    showMessage("该期宝箱获奖用户：" + winner.username, false);
                }
            }
        });
        //加载列表
        loadTreasure(page, false, "");
    }

    /**
     * page is a row offset sent as "end", isReset chooses between replacing and appending rows,
     * and rand is an endpoint path that is only used when it has at least 5 characters.
     */
    public void loadTreasure(final int page, final boolean isReset, String rand) {
        String token = application.token;
        // code is the current timestamp and sign is a random 32-character string, so each request
        // hashes to a fresh ticket.
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        // The order of these parts decides the ticket value, and token, code and sign are
        // also sent on their own.
        String ticket = AppUtils.hash("getTreasureRecord" + page + token + code + sign + userHelper.getUser(this));

        //  判断是否是rand值
        String url = rand.length() < 5 ? "listapi.php" : rand;

        // An empty or short rand falls back to listapi.php.
        OkGo.<String>post(application.apiUrl + url)
                .params("id", "getTreasureRecord")
                .params("end", page)
                .params("token", token)
                .params("code", code)
                .params("sign", sign)
                .params("ticket", ticket)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {

                        // On a 302 the same offset and mode are requested again through the
                        // default endpoint, and the spinner and footer stay active until a non-302
                        // reply arrives.
                        if (response.code() == 302) {
                            // 302 时重新请求
                            loadTreasure(page, isReset, "");
                        } else {
                            // Both loading indicators are stopped before parsing, so they clear
                            // even when parsing fails.
                            swipeRefreshLayout.setRefreshing(false);
                            listView.loadComplete();

                            if (isReset) {
                                // 清空并显示数据
                                showTreasureReset(response.body());
                            } else {
                                showTreasure(response.body());
                            }
                        }
                    }
                });
    }

    //显示用户参与列表, 并追加到底部
    public void showTreasure(String json) {
        Entity.userTreasure result;
        try {
            // Any parse exception ends here with a dialog that keeps the activity open.
            result = jsonParser.fromJson(json, Entity.userTreasure.class);
        } catch (Exception e) {
            showMessage("获取记录失败，请下拉刷新重试。", false);
            return;
        }

        if (result == null) {
            showMessage("获取记录失败-2，请下拉刷新重试。", false);
            return;
        }

        // 加载失败，如果是 1100 错误，那么就再次请求一次
        if (result.msg == false) {
            if (result.code == 1100) {
                // 获取远程参数，然后再次请求一次
                Log.i("c", "protect");
                // Drops the first character of the server's rand and uses the rest as the endpoint
                // path; if fewer than 5 characters remain, loadTreasure falls back to listapi.php.
                // The retry reads the page field rather than a parameter.
                loadTreasure(page, false, result.rand.substring(1));
            } else {
                // Other failures in append mode only show a toast, so the rows already loaded stay
                // visible.
                application.MToast(this, result.content);
            }
            return;
        }

        // A success without data leaves the list untouched.
        if (result.data == null) {
            return;
        }

        for (int i = 0; i < result.data.size(); i++) {
            adapter.addTreasure(result.data.get(i));
        }
        // Tells the list that rows were added so it redraws with the appended items.
        adapter.notifyDataSetChanged();
    }

    //显示用户参与列表, 并清除之前所有数据
    public void showTreasureReset(String json) {
        Entity.userTreasure result;
        try {
            result = jsonParser.fromJson(json, Entity.userTreasure.class);
        } catch (Exception e) {
            showMessage("获取记录失败，请下拉刷新重试。", false);
            return;
        }
        if (result == null) {
            showMessage("获取记录失败-2，请下拉刷新重试。", false);
            return;
        }

        // 加载失败，如果是 1100 错误，那么就再次请求一次
        if (result.msg == false) {
            if (result.code == 1100) {
                // 获取远程参数，然后再次请求一次
                Log.i("c", "protect");
                loadTreasure(page, true, result.rand.substring(1));
            } else {
                // In reset mode, other failures show a dialog that closes the activity when
                // confirmed.
                showMessage(result.content, true);
            }
            return;
        }
        if (result.data == null) {
            return;
        }
        // Clearing happens only after a valid data list arrives, so a failed refresh keeps the old
        // rows.
        adapter.clear();
        for (int i = 0; i < result.data.size(); i++) {
            adapter.addTreasure(result.data.get(i));
        }
        // Invalidating, rather than only notifying a change, makes the list rebuild from the
        // replaced rows.
        adapter.notifyDataSetInvalidated();
    }

    /**
     * Shows a single-button dialog; when finish is true, confirming it also closes this activity.
     */
    public void showMessage(String message, final boolean finish) {
        new ConfirmDialog(this)
                .setTitle("提示")
                .setContent(message)
                .setConfirmText("确定")
                .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick(int button, AlertDialog dialog) {
                        dialog.dismiss();

                        if (finish) {
                            finish();
                        }
                    }
                })
                .show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports pause and resume to the analytics agent along with the activity lifecycle.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onLoadMore() {
        // Advances by a fixed 30 rows; for example, the second load-more sends end=60.
        page += 30;
        loadTreasure(page, false, "");
    }

    @Override
    public void onScroll() {

    }
}
