/*
 * Shows a paged list of records, fetched 30 at a time from listapi.php into a footer list with
 * pull-to-refresh. Pull-to-refresh sets pageOffset back to 0 and replaces the list through
 * resetRecords, while the footer's load-more adds 30 and appends through appendRecords. Both paths
 * go through loadRecords. pageOffset is the shared page cursor, and the append path rolls it back
 * when a page fails to parse.
 */
package com.taltetix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;

import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.umeng.analytics.MobclickAgent;
import com.taltetix.R;
import com.taltetix.adapter.RecordAdapter;
import com.taltetix.entity.Entity;
import com.taltetix.utils.StatusBarHelper;
import com.taltetix.utils.application;
import com.taltetix.utils.funna;
import com.taltetix.view.ConfirmDialog;
import com.taltetix.view.footerListView;

public class acRecord extends Activity implements View.OnClickListener, com.taltetix.view.LoadMoreListener {


    private footerListView recordList;
    private RecordAdapter recordAdapter;
    private funna userUtils = new funna();
    private Gson jsonParser = new Gson();
    private SwipeRefreshLayout refreshLayout;

    /**
     * Offset of the last requested page, stepped by 30 and sent as the end parameter.
     */
    private int pageOffset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_money_record);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarHelper.applyStatusBarPadding(this, true);
        StatusBarHelper.setActivityTitle(this, "能量消耗明细");
        findViewById(R.id.exit_layout).setOnClickListener(this);


        recordList = findViewById(R.id.listview);
        refreshLayout = findViewById(R.id.swipe);
        recordAdapter = new RecordAdapter(acRecord.this);
        recordList.setAdapter(recordAdapter);
        recordList.setListener(acRecord.this);
        recordList.setLoadingView(R.layout.layout_list_footer);

        refreshLayout.setColorSchemeResources(R.color.themeColor);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageOffset = 0;
                loadRecords(pageOffset, true, "");
            }
        });
        // The first load appends into the still-empty adapter rather than resetting it.
        loadRecords(pageOffset, false, "");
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

    /*
     * 加载数据
     *
     */
    public void loadRecords(final int offset, final boolean reset, String rand) {
        String urlPart;

        final String id = "getMoneyRecord";
        String token = application.token;

        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);

        // Unlike the upload signature, the offset sits between id and token in the hashed string,
        // so each page gets its own ticket.
        String ticket = AppUtils.hash(id + offset + token + code + sign + userUtils.getUser(this));

        // Same rule as for the upload: a server path of 5 or more characters replaces listapi.php.
        if (rand.length() < 5) {
            urlPart = "listapi.php";
        } else {
            urlPart = rand;
        }

        PostRequest<String> request = OkGo
                .<String>post(application.apiUrl + urlPart)
                .params("id", id)
                .params("end", offset)
                .params("token", token)
                .params("code", code)
                .params("sign", sign)
                .params("ticket", ticket);

        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // A 302 repeats the same page and mode at the default endpoint.
                if (response.code() == 302) {
                    loadRecords(offset, reset, "");
                } else {
                    // The refresh spinner and the footer loader are stopped before parsing, so
                    // they clear even when the body turns out to be invalid.
                    refreshLayout.setRefreshing(false);
                    recordList.loadComplete();
                    if (reset) {
                        resetRecords(response.body());
                    } else {
                        appendRecords(response.body());
                    }
                }
            }

            @Override
            public void onError(Response<String> response) {
                application.alert(acRecord.this, "获取数据失败,请检查网络连接。(" + response.code() + ")", true);
            }
        });
    }


    //向记录列表中追加数据
    public void appendRecords(String json) {
        Entity.moneyRecord result;
        try {
            result = jsonParser.fromJson(json, Entity.moneyRecord.class);
        } catch (Exception ex) {
            // the page was not loaded, so the next load-more asks for it again
            pageOffset -= 30;
            showAlert("获取记录失败，请下拉刷新重试。\n" + json, false);
            return;
        }

        if (result == null) {
            // Same rollback for a null result, which Gson returns for an empty body.
            pageOffset -= 30;
            showAlert("获取记录失败-2，请下拉刷新重试。\n" + json, false);
            return;
        }

        if (!result.msg) {
            if (result.code == 1100) {
                //按返回的地址重新请求
                Log.i("c", "protect");
                // Retries in append mode with the current pageOffset, which still holds the page
                // that was requested.
                loadRecords(pageOffset, false, result.rand.substring(1));
            } else {
                application.MToast(this, result.content);
            }
            return;
        }

        // A missing data list only shows a toast; the adapter is left unchanged.
        if (result.data == null) {
            application.MToast(this, "暂无记录");
            return;
        }

        for (int i = 0; i < result.data.size(); i++) {
            recordAdapter.addItem(result.data.get(i));
        }

        recordAdapter.notifyDataSetChanged();
    }

    //清空记录列表后重新填充数据
    public void resetRecords(String json) {
        // A parse failure here keeps the old list, because clearing happens only after a valid
        // result.
        Entity.moneyRecord result;
        try {
            result = jsonParser.fromJson(json, Entity.moneyRecord.class);
        } catch (Exception ex) {
            showAlert("获取记录失败，请下拉刷新重试。\n" + json, false);
            return;
        }

        if (result == null) {
            showAlert("获取记录失败-2，请下拉刷新重试。\n" + json, false);
            return;
        }

        if (!result.msg) {
            if (result.code == 1100) {
                //按返回的地址重新请求
                Log.i("c", "protect");
                loadRecords(pageOffset, true, result.rand.substring(1));
            } else {
                // On refresh, a failure other than 1100 closes the activity after the alert, while
                // the append path only shows a toast.
                showAlert(result.content, true);
            }
            return;
        }

        if (result.data == null) {
            application.MToast(this, "暂无记录");
            return;
        }

        // Clearing only after all the checks means a failed refresh leaves the current list
        // visible.
        recordAdapter.clearItems();

        for (int i = 0; i < result.data.size(); i++) {
            recordAdapter.addItem(result.data.get(i));
        }

        // Invalidated rather than changed, since the whole data set was replaced.
        recordAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void onLoadMore() {
        // Example: the first page uses pageOffset 0; one load-more asks for end=30, and a second
        // asks for end=60.
        pageOffset += 30;
        loadRecords(pageOffset, false, "");
    }

    @Override
    public void onScroll() {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.exit_layout) {
            finish();
        }
    }

    public void showAlert(String msg, final boolean finish) {
        new ConfirmDialog(this)
                .setTitle("提示")
                .setContent(msg)
                .setConfirmText("确定")
                .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, AlertDialog dialog) {
                        dialog.dismiss();
                        if (finish) {
                            finish();
                        }
                    }
                })
                .show();
    }


}
