/*
 * Edits a list of custom comment texts that arrives as the string-array extra customizeCommString
 * and is sent back under the same key. CustomizeAdapter holds the list. Items are added one at a
 * time through CommentDialog, replaced all at once through CategoryDialog, and removed by tapping
 * a row. The confirm button returns the adapter's items with result code 1254 and finishes.
 */
package com.taltetix.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.common.util.AppUtils;
import com.umeng.analytics.MobclickAgent;
import com.taltetix.R;
import com.taltetix.adapter.CustomizeAdapter;
import com.taltetix.utils.CategoryDialog;
import com.taltetix.utils.CommentDialog;
import com.taltetix.utils.StatusBarHelper;
import com.taltetix.utils.application;

import java.util.List;

public class acCustomize extends Activity implements View.OnClickListener {
    private ListView listView;
    private CustomizeAdapter customizeAdapter;
    private TextView addcomm, addfenleicomm;
    private Button confirmButton;
    private String[] allcomm = {};

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customize_comm);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarHelper.applyStatusBarPadding(this, true);
        StatusBarHelper.setActivityTitle(this, "");
        findViewById(R.id.exit_layout).setOnClickListener(this);
        listView = findViewById(R.id.listview);
        addcomm = findViewById(R.id.addcomm);
        addfenleicomm = findViewById(R.id.addfenleicomm);
        confirmButton = findViewById(R.id.button);
        confirmButton.setOnClickListener(this);
        addcomm.setOnClickListener(this);
        addfenleicomm.setOnClickListener(this);
        addcomm.setText(AppUtils.fromHtml(this, ""));
        addfenleicomm.setText(AppUtils.fromHtml(this, ""));

        customizeAdapter = new CustomizeAdapter(this);
        listView.setAdapter(customizeAdapter);
        // A missing extra gives null, which the loop condition tolerates by adding nothing.
        allcomm = getIntent().getStringArrayExtra("customizeCommString");
        for (int i = 0; allcomm != null && i < allcomm.length; i++) {
            customizeAdapter.addItem(allcomm[i]);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                    long id) {
                // A tap deletes the row at once, with no confirmation.
                customizeAdapter.removeItem(position);
            }
        });
        adjustBarHeight();
    }

    /**
     * Only when the status bar is translucent, bar_view is resized to the status bar height. The
     * cast requires bar_view's parent to be a LinearLayout.
     */
    private void adjustBarHeight() {
        if (AppUtils.hasTranslucentStatusBar(this)) {
            View bar = findViewById(R.id.bar_view);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bar.getLayoutParams();
            params.height = AppUtils.getStatusBarHeight(this);
            bar.setLayoutParams(params);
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

    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.addcomm:
                // The 30-item cap is checked before the dialog opens, so at 30 items no dialog
                // appears.
                if (customizeAdapter.getCount() >= 30) {
                    application.MToast(this, "最多添加30条自定义内容");
                    return;
                }
                new CommentDialog(this)
                        .setListener(new CommentDialog.OnCommentListener() {
                            @Override
                            public void onSubmit(String content) {
                                // Duplicates are checked before length, so a repeated short text
                                // gets the duplicate message. Length counts UTF-16 chars, so a
                                // two-character text such as "好的" is rejected.
                                if (customizeAdapter.containsItem(content)) {
                                    application.MToast(acCustomize.this, "已添加过该内容，不可重复添加");
                                } else if (content.length() < 3) {
                                    application.MToast(acCustomize.this, "评论内容不得小于3个文字");
                                } else {
                                    customizeAdapter.addItem(content);
                                    // Scrolls to the new last row so the added item is visible.
                                    listView.setSelection(customizeAdapter.getCount() - 1);
                                }
                            }
                        }).show();
                break;
            case R.id.addfenleicomm:
                new CategoryDialog(this)
                        .setListener(new CategoryDialog.CategoryListener() {
                            @Override
                            public void onCategorySelected(List<String> categories) {
                                // A category choice replaces the whole list. The adapter is
                                // cleared and each selected category is added in order, without
                                // the 30-item check used for single additions.
                                customizeAdapter.clear();
                                for (int i = 0; i < categories.size(); i++) {
                                    customizeAdapter.addItem(categories.get(i));
                                }
                                application.MToast(acCustomize.this, "");
                            }
                        }).show();
                break;
            case R.id.button:
                // The result is returned for an empty list or one with five or more items, while
                // one to four items keeps the screen open with a toast. For example, 3 items stay,
                // and 0 or 5 are returned.
                if (customizeAdapter.getItems().length < 1 || customizeAdapter.getItems().length >= 5) {
                    intent = new Intent();
                    intent.putExtra("customizeCommString", customizeAdapter.getItems());
                    setResult(1254, intent);
                    finish();
                } else {
                    application.MToast(this, "");
                }
                break;
            case R.id.exit_layout:
                finish();
                break;
        }
    }

}
