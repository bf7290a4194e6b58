/*
 * Shows the invite-friends screen: the invite count and reward amount from shared application
 * state, a server-fetched list of invited users, and a share menu. onCreate binds the views and
 * calls initData, which fills the header fields, attaches the adapter and starts loadSpreadList.
 * That request's callback passes the body to parseSpreadList, which either appends rows to the
 * adapter or requests again using a server-supplied path. The invite button opens a ShareDialog,
 * and the chosen index routes to a WeChat, QQ, Qzone or clipboard method. Each of those picks a
 * random share entry and builds a link from application.jumpUrl or application.apiUrl.
 */
package com.taltetix.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.taltetix.R;
import com.taltetix.adapter.SpreadUserAdapter;
import com.taltetix.entity.Entity;
import com.taltetix.utils.application;
import com.taltetix.utils.funna;
import com.taltetix.utils.ShareDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class acSpread extends Activity implements View.OnClickListener {
	private ListView listView;
	private SpreadUserAdapter adapter;
	private TextView regNumText, moneyText, contentText;
	private Button inviteButton;
	private Gson gson = new Gson();
	/**
	 * Used only to supply the user value that is mixed into the request ticket hash.
	 */
	private funna userHelper = new funna();

	/**
	 * Passed to both Tencent share calls; every callback is empty, so share results, errors and
	 * cancels are ignored.
	 */
	IUiListener qqListener = new IUiListener() {
		@Override
		public void onError(UiError uiError) {
		}

		@Override
		public void onComplete(Object o) {
		}

		@Override
		public void onCancel() {
		}
	};

	/**
	 * initData runs last because it reads every view field assigned above.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_spread);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		com.taltetix.utils.StatusBarHelper.applyStatusBarPadding(this, true);
		com.taltetix.utils.StatusBarHelper.setActivityTitle(this, "邀请好友");

		findViewById(R.id.exit_layout).setOnClickListener(this);

		listView = findViewById(R.id.listview);
		contentText = findViewById(R.id.spread_content);
		regNumText = findViewById(R.id.reg_num);
		moneyText = findViewById(R.id.spread_money);
		inviteButton = findViewById(R.id.button1);
		inviteButton.setOnClickListener(this);

		initData();

	}

	/**
	 * Umeng session tracking is paired here with MobclickAgent.onResume in onResume.
	 */
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	// 数据初始化
	private void initData() {
		// These values are static fields on application, so they show whatever was stored there
		// before this screen opened.
		regNumText.setText(Integer.toString(application.spread_num));
		moneyText.setText(Integer.toString(application.spread_money));
		contentText.setText(AppUtils.fromHtml(this, application.mianJson.spread_content));
		adapter = new SpreadUserAdapter(this, listView);
		listView.setAdapter(adapter);

		// The empty string means the default listapi.php path is used.
		loadSpreadList("");
	}

	// protect 为服务端返回的备用接口地址，不足 5 个字符时使用默认接口
	private void loadSpreadList(String protect) {
		// Each call builds a fresh signature: code is the current timestamp, sign is a
		// 32-character random string, and ticket hashes the action name, token, code, sign and
		// user value concatenated in that order. The same values are then sent as parameters, so
		// any change to the order changes the ticket.
		final String token = application.token;
		final String code = Long.toString(AppUtils.getTimestamp());
		final String sign = AppUtils.randomString(false, 32);
		final String ticket = AppUtils.hash("getSpreadArr"
				+ token + code + sign + userHelper.getUser(this));

		String path = "listapi.php";
		// Paths shorter than 5 characters, including the empty string, keep listapi.php. For
		// example "ab" keeps the default, while "x.php" (5 characters) replaces it.
		if (protect.length() >= 5) {
			path = protect;

		}

		OkGo.post(application.apiUrl + path)
				.params("id", "getSpreadArr")
				.params("token", token)
				.params("code", code)
				.params("sign", sign)
				.params("ticket", ticket)
				.execute(new StringCallback() {
					@Override
					public void onSuccess(Response<String> response) {
						// A 302 response restarts the request on the default path, and that new
						// call generates a new code, sign and ticket.
						if (response.code() == 302) {
							loadSpreadList("");
							return;

						}
						parseSpreadList(response.body());
					}

					@Override
					public void onError(Response<String> response) {
						// A failed request only shows a toast with the HTTP status. The list keeps
						// whatever rows it already has.
						application.MToast(acSpread.this,
								"获取列表数据失败(" + response.code() + ")");
					}
				});

	}

	private void parseSpreadList(String json) {
		Entity.spreadUserArr baseEntity = null;
		// If Gson parsing fails, a toast is shown and the method returns before any field is read.
		try {
			baseEntity = gson.fromJson(json, Entity.spreadUserArr.class);
		} catch (Exception e) {
			application.MToast(this, "解析列表数据失败");
			return;
		}

		// When msg is false the server refused the request. Code 1100 retries with rand minus its
		// first character as the path, so "Xabc.php" becomes "abc.php". If the remainder is under
		// 5 characters, loadSpreadList falls back to the default path.
		if (!baseEntity.msg) {
			if (baseEntity.code == 1100) {
				Log.i("c", "protect");
				loadSpreadList(baseEntity.rand.substring(1));

			} else {
				application.MToast(this, baseEntity.content);
			}

		} else {
			// Records are appended in server order, and the adapter is never cleared here, so a
			// successful retry only adds rows.
			if (baseEntity.data != null) {
				for (int i = 0; i < baseEntity.data.size(); i++) {
					adapter.addRecord(baseEntity.data.get(i).images,
							baseEntity.data.get(i).username,
							baseEntity.data.get(i).time);
				}

			}

		}

	}

	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.exit_layout) {
			finish();
		} else if (id == R.id.button1) {
			initInvite();
		}
	}

	// 邀请好友
	private void initInvite() {
		// The dialog is dismissed before the share action runs. Indices 0 to 4 follow the menu
		// order, and any other index does nothing.
		new ShareDialog(this).setShareListener(new ShareDialog.ShareListener() {
			@Override
			public void onItemSelected(int index, ShareDialog dialog) {
				dialog.dismiss();
				switch (index) {
				case 0:
					// 分享到微信好友
					shareToWxSession();
					break;

				case 1:
					// 分享到微信朋友圈
					shareToWxTimeline();
					break;

				case 2:
					// 分享到QQ好友
					shareToQQ();
					break;

				case 3:
					// 分享到QQ空间
					shareToQzone();
					break;
				case 4:
					// 复制分享链接
					copyInviteLink();
					break;
				default:
					break;
				}
			}
		}).show();
	}

	public void shareToWxSession() {
		// 分享到微信好友
		int j = AppUtils.randomInt(0, application.spread.size() - 1);

		WXWebpageObject webpage = new WXWebpageObject();
		try {
			// The share url is URL-encoded so it can be appended to jumpUrl as a single value. If
			// encoding throws, the raw url is appended instead.
			webpage.webpageUrl = application.jumpUrl
					+ java.net.URLEncoder.encode(
							application.share_data.get(j).url, "UTF-8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
			webpage.webpageUrl = application.jumpUrl
					+ application.share_data.get(j).url;

		}
		Log.e("shareWX1", "jump_url链接" + webpage.webpageUrl);
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = application.spread.get(j).title;
		msg.description = application.spread.get(j).description;
		// The thumbnail is decoded from a bundled drawable and scaled to 120x120 before PNG
		// encoding. bitmapToPngBytes recycles the scaled copy, and the original is recycled here.
		Bitmap thumb = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_share_spread);
		Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 120, 120, true);
		msg.thumbData = bitmapToPngBytes(thumbBmp, true);
		thumb.recycle();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "wechat_share";
		req.message = msg;
		// The session scene sends to a chat. shareToWxTimeline builds the same message and differs
		// only in its scene and the missing log line.
		req.scene = SendMessageToWX.Req.WXSceneSession;
		application.wxapi.sendReq(req);

	}

	public void shareToWxTimeline() {
		// 分享到微信朋友圈
		int j = AppUtils.randomInt(0, application.spread.size() - 1);
		WXWebpageObject webpage = new WXWebpageObject();
		try {
			webpage.webpageUrl = application.jumpUrl
					+ java.net.URLEncoder.encode(
							application.share_data.get(j).url, "UTF-8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
			webpage.webpageUrl = application.jumpUrl
					+ application.share_data.get(j).url;

		}

		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = application.spread.get(j).title;
		msg.description = application.spread.get(j).description;
		Bitmap thumb = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_share_spread);
		Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 120, 120, true);
		msg.thumbData = bitmapToPngBytes(thumbBmp, true);
		thumb.recycle();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "wechat_share";
		req.message = msg;
		// The timeline scene posts the message to the user's feed instead of a chat.
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		application.wxapi.sendReq(req);
	}

	public void shareToQzone() {
		// 分享到qq空间
		int k = AppUtils.randomInt(0, application.spread.size() - 1);
		Bundle bundle = new Bundle();
		bundle.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE,
				QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
		bundle.putString(QzoneShare.SHARE_TO_QZONE_KEY_TITLE,
				application.spread.get(k).title);
		bundle.putString(QzoneShare.SHARE_TO_QZONE_KEY_SUMMARY,
				application.spread.get(k).description);
		try {
			bundle.putString(
					QzoneShare.SHARE_TO_QZONE_KEY_TARGET_URL,
					application.jumpUrl
							+ java.net.URLEncoder.encode(
									application.share_data.get(k).url, "UTF-8"));
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
			bundle.putString(QzoneShare.SHARE_TO_QZONE_KEY_TARGET_URL,
					application.jumpUrl
							+ application.share_data.get(k).url);

		}
		ArrayList<String> imageUrls = new ArrayList<String>();
		imageUrls.add(application.spread.get(k).images);

		bundle.putStringArrayList(QzoneShare.SHARE_TO_QZONE_KEY_IMAGE_URL,
				imageUrls);
		application.mTencent.shareToQzone(acSpread.this, bundle, qqListener);
	}

	public void shareToQQ() {
		// 分享到QQ好友
		int i = AppUtils.randomInt(0, application.share_data.size() - 1);

		Bundle params = new Bundle();
		params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
		params.putString(QQShare.SHARE_TO_QQ_TITLE, application.share_data.get(i).title);
		params.putString(QQShare.SHARE_TO_QQ_SUMMARY, application.share_data.get(i).description);
		try {
			params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, application.jumpUrl + java.net.URLEncoder.encode(application.share_data.get(i).url, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, application.jumpUrl + application.share_data.get(i).url);
		}
		params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, application.share_data.get(i).images);
		params.putString(QQShare.SHARE_TO_QQ_APP_NAME, "要火社区");
		// This flag hides the Qzone option inside the QQ share panel.
		params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, QQShare.SHARE_TO_QQ_FLAG_QZONE_ITEM_HIDE);

		application.mTencent.shareToQQ(acSpread.this, params, qqListener);
	}

	public void copyInviteLink() {
		// 复制邀请链接
		int i = AppUtils.randomInt(0, application.share_data.size() - 1);
		try {
			AppUtils.copyToClipboard(
					acSpread.this,
					application.share_data.get(i).title
							+ "，"
							+ application.share_data.get(i).description
							+ "："
							+ application.apiUrl
							+ "html/jump_v2.php?u="
							+ java.net.URLEncoder.encode(
									application.share_data.get(i).url + "?s="
											+ application.userid, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {

			e1.printStackTrace();
			AppUtils.copyToClipboard(
					acSpread.this,
					application.share_data.get(i).title
							+ "，"
							+ application.share_data.get(i).description
							+ "："
							+ application.apiUrl
							+ "html/jump_v2.php?u="
							+ application.share_data.get(i).url + "?s="
							+ application.userid);

		}
		// The confirmation alert is shown after either branch has copied the text.
		application.alert(
				acSpread.this,
				"复制邀请链接成功，好友通过你的链接使用社区，你将获得能量奖励",
				false);

	}

	/**
	 * PNG is lossless, so the quality value of 100 does not change the output. Recycling after
	 * compress is fine because the bytes are already in the stream. A failure on close is only
	 * logged, and the bytes are still returned.
	 */
	private byte[] bitmapToPngBytes(Bitmap bitmap, boolean recycle) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		if (recycle) {
			bitmap.recycle();
		}
		byte[] result = stream.toByteArray();
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

}
