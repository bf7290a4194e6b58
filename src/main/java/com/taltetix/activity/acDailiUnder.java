/*
 * Shows a paged list of subordinate records fetched from listapi.php, with a search button that
 * restricts the list to one user id. onCreate builds the views and calls setupList, which wires
 * the adapter and footer list and requests the first page with an empty id. The search dialog
 * resets the offset and reloads for the entered id. Reaching the footer raises the offset by 30
 * and requests the next page with the last searched id. Every response goes through onDataLoaded,
 * which reads the shared fields end and searchedId to decide whether to replace or append rows.
 */
package com.taltetix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.taltetix.R;
import com.taltetix.adapter.ProxyUnderlineAdapter;
import com.taltetix.entity.Entity;
import com.taltetix.utils.application;
import com.taltetix.utils.funna;
import com.taltetix.utils.UserIdInputDialog;
import com.taltetix.utils.StatusBarHelper;
import com.taltetix.view.ConfirmDialog;
import com.taltetix.view.LoadingDialog;
import com.taltetix.view.footerListView;

public class acDailiUnder extends Activity implements
        View.OnClickListener, com.taltetix.view.LoadMoreListener {

    private funna userHelper = new funna();
    private footerListView listView;

    private Gson gson = new Gson();

    // 对话框和进度等
    private LoadingDialog loadingDialog;

    private ProxyUnderlineAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_daili_underling);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // 为状态栏添加高度（实现沉浸式状态栏效果）
        StatusBarHelper.applyStatusBarPadding(this, true);

        // 设置标题
        StatusBarHelper.setActivityTitle(this, "下级列表");
        findViewById(R.id.exit_layout).setOnClickListener(this);

        // Created once here; only the search path shows it, and onDataLoaded dismisses it.
        loadingDialog = new LoadingDialog(this, 0.0F);

        listView = findViewById(R.id.listview);

        searchButton = findViewById(R.id.button);
        searchButton.setOnClickListener(this);

        setupList();
    }

    private Button  searchButton;
    /**
     * Paging offset sent as the end parameter: 0 means a new query, and onLoadMore adds 30 per
     * page, so the third request sends 60.
     */
    private int end = 0;
    /**
     * Stays empty until a search, so paging before any search continues the unfiltered list.
     */
    private String searchedId = "";

    private void setupList() {

        adapter = new ProxyUnderlineAdapter(this);
        listView.setLoadingView(R.layout.layout_list_footer);
        listView.setAdapter(adapter);
        listView.setListener(this);

        adjustTitleBar();

        // end is still 0 here, so onDataLoaded treats this response as a first page and clears the
        // adapter.
        loadData("");
    }

    /** 调整TitleBar高度（沉浸样式） */
    private void adjustTitleBar() {
        if (AppUtils.hasTranslucentStatusBar(this)) {
            View titleView = findViewById(R.id.bar_view);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
            layoutParams.height = AppUtils.getStatusBarHeight(this);
            titleView.setLayoutParams(layoutParams);
        }
    }

    /**数据请求*/
    private void loadData(String userId){
        String token = application.token;
        String time = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        // The ticket hashes the action name, user id, offset, token, timestamp, random sign and
        // userHelper.getUser in this exact order. All of these except the last also go out as
        // separate parameters.
        String ticket = AppUtils.hash("getDailiUnder"+userId+end+token+time+sign+userHelper.getUser(this));
        OkGo.<String>post(application.apiUrl + "listapi.php")
                .params("id", "getDailiUnder")
                .params( "user",userId)
                .params( "end",end)
                .params("token", token)
                .params("code", time)
                .params("sign", sign)
                .params("ticket", ticket)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // Called before parsing so the footer resets even when the response is
                        // rejected below.
                        listView.loadComplete();
                        onDataLoaded(response.body());
                    }
                });
    }
    /**解析数据*/
    private void onDataLoaded(String response){
        // Dismissed first so that every return path below leaves no loading dialog open.
        loadingDialog.dismiss();

        Entity.proxyUnder proxyUnder;
        try{
            proxyUnder = gson.fromJson(response, Entity.proxyUnder.class);
        }catch (Exception ex){
            // Malformed JSON shows the raw body in a dialog; false keeps the activity open.
            showMessageDialog("获取记录失败，请下拉刷新重试。\n" + response, false);
            return;
        }
        if(proxyUnder==null){
            showMessageDialog("获取记录失败-2，请下拉刷新重试。\n" + response, false);
            return;
        }else if(!proxyUnder.msg){
            application.MToast(this,proxyUnder.content);
            return;
        }

        // end 0 marks a new query, either the initial load or a search, so old rows go before new
        // ones are appended. Later pages only append.
        if(end==0){//第一次请求
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        // An empty later page keeps the rows already shown; an empty first page leaves the list
        // cleared.
        if(proxyUnder.data.size() < 1){
            application.MToast(acDailiUnder.this,"未查询到相关下级");
            return;
        }
        for (int i = 0; i < proxyUnder.data.size(); i++){
            adapter.addItem(proxyUnder.data.get(i));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.button) {
            new UserIdInputDialog(this).setUserIdListener(new UserIdInputDialog.UserIdListener() {
                @Override
                public void onUserIdEntered(String userId) {
                    acDailiUnder.this.loadingDialog.show(null, true);
                    // Reset before loadData because loadData reads end into both the request and
                    // the ticket.
                    end = 0;
                    searchedId = userId;
                    loadData(userId);
                }
            }).show();
        } else if (id == R.id.exit_layout) {
            finish();
        }
    }

    @Override
    public void onLoadMore() {
        // Later pages query with the user id last searched for.
        end += 30;
        loadData(searchedId);
    }

    @Override
    public void onScroll() {

    }

    /**
     * When isFinish is true, confirming also closes the activity; every call in this class passes
     * false.
     */
    public void showMessageDialog(String message,boolean isFinish) {
        new ConfirmDialog(this)
                .setTitle("提示")
                .setContent(message)
                .setConfirmText("确定")
                .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick(int buttonType, AlertDialog dialog) {
                        dialog.dismiss();
                        if (isFinish) {
                            finish();
                        }
                    }
                })
                .show();
    }
}
