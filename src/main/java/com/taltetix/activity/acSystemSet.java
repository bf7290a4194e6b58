/*
 * Settings list with three fixed rows, whose positions drive the click switch. Position 0 opens
 * acKwaiLogin, 1 shows application.gg_text in a ServiceTextDialog, and 2 starts downloading the
 * first share_data URL. The account row's subtitle is recomputed in onResume, so returning from
 * the login screen shows the current login without extra wiring.
 */
package com.taltetix.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;
import com.taltetix.R;
import com.taltetix.adapter.SystemSetAdapter;
import com.taltetix.utils.DownloadHelper;
import com.taltetix.utils.StatusBarHelper;
import com.taltetix.utils.application;
import com.taltetix.view.ServiceTextDialog;

/**
 * 软件设置: the account in use (opens the login screen to switch), the latest announcement and the
 * download of the app from its share link.
 */
public class acSystemSet extends Activity {
    private SystemSetAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_set);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarHelper.applyStatusBarPadding(this, true);
        StatusBarHelper.setActivityTitle(this, "软件设置");
        findViewById(R.id.exit_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ListView listView = findViewById(R.id.listview);
        adapter = new SystemSetAdapter(this);
        // The order of these addItem calls fixes the positions used in onItemClick, so inserting a
        // row means updating the switch cases too.
        adapter.addItem(R.drawable.ic_set_account, "当前账号", accountText(), 10);
        adapter.addItem(R.drawable.ic_set_notice, "最新公告", null, 0);
        adapter.addItem(R.drawable.ic_set_download, "下载最新版", null, 10);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        startActivity(new Intent(acSystemSet.this, acKwaiLogin.class));
                        break;
                    case 1:
                        // The dialog's exit button only dismisses it; nothing else changes.
                        new ServiceTextDialog(acSystemSet.this).setOnExitListener(new ServiceTextDialog.ButtonListener() {
                            @Override
                            public void onExit(Dialog dialog) {
                                dialog.dismiss();
                            }
                        }).show(application.gg_text);
                        break;
                    case 2:
                        // The download runs through DownloadHelper, and the toast appears right
                        // away rather than after the download completes.
                        DownloadHelper.downloadFile(acSystemSet.this, application.share_data.get(0).url);
                        application.MToast(acSystemSet.this, "已开始下载，完成后在通知栏点击安装");
                        break;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // back from the login screen: show the account now in use
        adapter.updateSubTitle(0, accountText());
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * When logged in, shows the username with kwaiuser in full-width parentheses, for example
     * "name（12345）". Otherwise it shows a prompt to verify the account.
     */
    private String accountText() {
        return application.login ? application.username + "（" + application.kwaiuser + "）" : "未登录，点击验证账号";
    }
}
