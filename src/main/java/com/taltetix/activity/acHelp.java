/*
 * Shows a help list of name/value pairs loaded from html/help.json under application.apiUrl, plus
 * a button that opens customer service. onCreate wires the views and starts loadHelpList, whose
 * success hands the body to parseHelpList to fill the HelpListAdapter, while an error only closes
 * the loading dialog. contactService picks its target from a marker prefix in application.kfqq.
 * Page pause and resume are reported to MobclickAgent.
 */
package com.taltetix.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.umeng.analytics.MobclickAgent;
import com.taltetix.R;
import com.taltetix.adapter.HelpListAdapter;
import com.taltetix.entity.Entity;
import com.taltetix.utils.application;
import com.taltetix.utils.StatusBarHelper;
import com.taltetix.view.LoadingDialog;

import java.util.List;

/**
 * 描述	      ：帮助详情页
 */
public class acHelp extends Activity {

	private LoadingDialog loadingDialog;
	private ListView listView;
	private HelpListAdapter adapter;
	/**
	 * Holds the last parsed list; it stays null until a response has been parsed.
	 */
	private List<Entity.helpJson> helpList;
	private Gson gson = new Gson();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 为状态栏添加高度（实现沉浸式状态栏效果）
		StatusBarHelper.applyStatusBarPadding(this, true);
		
		// 设置标题
		StatusBarHelper.setActivityTitle(this, "疑问解答");

		findViewById(R.id.exit_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				contactService();
			}
		});

		loadingDialog = new LoadingDialog(this, 0.0F);
		listView = findViewById(R.id.listview);
		adapter = new HelpListAdapter(this,listView);
		listView.setAdapter(adapter);
		loadHelpList();

		adjustTitleBar();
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

	/** 调整TitleBar高度（沉浸样式） */
	private void adjustTitleBar() {
		if (AppUtils.hasTranslucentStatusBar(this)) {
			View titleView = findViewById(R.id.bar_view);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
			layoutParams.height = AppUtils.getStatusBarHeight(this);
			titleView.setLayoutParams(layoutParams);
		}
	}

	public void loadHelpList() {
		loadingDialog.show(null, true);

		OkGo.<String>get(application.apiUrl + "html/help.json")
				.execute(new StringCallback() {
					@Override
					public void onSuccess(Response<String> response) {
						parseHelpList(response.body());
					}

					@Override
					public void onError(Response<String> response) {
						loadingDialog.dismiss();
					}
				});
	}

	public void parseHelpList(String json) {
		// Dismissed before parsing so the failure returns below leave no dialog showing.
		loadingDialog.dismiss();
		try{
			// A TypeToken keeps the generic element type, which erasure would lose, so Gson builds
			// Entity.helpJson objects rather than maps.
			helpList = gson.fromJson(json, new TypeToken<List<Entity.helpJson>>() {}.getType());
		}catch (Exception ex){
			application.MToast(this,"读取数据失败，请重试");
			return;
		}

		// Gson returns null for an empty body instead of throwing, so this separate message covers
		// that case.
		if (helpList == null) {
			application.MToast(this,"读取数据失败-2，请重试");
		} else {
			for (int i = 0; i < helpList.size(); i++) {
				// Entries are added in JSON array order, each as its name and value.
				adapter.addItem(helpList.get(i).name,helpList.get(i).value);
			}
		}
	}

	/**
	 * 描述	     ：联系客服
	 */
	public void contactService(){
		String webUrl;
		// A "[intent]" marker is stripped and the rest opened as a VIEW URI below. "[web]" is
		// stripped and the rest opened in acWeb, so "[web]x" loads "x" there. Any other value is
		// used as the URI unchanged.
		if(application.kfqq.contains("[intent]")){
			webUrl = application.kfqq.replace("[intent]","");
		}else if(application.kfqq.contains("[web]")){
			webUrl = application.kfqq.replace("[web]","");
			Intent intent = new Intent();
			intent.setClass(acHelp.this, acWeb.class);
			intent.putExtra("url", webUrl);
			intent.putExtra("title", "问题反馈");
			startActivity(intent);
			return;
		}else {
			webUrl = application.kfqq;
		}
		try{
			Intent intent=new Intent("android.intent.action.VIEW", Uri.parse(webUrl));
			startActivity(intent);
		}catch(Exception ex){
			application.MToast(this,"启动客服失败，检查你是否安装了微信/手机QQ");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closing the dialog on stop keeps it from staying on screen while the activity is in the
		// background.
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

}
