/*
 * Shows a ranking list that is fetched in blocks from listapi.php with id getRanking and parsed
 * with Gson in parseRanking. Each successful response copies the requesting user's own fields into
 * userInfo and application.rankingSetData. On the first or a refreshed page, the first ranked
 * entry becomes the header user and leaves the list, and the remaining entries are added to the
 * adapter. offset and refreshing steer paging: pull-to-refresh resets offset to 0 and replaces the
 * list, while reaching the end adds 30 and appends. Failures end in a confirm dialog, a toast or
 * the error layout.
 */
package com.taltetix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.umeng.analytics.MobclickAgent;
import com.taltetix.R;
import com.taltetix.adapter.RankingAdapter;
import com.taltetix.entity.Entity;
import com.taltetix.utils.application;
import com.taltetix.utils.funna;
import com.taltetix.utils.StatusBarHelper;
import com.taltetix.view.ConfirmDialog;
import com.taltetix.view.LoadingDialog;
import com.taltetix.view.RankingDialog;
import com.taltetix.view.footerListView;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * 达人排行榜
 */
public class acRanking extends Activity implements View.OnClickListener, com.taltetix.view.LoadMoreListener {

    private footerListView listView;
    private RankingAdapter rankingAdapter;
    private LoadingDialog loadingDialog;
    private LinearLayout errorLayout;
    private SwipeRefreshLayout swipeRefresh;
    private Button sysButton;
    private View topView;
    private TopViewHolder topHolder;
    private funna funnaHelper = new funna();
    private Gson jsonParser = new Gson();
    /**
     * Sent as the end parameter; it starts at 0, goes back to 0 on refresh and grows by 30 on each
     * load more, so 0, 30, 60.
     */
    private int offset = 0;
    /**
     * firstLoad stays true until the first non-empty page is handled; refreshing is true from a
     * pull-to-refresh until its page is handled. Together they decide whether a response replaces
     * the header and clears the list.
     */
    private boolean firstLoad = true, refreshing = false;
    private Entity.RankingUserClass userInfo = new Entity.RankingUserClass(); //我的数据
    private TopUser topUser = new TopUser(); //达人排行榜顶部的数据

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        StatusBarHelper.applyStatusBarPadding(this, true);
        StatusBarHelper.setActivityTitle(this, "达人排行榜");

        // 退出
        findViewById(R.id.exit_layout).setOnClickListener(this);

        // 初始化控件
        listView = findViewById(R.id.listview);
        errorLayout = findViewById(R.id.error_layout);
        sysButton = findViewById(R.id.sys_btn);
        swipeRefresh = findViewById(R.id.swipe);

        // 应用状态栏高度
        applyStatusBarHeight();

