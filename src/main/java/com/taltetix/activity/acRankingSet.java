/*
 * Shows and edits the current user's ranking profile, read from the shared
 * application.rankingSetData cache. The page offers four paid or server-backed actions: opening
 * the ranking listing, the special card colour, a profile refresh, and a payment status check.
 * Every request is built the same way: a timestamp code, a 32-character random sign, and a ticket
 * hashed from action id, token, code, sign and stored user. A 302 reply resends the request to the
 * default path, and reply code 1100 resends it to a path taken from the reply's rand field. When
 * the opening request reports a shortfall (code 8000), the pay dialog opens, and PayCallback then
 * leads to requestPayStatus, either at once or on the next onResume through needsRefresh.
 */
package com.taltetix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.umeng.analytics.MobclickAgent;
import com.taltetix.R;
import com.taltetix.entity.Entity;
import com.taltetix.utils.application;
import com.taltetix.utils.funna;
import com.taltetix.utils.PayDialog;
import com.taltetix.utils.StatusBarHelper;
import com.taltetix.view.ConfirmDialog;
import com.taltetix.view.LoadingDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;

/**
 * Acts as the click listener for every interactive view; exit_layout is wired in onCreate and the
 * rest in refreshPage.
 */
public class acRankingSet extends Activity implements View.OnClickListener{

	/**
	 * One dialog reused for every shortfall offer; showPayDialog reconfigures it each time.
	 */
	private PayDialog payDialog;

	private CircleImageView avatarImage;

	private TextView usernameText,fansNumText,zanNumText,colorStatusText,backImageStatusText;

	private Button openButton,updateButton;

	private ImageView colorImage,backImage;

	private LinearLayout fansFaqLayout,zanFaqLayout,colorLayout,backImageLayout,errorLayout;

	/**
	 * Supplies the user value appended last to every ticket hash, so a request and its ticket
	 * always use the same user.
	 */
	private funna userStore = new funna();

	private Gson jsonParser = new Gson();

	/**
	 * Shared by all four requests: shown right after each request is queued, dismissed by every
	 * handler and onError, and again in onStop.
	 */
	private LoadingDialog loadingDialog;

	/**
	 * Set by PayCallback.onPaying and consumed once by onResume, which clears it before querying
	 * so a later resume does not query twice.
	 */
	private boolean needsRefresh = false;

