/*
 * Shows a fixed set of labels in a LabelsView and hands the tapped one back to the calling
 * activity as its result. onCreate finds the views, fills labelList from labelsText, then binds
 * the labels and a link under them that runs contactKefu. A label tap stores the text under the
 * "labeltext" extra with result code 12301 and closes the screen. contactKefu reads
 * application.kfqq and opens it either in acWeb or through an ACTION_VIEW intent. Umeng analytics
 * is told of each pause and resume.
 */
package com.taltetix.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.common.util.AppUtils;
import com.donkingliang.labels.LabelsView;
import com.umeng.analytics.MobclickAgent;
import com.taltetix.R;
import com.taltetix.utils.application;
import com.taltetix.utils.StatusBarHelper;

import java.util.ArrayList;

public class acLiveLabels extends Activity {
    private LabelsView labelsView;
    private TextView kefuView;
    private ArrayList<String> labelList = new ArrayList<>();
    /**
     * loadLabels splits this on commas, so each entry becomes one label; for example "a,b" gives
     * two labels.
     */
    private String labelsText = "妹子闲聊,唱歌跳舞,同框互动,杂技表演,互动交友,同城偶遇,户外探险,土味直播,吃播,美食制作,直播卖货,单机游戏,街机拳皇,二次元,王者荣耀,第五人格,绝地求生,英雄联盟,QQ飞车手游,和平精英,CF手游,欢乐斗地主,香肠派对,狼人杀,明日之后,堡垒之夜,球球大作战,穿越火线,地下城与勇士,逆战";
    private String selectedLabel = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_labels);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarHelper.applyStatusBarPadding(this, true);
        StatusBarHelper.setActivityTitle(this, "标签");
        findViewById(R.id.exit_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        labelsView = findViewById(R.id.labels);
        kefuView = findViewById(R.id.kefu);
        // loadLabels must run before initLabelViews, because setLabels reads labelList; both need
        // the views found above.
        loadLabels();
        initLabelViews();
        kefuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contactKefu();
            }
        });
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

    public void contactKefu() {
        String url = null;
        // An [intent] prefix opens the address directly, a [web] prefix opens it in the in-app browser
        if (application.kfqq.contains("[intent]")) {
            url = application.kfqq.replace("[intent]", "");
        } else if (application.kfqq.contains("[web]")) {
            url = application.kfqq.replace("[web]", "");
            Intent webIntent = new Intent();
            webIntent.setClass(this, acWeb.class);
            webIntent.putExtra("url", url);
            webIntent.putExtra("title", "问题反馈");
            startActivity(webIntent);
            return;
        } else {
            // With neither prefix the whole value is used as the address unchanged.
            url = application.kfqq;
        }
        // If no installed app can handle the address, startActivity throws and the user gets a
        // toast instead of a crash.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            application.MToast(this, "启动客服失败，检查你是否安装了微信/手机QQ");
        }
    }

    /**
     * Labels are appended, so a second call would list every label twice.
     */
    public void loadLabels() {
        String[] labels = labelsText.split(",");
        for (int i = 0; i < labels.length; i++) {
            labelList.add(labels[i]);
        }
    }

    public void initLabelViews() {
        kefuView.setText(AppUtils.fromHtml(this, "<u><font color=#039BE5>没有找到你要的标签可以点击这里告诉我们</font></u>"));
        labelsView.setLabels(labelList);
        labelsView.setOnLabelClickListener(new LabelsView.OnLabelClickListener() {
            @Override
            public void onLabelClick(TextView textView, Object label, int position) {
                // The text is read from the tapped view rather than from the label object.
                selectedLabel = textView.getText().toString();
                Intent intent = new Intent();
                intent.putExtra("labeltext", selectedLabel);
                // The caller must check for the custom code 12301, not RESULT_OK, before reading
                // "labeltext".
                setResult(12301, intent);
                finish();
            }
        });
    }
}