        // 初始化各个View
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
    }

    /**
     * 应用状态栏高度
     */
    private void applyStatusBarHeight() {
        // Sizes bar_view to the status bar only when the bar is translucent; the cast needs a
        // LinearLayout parent.
        if (AppUtils.hasTranslucentStatusBar(this)) {
            View barView = findViewById(R.id.bar_view);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) barView.getLayoutParams();
            params.height = AppUtils.getStatusBarHeight(this);
            barView.setLayoutParams(params);
        }
    }

    private void initViews() {
        swipeRefresh.setColorSchemeResources(R.color.themeColor);
        loadingDialog = new LoadingDialog(this, 0.0F);
        rankingAdapter = new RankingAdapter(this);
        topHolder = new TopViewHolder();
        // Inflated without a parent and added as the list header, so it scrolls with the rows and
        // shifts every adapter position by one.
        topView = getLayoutInflater().inflate(R.layout.layout_ranking_listview_topview, null);
        topHolder.backImage = topView.findViewById(R.id.back_images);
        topHolder.userImage = topView.findViewById(R.id.user_images);
        topHolder.fansNumView = topView.findViewById(R.id.fans_num);
        topHolder.zanNumView = topView.findViewById(R.id.zan_num);
        topHolder.actionButton = topView.findViewById(R.id.button1);
        topHolder.actionButton.setOnClickListener(this);
        sysButton.setOnClickListener(this);

        listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        listView.addHeaderView(topView);
        listView.setLoadingView(R.layout.layout_list_footer);
        listView.setAdapter(rankingAdapter);
        listView.setListener(this);

        // 加载排行榜
        loadingDialog.show(null, true);
        // This first load shows a loading dialog; parseRanking or onError dismisses it.
        loadRanking(false);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts from the first block, and refreshing tells parseRanking to
                // replace the header user and clear the old rows.
                offset = 0;
                refreshing = true;
                loadRanking(false);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // the header and the footer are no rows of the adapter
                if (position < 1 || position > rankingAdapter.getCount()) return;
                // Rows sit one below the header, so each getter reads adapter index position - 1;
                // for example, list position 3 reads adapter item 2.
                new RankingDialog(acRanking.this)
                        .setAvatarUrl(rankingAdapter.getPortImage(position - 1))
                        .setDouyinAccount(rankingAdapter.getDouUserId(position - 1))
                        .setLinkUrl(rankingAdapter.getGifUserId(position - 1))
                        .setFansNum(rankingAdapter.getFansNum(position - 1))
                        .setZanNum(rankingAdapter.getZanNum(position - 1))
                        .show();
            }
        });
    }

    /**
     * 显示错误布局
     */
    public void showError() {
        // Reached only when the very first page is empty; the status bar background is switched
        // along with it.
        errorLayout.setVisibility(View.VISIBLE);
        StatusBarHelper.setStatusBarBackground(this, false);
    }

    /**
     * 显示达人排行榜顶部的用户信息
     */
    public void showTopUser() {
        swipeRefresh.setVisibility(View.VISIBLE);
        // Fills the header from topUser, so topUser must be set before this call.
        Glide.with(this).load(topUser.images).placeholder(R.drawable.ic_user_ranking).centerCrop().diskCacheStrategy(DiskCacheStrategy.SOURCE).error(R.drawable.ic_user_ranking).into(topHolder.backImage);
        Glide.with(this).load(topUser.portImage).placeholder(R.drawable.ic_user_mr).into(topHolder.userImage);
        topHolder.fansNumView.setText(topUser.fansNum);
        topHolder.zanNumView.setText(topUser.zanNum);
        StatusBarHelper.setStatusBarBackground(this, true);
    }

    /**
     * 加载达人排行榜
     *
     * @param loadMore 是否加载更多
     */
    private void loadRanking(final boolean loadMore) {
        String token = application.token;
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        // code is the current timestamp and sign is a random 32-character string. ticket hashes,
        // in order, the request id, offset, token, code, sign and funnaHelper.getUser, and all of
        // these go out as parameters except the user value.
        String ticket = AppUtils.hash("getRanking" + offset + token + code + sign + funnaHelper.getUser(this));

        OkGo.<String>post(application.apiUrl + "listapi.php")
                .params("id", "getRanking").params("end", offset).params("token", token)
                .params("code", code).params("sign", sign).params("ticket", ticket)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(final Response<String> response) {
                        // The refresh spinner and the list's load-more footer are both stopped
                        // before parsing, whatever the body holds.
                        swipeRefresh.setRefreshing(false);
                        listView.loadComplete();
                        parseRanking(response.body(), loadMore);
                    }

                    @Override
                    public void onError(final Response<String> response) {
                        super.onError(response);
                        // A network error dismisses the loading dialog and shows the HTTP code in
                        // a dialog that closes the activity once confirmed.
                        loadingDialog.dismiss();
                        showMessage("网络不太稳定，内容加载失败(" + response.code() + ")", true);
                    }
                });
    }

    private void parseRanking(String jsonString, boolean loadMore) {
        // Dismissed first so that every return path below leaves no loading dialog showing.
        loadingDialog.dismiss();
        Entity.Ranking pageData;
        try {
            // A parse exception shows the raw body in a dialog that keeps the activity open, so
            // the user can pull to refresh.
            pageData = jsonParser.fromJson(jsonString, Entity.Ranking.class);
        } catch (Exception e) {
            showMessage("获取数据失败，请下拉刷新重试。\n" + jsonString, false);
            return;
        }
        if (pageData == null) {
            showMessage("获取数据失败-2，请下拉刷新重试。\n" + jsonString, false);
            return;
        } else if (!pageData.msg) {
            application.MToast(this, pageData.content);
            return;
        }

        // The user's own fields are copied on every successful response, including load more, and
        // published through application.rankingSetData.
        userInfo.mc = pageData.mc;
        userInfo.is_hotpay = pageData.is_hotpay;
        userInfo.username = pageData.username;
        userInfo.images = pageData.images;
        userInfo.port_image = pageData.port_image;
        userInfo.gif_userid = pageData.gif_userid;
        userInfo.zan_num = pageData.zan_num;
        userInfo.fans_num = pageData.fans_num;
        userInfo.is_color = pageData.is_color;
        application.rankingSetData = userInfo;

        // A null or empty list shows the error layout only on the first load. On later pages it
        // just ends loading.
        if (pageData.data == null || pageData.data.isEmpty()) {
            if (firstLoad) showError();
            return;
        }

        // This reads as firstLoad || (refreshing && !loadMore) because && binds tighter. For
        // example, a first page of 5 entries puts entry 0 in the header and 4 rows in the list,
        // while a load more keeps the header and appends all of its entries.
        if (firstLoad || refreshing && !loadMore) {
            topUser.userId = pageData.data.get(0).userid;
            topUser.userName = pageData.data.get(0).username;
            topUser.images = pageData.data.get(0).images;
            topUser.portImage = pageData.data.get(0).port_image;
            topUser.gifUserId = pageData.data.get(0).gif_userid;
            topUser.douUserId = pageData.data.get(0).dou_userid;
            topUser.zanNum = pageData.data.get(0).zan_num;
            topUser.fansNum = pageData.data.get(0).fans_num;

            showTopUser();
            // Removed so the header user does not also appear as the first row.
            pageData.data.remove(0);
        }

        // A refresh reloads from offset 0 (its first entry is the header again) and replaces the list.
        if (refreshing && !loadMore) {
            rankingAdapter.clear();
        }
        for (int i = 0; i < pageData.data.size(); i++) {
            rankingAdapter.addItem(pageData.data.get(i));
        }
        rankingAdapter.notifyDataSetChanged();

        // An is_hotpay of 1 labels the button as settings; any other value labels it as joining
        // the ranking.
        if (userInfo.is_hotpay != 1) {
            sysButton.setText("上榜");
        } else {
            sysButton.setText("设置");
        }

        // Reached only after a non-empty page has been handled; failures and an empty page return
        // earlier and leave both flags as they were.
        firstLoad = false;
        refreshing = false;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.exit_layout:
                finish();
                break;
            case R.id.button1:
                try {
                    // Opens the header user's gifUserId as a URI with ACTION_VIEW; if nothing can
                    // handle it, startActivity throws and the toast is shown instead.
                    Uri uri = Uri.parse(topUser.gifUserId);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    application.MToast(this, "无法打开应用，你是否已安装了快手？");
                }
                break;
            case R.id.sys_btn:
                Intent intent = new Intent();
                intent.setClass(this, acRankingSet.class);
                // Sends an empty string when no header user has been loaded yet.
                intent.putExtra("firstUser", topUser.userId == null ? "" : topUser.userId);
                startActivity(intent);
                // The ranking screen closes only for users whose is_hotpay is not 1; otherwise it
                // stays open behind the settings screen.
                if (userInfo.is_hotpay != 1) {
                    finish();
                }
                break;
        }
    }

    /**
     * finishAfter closes the activity once the dialog button is pressed; the which argument is
     * ignored.
     */
    public void showMessage(final String message, final boolean finishAfter) {
        new ConfirmDialog(this)
                .setTitle("提示")
                .setContent(message)
                .setConfirmText("确定")
                .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick(final int which, final AlertDialog dialog) {
                        dialog.dismiss();
                        if (finishAfter) {
                            finish();
                        }
                    }
                }).show();
    }

    @Override
    public void onLoadMore() {
        // Moves to the next block 30 entries further on, and loadMore = true makes parseRanking
        // append rather than replace.
        offset += 30;
        loadRanking(true);
    }

    @Override
    public void onScroll() {
        // 顶部视图滚出一定距离后切换状态栏背景
        if (Math.abs(topView.getTop()) >= 310)
            StatusBarHelper.setStatusBarBackground(this, false);
        else {
            StatusBarHelper.setStatusBarBackground(this, true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // 消除加载框
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * The header user, filled from the first entry of the first or a refreshed page, with values
     * kept as the parsed strings.
     */
    private class TopUser {
        public String userId;
        public String userName;
        public String images;
        public String portImage;
        public String gifUserId;
        public String douUserId;
        public String zanNum;
        public String fansNum;
    }

    private class TopViewHolder {
        public ImageView backImage;
        public CircleImageView userImage;
        public TextView fansNumView;
        public TextView zanNumView;
        public Button actionButton;
    }
}