	/**
	 * Compared with application.userid when the background row is clicked; an empty value also
	 * allows opening the upload screen.
	 */
	private String firstUser = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ranking_set);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		StatusBarHelper.applyStatusBarPadding(this, true);
		StatusBarHelper.setActivityTitle(this, "资料设置");
		findViewById(R.id.exit_layout).setOnClickListener(this);

		avatarImage = findViewById(R.id.user_images);
		usernameText = findViewById(R.id.username);
		fansNumText = findViewById(R.id.fans_num);
		zanNumText = findViewById(R.id.zan_num);
		colorStatusText = findViewById(R.id.is_color_textview);
		backImageStatusText = findViewById(R.id.back_images_textview);

		openButton = findViewById(R.id.button1);
		updateButton = findViewById(R.id.button4);

		colorImage = findViewById(R.id.is_color_images);
		backImage = findViewById(R.id.back_images_images);

		fansFaqLayout = findViewById(R.id.fans_faq);
		zanFaqLayout = findViewById(R.id.zan_faq);
		colorLayout = findViewById(R.id.is_color_kt);
		backImageLayout = findViewById(R.id.back_images_kt);
		errorLayout = findViewById(R.id.error_layout);

		loadingDialog = new LoadingDialog(this, 0.0F);
		payDialog = new PayDialog(this);

		firstUser = getIntent().getStringExtra("firstUser");

		// Must run after the views are bound; it may finish the activity and return early when the
		// cache is missing.
		refreshPage();

		adjustBarHeight();

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Only with a translucent status bar does bar_view get resized to the status bar height,
	 * pushing content below it; otherwise its layout height stays.
	 */
	private void adjustBarHeight() {
		if (AppUtils.hasTranslucentStatusBar(this)) {
			View barView = findViewById(R.id.bar_view);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) barView.getLayoutParams();
			layoutParams.height = AppUtils.getStatusBarHeight(this);
			barView.setLayoutParams(layoutParams);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Runs on every resume so the status reflects an upload made in acRankingUpdate.
		if(application.rankingSetData.images == null || application.rankingSetData.images.equals("")) {
			backImageStatusText.setText("未上传");
			backImageStatusText.setTextColor(Color.parseColor("#f98446"));
			backImage.setImageResource(R.drawable.ic_ranking_set_color_0);
		} else {
			backImageStatusText.setText("已上传");
			backImageStatusText.setTextColor(Color.parseColor("#81c645"));
			backImage.setImageResource(R.drawable.ic_ranking_set_color_1);
		}
		// 需要时重新查询支付状态
		if(needsRefresh) {
			// Cleared before the query so that a failed or slow query is not repeated on the next
			// resume.
			needsRefresh = false;
			payDialog.dismissWait();
			requestPayStatus("");
		}
	}

	/**
	 * Listeners are attached before the is_hotpay check, so the open button and rows stay
	 * clickable even when the profile is not opened. In that case errorLayout is shown, the button
	 * label carries the fansData.hotpay price, and the profile fields are left unfilled.
	 */
	public void refreshPage() {
		if(application.rankingSetData == null) {
			application.MToast(this, "打开页面失败，数据为空");
			finish();
			return;
		}
		// 添加点击事件
		openButton.setOnClickListener(this);
		updateButton.setOnClickListener(this);

		fansFaqLayout.setOnClickListener(this);
		zanFaqLayout.setOnClickListener(this);
		colorLayout.setOnClickListener(this);
		backImageLayout.setOnClickListener(this);

		if(application.rankingSetData.is_hotpay != 1) {
			errorLayout.setVisibility(View.VISIBLE);
			openButton.setText("确认开通，" + application.fansData.hotpay + "能量");
			return;
		}
		Glide.with(this).load(application.rankingSetData.port_image).placeholder(R.drawable.ic_user_mr).into(avatarImage);
		usernameText.setText(application.rankingSetData.username);
		fansNumText.setText(application.rankingSetData.fans_num);
		zanNumText.setText(application.rankingSetData.zan_num);
		if(application.rankingSetData.is_color != 1) {
			colorStatusText.setText("点击开通");
			colorStatusText.setTextColor(Color.parseColor("#f98446"));
			colorImage.setImageResource(R.drawable.ic_ranking_set_color_0);
		} else {
			colorStatusText.setText("已开通");
			colorStatusText.setTextColor(Color.parseColor("#81c645"));
			colorImage.setImageResource(R.drawable.ic_ranking_set_color_1);
		}
		// A null and an empty images value both count as not uploaded, matching the check in
		// onResume.
		if(application.rankingSetData.images == null) {
			backImageStatusText.setText("未上传");
			backImageStatusText.setTextColor(Color.parseColor("#f98446"));
			backImage.setImageResource(R.drawable.ic_ranking_set_color_0);
		} else if(application.rankingSetData.images.equals("")) {
			backImageStatusText.setText("未上传");
			backImageStatusText.setTextColor(Color.parseColor("#f98446"));
			backImage.setImageResource(R.drawable.ic_ranking_set_color_0);
		} else {
			backImageStatusText.setText("已上传");
			backImageStatusText.setTextColor(Color.parseColor("#81c645"));
			backImage.setImageResource(R.drawable.ic_ranking_set_color_1);
		}
	}

	/**
	 * Sends the KTrankingColor action; on success the colour row switches to enabled.
	 */
	public void requestRankingColor(String newUrl) {
		String token = application.token;
		String code = Long.toString(AppUtils.getTimestamp());
		String sign = AppUtils.randomString(false, 32);
		String ticket = AppUtils.hash(("KTrankingColor" + token + code + sign + userStore.getUser(this)));
		// Any path under 5 characters falls back to myuser.php, so "" from a click or a 302 retry
		// gives apiUrl + "myuser.php".
		if(newUrl.length()<5) newUrl = "myuser.php";
		PostRequest postRequest = OkGo.post(application.apiUrl+newUrl)
				.params("id","KTrankingColor")
				.params("token",token)
				.params("code",code)
				.params("sign",sign)
				.params("ticket",ticket);
		postRequest.execute(new StringCallback(){
			@Override
			public void onSuccess(Response<String> response) {
				// When code() gives 302 the whole request is rebuilt with an empty path, so it goes
				// to the default path with new code, sign and ticket.
				if(response.code()==302) {
					requestRankingColor("");
				} else {
					handleRankingColor(response.body());
				}
			}
			@Override
			public void onError(Response<String> response) {
				loadingDialog.dismiss();
				application.MToast(acRankingSet.this, "网络不太稳定，请求失败(" + response.code() + ")");
			}
		});
		// Shown after execute only queues the request; the callback arrives asynchronously and
		// dismisses it.
		loadingDialog.show(null, true);
	}

	public void handleRankingColor(String response) {
		// Dismissed first so that every exit below, including a silent return on unparseable JSON,
		// leaves no loading dialog.
		loadingDialog.dismiss();

		Entity.message msgEntity = null;
		try{
			msgEntity = jsonParser.fromJson(response, Entity.message.class);
		}catch (Exception e){}
		if(msgEntity == null) {
			return;
		}

		if(msgEntity.msg){
			showMessage(msgEntity.content, false);
			colorStatusText.setText("已开通");
			colorStatusText.setTextColor(Color.parseColor("#81c645"));
			colorImage.setImageResource(R.drawable.ic_ranking_set_color_1);
			// Caching is_color = 1 makes later clicks on the colour row do nothing, because
			// onClick only prompts while it is not 1.
			application.rankingSetData.is_color = 1;
		}else{
			if(msgEntity.code == 1100) {
				Log.i("c", "protect");
				// Drops the first character of rand and retries with the rest as the path. If
				// fewer than 5 characters remain, the request goes to myuser.php.
				requestRankingColor(msgEntity.rand.substring(1));
			} else {
				application.MToast(this, msgEntity.content);
			}
		}
	}

	/**
	 * Sends the KTranking action that opens the ranking listing; it is triggered by button1.
	 */
	public void requestHotPay(String newUrl) {
		String token = application.token;
		String code = Long.toString(AppUtils.getTimestamp());
		String sign = AppUtils.randomString(false, 32);
		String ticket = AppUtils.hash(("KTranking" + token + code + sign + userStore.getUser(this)));
		if(newUrl.length()<5) newUrl = "myuser.php";
		PostRequest postRequest = OkGo.post(application.apiUrl+newUrl)
				.params("id","KTranking")
				.params("token",token)
				.params("code",code)
				.params("sign",sign)
				.params("ticket",ticket);
		postRequest.execute(new StringCallback(){
			@Override
			public void onSuccess(Response<String> response) {
				if(response.code()==302) {
					requestHotPay("");
				} else {
					handleHotPay(response.body());
				}
			}
			@Override
			public void onError(Response<String> response) {
				loadingDialog.dismiss();
				application.MToast(acRankingSet.this, "网络不太稳定，请求失败(" + response.code() + ")");
			}
		});
		loadingDialog.show(null, true);
	}

	public void handleHotPay(String response) {
		loadingDialog.dismiss();

		Entity.message msgEntity = null;
		try{
			msgEntity = jsonParser.fromJson(response, Entity.message.class);
		}catch (Exception e){}
		if(msgEntity == null) {
			return;
		}

		if(msgEntity.msg){
			// isClose is true, so confirming the success message closes this page.
			showMessage(msgEntity.content, true);
			// Updates the cached flag so that a later refreshPage fills in the profile instead of
			// showing the open prompt.
			application.rankingSetData.is_hotpay = 1;
		}else{
			if(msgEntity.code == 1100) {
				Log.i("c", "protect");
				requestHotPay(msgEntity.rand.substring(1));
			} else if(msgEntity.code == 8000) {
				// Code 8000 carries the missing amount in cha as a decimal string, and it is
				// parsed to pick a package.
				showPayDialog(Integer.parseInt(msgEntity.cha));
			} else {
				application.MToast(this, msgEntity.content);
			}
		}
	}

	/**
	 * Sends the rankingUserUpdate action, triggered by button4, to refetch the username and
	 * avatar.
	 */
	public void requestUserUpdate(String newUrl) {
		String token = application.token;
		String code = Long.toString(AppUtils.getTimestamp());
		String sign = AppUtils.randomString(false, 32);
		String ticket = AppUtils.hash(("rankingUserUpdate" + token + code + sign + userStore.getUser(this)));
		if(newUrl.length()<5) newUrl = "myuser.php";
		PostRequest postRequest = OkGo.post(application.apiUrl+newUrl)
				.params("id","rankingUserUpdate")
				.params("token",token)
				.params("code",code)
				.params("sign",sign)
				.params("ticket",ticket);
		postRequest.execute(new StringCallback(){
			@Override
			public void onSuccess(Response<String> response) {
				if(response.code()==302) {
					requestUserUpdate("");
				} else {
					handleUserUpdate(response.body());
				}
			}
			@Override
			public void onError(Response<String> response) {
				loadingDialog.dismiss();
				application.MToast(acRankingSet.this, "网络不太稳定，请求失败(" + response.code() + ")");
			}
		});
		loadingDialog.show(null, true);
	}

	public void handleUserUpdate(String response) {
		loadingDialog.dismiss();

		Entity.rankingUserUpdate msgEntity = null;
		try{
			msgEntity = jsonParser.fromJson(response, Entity.rankingUserUpdate.class);
		}catch (Exception e){}
		if(msgEntity == null) {
			return;
		}

		if(msgEntity.msg){
			showMessage(msgEntity.content, false);
			// The cache is updated along with the views so the new name and avatar survive a later
			// refreshPage.
			application.rankingSetData.username = msgEntity.username;
			application.rankingSetData.port_image = msgEntity.port_image;

			usernameText.setText(msgEntity.username);
			Glide.with(this).load(msgEntity.port_image).placeholder(R.drawable.ic_user_mr).into(avatarImage);
		}else{
			if(msgEntity.code == 1100) {
				Log.i("c", "protect");
				requestUserUpdate(msgEntity.rand.substring(1));
			} else {
				application.MToast(this, msgEntity.content);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.exit_layout:
				finish();
				break;
			case R.id.button1:
				requestHotPay("");
				break;
			case R.id.button4:
				requestUserUpdate("");
				break;
			case R.id.fans_faq:
				showMessage("累计粉丝数量是你通过软件获得的，数量越高，排名越靠前", false);
				break;
			case R.id.zan_faq:
				showMessage("点赞数量是你完成任务获得的，数量越高，排名越靠前", false);
				break;
			case R.id.back_images_kt:
				// The upload screen opens when firstUser matches the signed-in userid or is empty;
				// any other value shows the not-No.1 message.
				if(firstUser.equals(application.userid)) {
					Intent intent = new Intent();
					intent.setClass(acRankingSet.this, acRankingUpdate.class);
					startActivity(intent);
				} else {
					if(firstUser.equals("")) {
						Intent intent = new Intent();
						intent.setClass(acRankingSet.this, acRankingUpdate.class);
						startActivity(intent);
					} else {
						showMessage("你的排名不是No.1，不能设置专属背景图", false);
					}
				}
				break;
			case R.id.is_color_kt:
				// The confirm dialog quotes the fansData.ranking_color price. Only what == 1, the
				// confirm button, sends the request, and the dialog is dismissed for either
				// button.
				if(application.rankingSetData.is_color != 1) {
					new ConfirmDialog(this).setTitle("特殊名片展示").setContent("可在排行榜里使用特殊名片，突出你的信息，引人关注，需要"+application.fansData.ranking_color+"能量，确认是否使用？")
							.setConfirmText("确定").setCancelText("取消").setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
						@Override
						public void onButtonClick(int what, AlertDialog dialog) {
							dialog.dismiss();
							if (what == 1) {
								requestRankingColor("");
							}
						}
					}).show();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * With isClose true, the activity finishes once the user confirms; with false, only the dialog
	 * closes.
	 */
	public void showMessage(String text, boolean isClose) {
		new ConfirmDialog(this).setTitle("提示").setContent(text).setConfirmText("确定").setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
			@Override
			public void onButtonClick(int what, AlertDialog dialog) {
				dialog.dismiss();
				if(isClose)
					finish();
			}
		}).show();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes the loading dialog when the page is hidden; a response that arrives later still
		// calls dismiss on it.
		if(loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	public void showPayDialog(int shortfall) {
		String packMoney = "0";
		String packRmb = "0";
		// Takes the first payData entry, in list order, whose money covers the shortfall. For shortfall
		// 150 and entries 100, 300, 500 it picks 300. The list order decides which package is
		// offered.
		for(int i=0;i<application.payData.size();i++) {
			if(shortfall<=application.payData.get(i).money) {
				packMoney = application.payData.get(i).money + "";
				packRmb = application.payData.get(i).rmb;
				break;
			}
		}
		// "0" here means no entry covers the shortfall; for example, 600 against entries 100, 300,
		// 500 leaves it. The user is then offered the general acPay screen instead of a package.
		if(packMoney.equals("0")) {
			new ConfirmDialog(this).setTitle("余额不足").setContent("您的剩余能量不够，还差" + shortfall + "能量，是否需要获取更多能量？")
					.setConfirmText("确定").setCancelText("取消").setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
				@Override
				public void onButtonClick(int what, AlertDialog dialog) {
					dialog.dismiss();
					if (what == 1) {
						Intent intent = new Intent();
						intent.setClass(acRankingSet.this, acPay.class);
						startActivity(intent);
					}
				}
			}).show();
			return;
		}
		String top = "您的剩余能量不够，还差<font color=#FB8C00>" + shortfall + "</font>能量，您可以赞助支持平台，获得<font color=#039BE5>" + packMoney + "</font>能量，赞助" + packRmb + "元";
		// A fresh PayCallback is attached on every offer, and its events drive requestPayStatus
		// directly or through needsRefresh.
		payDialog.setMoney(packRmb).setTopText(AppUtils.fromHtml(this, top)).setListener(new PayCallback()).show();
	}

	/**
	 * onPaying defers the status check to the next onResume. onPayFailed drops any deferred check,
	 * and onPaySuccess queries immediately.
	 */
	private class PayCallback implements PayDialog.PayListener {
		@Override
		public void onPaySuccess() {
			requestPayStatus("");
		}
		@Override
		public void onPayFailed() {
			needsRefresh = false;
		}
		@Override
		public void onPaying() {
			needsRefresh = true;
		}
	}

	/**
	 * Sends the getPayStatus action, either from PayCallback.onPaySuccess or deferred from
	 * onResume after onPaying.
	 */
	public void requestPayStatus(String newUrl) {
		String token = application.token;
		String code = Long.toString(AppUtils.getTimestamp());
		String sign = AppUtils.randomString(false, 32);
		String ticket = AppUtils.hash(("getPayStatus" + token + code + sign + userStore.getUser(this)));
		if(newUrl.length()<5) newUrl = "myuser.php";
		PostRequest postRequest = OkGo.post(application.apiUrl+newUrl)
				.params("id","getPayStatus")
				.params("token",token)
				.params("code",code)
				.params("sign",sign)
				.params("ticket",ticket);
		postRequest.execute(new StringCallback(){
			@Override
			public void onSuccess(Response<String> response) {
				if(response.code()==302) {
					requestPayStatus("");
				} else {
					handlePayStatus(response.body());
				}
			}
			// The failure only dismisses the loading dialog.
			@Override
			public void onError(Response<String> response) {
				loadingDialog.dismiss();
			}
		});
		loadingDialog.show(null, true);
	}

	public void handlePayStatus(String response) {
		loadingDialog.dismiss();
		Entity.payStatus msgEntity = null;
		try{
			msgEntity = jsonParser.fromJson(response, Entity.payStatus.class);
		}catch (Exception e){
			// Unparseable JSON returns silently after the loading dialog is dismissed; no toast is
			// shown.
			return;
		}
		if(msgEntity.msg){
			application.MToast(acRankingSet.this,
					AppUtils.fromHtml(acRankingSet.this, "赞助成功，获得 <font color=#039BE5>" + msgEntity.num + "能量</font>"));
			// On success, issc is set to 1 and the granted num is added to the cached
			// application.money balance.
			application.issc=1;
			application.money += msgEntity.num;

			MediaPlayer mp = MediaPlayer.create(acRankingSet.this, R.raw.media_money_success);
			try {
				mp.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// application.releaseWhenPlayed is attached before start so that it runs when the
			// success sound finishes.
			mp.setOnCompletionListener(application.releaseWhenPlayed);
			mp.start();
		}else{
			// Besides the 1100 retry, a failed status is ignored with no message to the user.
			if(msgEntity.code == 1100) {
				Log.i("c", "protect");
				requestPayStatus(msgEntity.rand.substring(1));
			}
		}
	}

}
