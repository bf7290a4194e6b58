/*
 * Shows a two-page swipeable screen: page 0 is a PhotoFragment and page 1 is a SecondFragment. The
 * user switches pages by swiping or with the two tab buttons, and selectTab restyles the tabs and
 * keeps the pager in step. The activity works directly only with the photo fragment: it forwards
 * activity results to it, refreshes it on every resume, and reloads it when a broadcast with
 * action com.taltetix.WEIXIN_RECEIVER and an int extra type of 1 arrives. initPager runs after the
 * tab buttons are found, because page changes call selectTab on them.
 */
package com.taltetix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.common.util.AppUtils;
import com.umeng.analytics.MobclickAgent;
import com.taltetix.R;
import com.taltetix.adapter.PhotoPagerAdapter;
import com.taltetix.fragment.PhotoFragment;
import com.taltetix.fragment.SecondFragment;
import com.taltetix.utils.StatusBarHelper;

import java.util.ArrayList;
import java.util.List;

public class acPhoto extends FragmentActivity implements View.OnClickListener {

    private ViewPager viewPager;
    /**
     * Created in initPager; callers check it for null before use.
     */
    private PhotoFragment photoFragment;
    private SecondFragment secondFragment;
    private PhotoPagerAdapter pagerAdapter;
    private Button leftTab, rightTab;
    private RefreshReceiver refreshReceiver;
    /**
     * Pager order is fixed here: index 0 is photoFragment and index 1 is secondFragment, and
     * selectTab's positions depend on this order.
     */
    private List<Fragment> fragments = new ArrayList<Fragment>();

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (photoFragment != null) {
            // Only the photo fragment receives the forwarded result; the second page gets nothing
            // from here.
            photoFragment.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_photo);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        StatusBarHelper.applyStatusBarPadding(this, true);
        StatusBarHelper.setActivityTitle(this, "我发布的任务");

        // 退出
        findViewById(R.id.exit_layout).setOnClickListener(this);

        //查找View
        viewPager = findViewById(R.id.page_vp);
        leftTab = findViewById(R.id.tab_left);
        rightTab = findViewById(R.id.tab_right);

        leftTab.setOnClickListener(this);
        rightTab.setOnClickListener(this);

        //注册微信的广播
        refreshReceiver = new RefreshReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.taltetix.WEIXIN_RECEIVER");
        // Registered for the whole life of the activity and released in onDestroy, so reloads
        // reach the photo fragment only while the activity exists.
        registerReceiver(refreshReceiver, intentFilter);

        // 应用状态栏高度
        applyStatusBarHeight();


        //填入ViewPager
        initPager();

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 应用状态栏高度
     */
    private void applyStatusBarHeight() {
        // Only with a translucent status bar is the placeholder bar_view resized to the status
        // bar's height; otherwise it keeps its inflated height. The cast needs bar_view's parent
        // to be a LinearLayout.
        if (AppUtils.hasTranslucentStatusBar(this)) {
            View barView = findViewById(R.id.bar_view);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) barView.getLayoutParams();
            params.height = AppUtils.getStatusBarHeight(this);
            barView.setLayoutParams(params);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        if (photoFragment != null) {
            // Runs on every resume, including the first one right after onCreate, so the photo
            // page refreshes whenever the user comes back.
            photoFragment.refreshData();
        }
    }

    /**
     * 接收微信的广播
     */
    public class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The default of -1 means a broadcast without a type extra is ignored, as is any type
            // other than 1.
            if (intent.getIntExtra("type", -1) == 1 && photoFragment != null) {
                photoFragment.reloadData();
            }
        }
    }


    private void initPager() {
        photoFragment = new PhotoFragment();
        secondFragment = new SecondFragment();

        fragments.add(photoFragment);
        fragments.add(secondFragment);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // Starts on the photo page, index 0.
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // Keeps the tab styling in step with swipes; selectTab then sets the page that is
                // already shown.
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });
    }

    /**
     * 选择 TAB
     */
    public void selectTab(final int position) {
        // The selected tab gets its ...2 background and #7048F8 text, and the other tab gets its
        // normal background and white text. Positions other than 0 and 1 leave both tabs unchanged
        // but still reach setCurrentItem.
        switch (position) {
            case 0:
                leftTab.setBackgroundResource(R.drawable.bg_tab_left2);
                leftTab.setTextColor(Color.parseColor("#7048F8"));
                rightTab.setBackgroundResource(R.drawable.bg_tab_normal_right);
                rightTab.setTextColor(Color.parseColor("#FFFFFF"));
                break;
            case 1:
                leftTab.setBackgroundResource(R.drawable.bg_tab_normal_left);
                leftTab.setTextColor(Color.parseColor("#FFFFFF"));
                rightTab.setBackgroundResource(R.drawable.bg_tab_right2);
                rightTab.setTextColor(Color.parseColor("#7048F8"));
                break;
        }
        // Needed for tab clicks, which arrive here before the pager has moved; after a swipe it
        // targets the page already shown.
        viewPager.setCurrentItem(position);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.exit_layout:
                finish();
                break;
            case R.id.tab_left:
                selectTab(0);
                break;
            case R.id.tab_right:
                selectTab(1);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //注销广播的接收器
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, and the empty catch ignores that or any other exception. Nulling the
            // field drops the reference.
            unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        } catch (Exception e) {
        }
    }
}
