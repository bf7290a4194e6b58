/*
 * Shows the VIP screen. The user's level comes from comparing application.svip_exp with the
 * ascending thresholds in application.userExp. The header then shows progress toward the next
 * threshold. The list gets one row per level, with its privilege text from
 * application.svipPrivileArrs when that has an entry.
 */
package com.taltetix.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.taltetix.R;
import com.taltetix.adapter.PrivilegeAdapter;
import com.taltetix.utils.StatusBarHelper;
import com.taltetix.utils.application;

/**
 * VIP特权: the user's level and experience, and each level with the experience it needs and
 * its privilege (whether posting a task needs the daily share first).
 */
public class acSvip extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_svip);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarHelper.applyStatusBarPadding(this, true);
        StatusBarHelper.setActivityTitle(this, "VIP特权");
        findViewById(R.id.exit_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // highest level whose required experience has been reached
        int top = application.userExp.size() - 1;
        // The scan runs from the top down and stops at the first threshold reached. With
        // thresholds 0, 100, 300 and 150 exp, i=2 fails and i=1 passes, so level is 1. If no
        // threshold is reached, level stays 0.
        int level = 0;
        for (int i = top; i >= 0; i--) {
            if (application.svip_exp >= application.userExp.get(i)) {
                level = i;
                break;
            }
        }
        ((ImageView) findViewById(R.id.vip_logo)).setImageResource(vipIcon(level));
        TextView expText = findViewById(R.id.vip_exp);
        // The last level has no next threshold, so the remaining experience is replaced by a
        // top-level note.
        if (level == top) {
            expText.setText(application.svip_exp + "/--   您已升到顶级，享受最高特权");
        } else {
            int next = application.userExp.get(level + 1);
            // With 150 exp and a next threshold of 300, this reads "150/300" and asks for 150 more
            // points.
            expText.setText(application.svip_exp + "/" + next + "   [ 还需要" + (next - application.svip_exp) + "点经验升级 ]");
        }

        ListView listView = findViewById(R.id.listview);
        PrivilegeAdapter adapter = new PrivilegeAdapter(this);
        listView.setAdapter(adapter);
        for (int i = 0; i <= top; i++) {
            String privilege = null;
            // Levels beyond the privilege list, or all levels when it is null, get a null
            // privilege. lock_task 1 means the user must share once per day before posting a task.
            if (application.svipPrivileArrs != null && i < application.svipPrivileArrs.size()) {
                privilege = application.svipPrivileArrs.get(i).lock_task == 1 ? "每天分享一次后才能发布任务" : "免分享，随时发布任务";
            }
            adapter.addItem(vipIcon(i), "VIP" + i + (i == level ? "（当前等级）" : ""),
                    "所需经验：" + application.userExp.get(i), privilege);
        }
    }

    /**
     * Looks up the drawable ic_vip_<level> by name; a level without such a drawable gives 0.
     */
    private int vipIcon(int level) {
        return getResources().getIdentifier("ic_vip_" + level, "drawable", getPackageName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
