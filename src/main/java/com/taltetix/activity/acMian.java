/*
 * Shows a portrait screen listing five energy-earning tasks and runs each task's round trip
 * against the app's API. Five parallel arrays build the rows in EnergyTaskAdapter. Row buttons
 * open a share dialog, request the timed gift, or start other activities. Each API action
 * (gift_status, gift, share_d, appstore) posts a token, timestamp, random sign and hashed ticket,
 * and its handler parses the JSON reply with Gson, retrying on HTTP 302 or result code 1100.
 * WeChat and QQ shares report back through WeixinReceiver or shareListener, which then post
 * share_d to record the sign-in unless shareInProgress is set.
 */
package com.taltetix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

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
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.taltetix.R;
import com.taltetix.adapter.EnergyTaskAdapter;
import com.taltetix.entity.Entity;
import com.taltetix.utils.application;
import com.taltetix.utils.funna;
import com.taltetix.utils.ShareDialog;
import com.taltetix.utils.StatusBarHelper;
import com.taltetix.view.ConfirmDialog;
import com.taltetix.view.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements OnClickListener only for the exit layout; the list's buttons are routed through the
 * adapter's own listener instead.
 */
public class acMian extends Activity implements View.OnClickListener {
  /**
   * Used only to supply the user value that goes last into every ticket hash.
   */
  private funna utils = new funna();
  private Gson gson = new Gson();
  private EnergyTaskAdapter listAdapter;
  private LoadingDialog loadingDialog;
  private WeixinReceiver receiver;
  /**
   * Channel tag set just before a share starts ("wx", "wxpy", "qq", "qzone"). requestShare sends
   * it and hashes it into the ticket, and the analytics event logged on success carries it.
   * Copying the link leaves it unchanged.
   */
  private String shareType = "";
  /**
   * Read by onResume together with resumeCheckPending to decide whether enough time has passed to
   * run the appstore check.
   */
  private long pauseTime;
  private boolean resumeCheckPending;
  /**
   * True from tapping the invite row until the next onResume; while set, share callbacks neither
   * post share_d nor dismiss the loading dialog.
   */
  private boolean shareInProgress;

  /**
   * The five arrays below are parallel: index i of each describes row i, and that same index is
   * the position onItemButtonClick switches on, so reordering one array without the others and the
   * switch mismatches rows and actions.
   */
  private int[] iconIds = {
      R.drawable.ic_mian_sign,
      R.drawable.ic_money_logo,
      R.drawable.ic_mian_wxaccount,
      R.drawable.ic_mian_spread,
      R.drawable.ic_mian_phone
  };
  private String[] titles = {
      "APP每日签到",
      "限时免费能量",
      "关注微信公众号",
      "邀请好友得能量",
      "绑定手机得能量"
  };
  /**
   * Built from application.mianJson when the activity instance is constructed, so the reward
   * labels show whatever values those fields hold at that moment.
   */
  private String[] rewardTexts = {
      "+" + application.mianJson.sign,
      "+" + application.mianJson.limited,
      "+" + application.mianJson.wx,
      "+" + application.mianJson.spread,
      "+" + application.mianJson.phone
  };
  private String[] descriptions = {
      "每天点击签到并分享即可领取能量，VIP奖励加倍",
      "每隔一段时间都能免费领取到能量，VIP等级越高领取的间隔越短",
      "关注微信公众号即可获得",
      "每邀请一位好友使用本软件即可获得，后续还会有追加奖励",
      "绑定手机号码即可获得能量奖励"
  };
  /**
   * The phone row reads as bound and is disabled once application.phone has 11 or more characters;
   * row 1 starts as a disabled placeholder until requestGiftStatus fills it in.
   */
  private String[] buttonTexts = {
      "签到",
      "...",
      "关注",
      "邀请",
      application.phone.length() < 11 ? "绑定" : "已绑定"
  };
  private boolean[] buttonEnabled = {true, false, true, true, application.phone.length() < 11};

  private ListView listView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_mian);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    StatusBarHelper.applyStatusBarPadding(this, true);
    StatusBarHelper.setActivityTitle(this, "免费能量");

    findViewById(R.id.exit_layout).setOnClickListener(this);

    listView = findViewById(R.id.listview);
    loadingDialog = new LoadingDialog(this, 0.0F);

    // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as the
    // activity.
    receiver = new WeixinReceiver();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.taltetix.WEIXIN_RECEIVER");
    // On API 33 and above the flagged overload is used; RECEIVER_NOT_EXPORTED stops other apps
    // from delivering this action.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, intentFilter);
    }

    // setupList also fires the first gift_status request, so row 1's label comes from the server.
    setupList();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // QQ share / Qzone share results
    if (requestCode == 10103) {
      Tencent.onActivityResultData(requestCode, resultCode, data, shareListener);
    } else if (requestCode == 10104) {
      Tencent.onActivityResultData(requestCode, resultCode, data, shareListener);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    MobclickAgent.onPause(this); // 友盟统计
  }

  @Override
  protected void onResume() {
    super.onResume();
    MobclickAgent.onResume(this); // 友盟统计

    // Coming back to this screen ends the suppression set when the invite screen was opened.
    shareInProgress = false;
    // Example: with pauseTime 1000 and the clock at 9500, the gap is 8500, which is at least 8000,
    // so checkAppStore runs; at 5000 the gap is 4000, so both flags are cleared instead. The check
    // path leaves the flags as they are.
    if (resumeCheckPending && System.currentTimeMillis() - pauseTime >= 8000) {
      checkAppStore("");
    } else {
      pauseTime = 0;
      resumeCheckPending = false;
    }

  }

  private void setupList() {
    listAdapter = new EnergyTaskAdapter(this);
    listView.setAdapter(listAdapter);
    // Loops over titles.length, so the other four arrays must be at least that long.
    for (int i = 0; i < titles.length; i++) {
      listAdapter.addItem(iconIds[i], titles[i], rewardTexts[i], buttonTexts[i], descriptions[i], buttonEnabled[i]);
    }
    listAdapter.setOnItemButtonClickListener(new EnergyTaskAdapter.OnItemButtonClickListener() {
      @Override
      public void onItemButtonClick(int position) {
        switch (position) {
          // Sign-in row: dialog positions 0–3 record a channel in shareType and then share;
          // position 4 only copies a link, so it neither sets shareType nor leads to share_d.
          case 0:
            new ShareDialog(acMian.this)
                .setShareListener(new ShareDialog.ShareListener() {
                  @Override
                  public void onItemSelected(int position, ShareDialog dialog) {
                    dialog.dismiss();
                    switch (position) {
                      case 0:
                        shareType = "wx";
                        shareWeChatSession();
                        break;
                      case 1:
                        shareType = "wxpy";
                        shareWeChatTimeline();
                        break;
                      case 2:
                        shareType = "qq";
                        shareQQ();
                        break;
                      case 3:
                        shareType = "qzone";
                        shareQzone();
                        break;
                      case 4:
                        copyInviteLink();
                        break;
                      default:
                        break;
                    }
                  }
                }).show();
            break;
          case 1:
            // An empty file name makes requestGift post to myuser.php.
            requestGift("");
            break;
          case 2:
            Intent wxIntent = new Intent();
            wxIntent.setClass(acMian.this, acAccount.class);
            startActivity(wxIntent);
            break;
          case 3:
            Intent spreadIntent = new Intent();
            // Set before startActivity so share callbacks that arrive while acSpread is shown are
            // ignored.
            shareInProgress = true;
            spreadIntent.setClass(acMian.this, acSpread.class);
            startActivity(spreadIntent);
            break;
          case 4:
            // Checked at tap time, not taken from the row's initial state.
            if (application.phone.length() < 11) {
              Intent phoneIntent = new Intent();
              phoneIntent.setClass(acMian.this, acPhone.class);
              startActivity(phoneIntent);
            } else {
              application.MToast(acMian.this, "您已绑定过手机号码");
            }
            break;
          default:
            break;
        }
      }
    });
    requestGiftStatus("");
  }

  /**
   * Asks the server whether the limited free gift can be claimed and shows the answer on row 1.
   * The ticket hashes the action id, token, timestamp, random sign and user in that order; the
   * other request methods follow the same pattern with their own action id.
   */
  private void requestGiftStatus(String fileName) {
    String token = application.token;
    String code = Long.toString(AppUtils.getTimestamp());
    String sign = AppUtils.randomString(false, 32);
    String ticket = AppUtils.hash("gift_status" + token + code + sign + utils.getUser(this));
    // Names shorter than 5 characters, including the empty string every caller passes first, fall
    // back to myuser.php; a longer name comes only from a 1100 reply and redirects the request to
    // that file.
    fileName = fileName.length() < 5 ? "myuser.php" : fileName;
    OkGo.post(application.apiUrl + fileName)
        .params("id", "gift_status")
        .params("token", token)
        .params("code", code)
        .params("sign", sign)
        .params("ticket", ticket)
        .execute(new StringCallback() {
          @Override
          public void onSuccess(Response<String> response) {
            // A 302 restarts the request against myuser.php with a fresh timestamp, sign and
            // ticket; there is no retry limit.
            if (response.code() == 302) {
              requestGiftStatus("");
              return;
            }
            handleGiftStatus(response.body());
          }

          @Override
          public void onError(Response<String> response) {
            // On network failure row 1 shows an unknown-status label and stays disabled.
            listAdapter.setButtonText(1, "未知");
          }
        });
  }

  private void handleGiftStatus(String result) {
    Entity.message entity = null;
    try {
      entity = gson.fromJson(result, Entity.message.class);
    } catch (Exception e) {
      listAdapter.setButtonText(1, "未知");
      return;
    }

    // A false msg with code 1100 reissues the request to rand minus its first character, e.g.
    // "xabc.php" becomes "abc.php"; any other false reply shows content as the button label.
    if (!entity.msg) {
      if (entity.code == 1100) {
        Log.i("c", "protect");
        requestGiftStatus(entity.rand.substring(1));
        return;
      }
      listAdapter.setButtonText(1, entity.content);
    } else {
      // Only a true msg enables the claim button.
      listAdapter.setButtonText(1, "领取");
      listAdapter.setButtonEnabled(1, true);
    }
  }

  /**
   * Records a completed share for the daily sign-in, sending shareType both as a parameter and
   * inside the ticket hash. It is reached only after WeixinReceiver or shareListener reports a
   * finished share.
   */
  private void requestShare(String fileName) {
    String token = application.token;
    String code = Long.toString(AppUtils.getTimestamp());
    String sign = AppUtils.randomString(false, 32);
    String ticket = AppUtils.hash("share_d" + token + shareType + code + sign + utils.getUser(this));
    fileName = fileName.length() < 5 ? "myuser.php" : fileName;
    OkGo.post(application.apiUrl + fileName)
        .params("id", "share_d")
        .params("type", shareType)
        .params("token", token)
        .params("code", code)
        .params("sign", sign)
        .params("ticket", ticket)
        .execute(new StringCallback() {
          @Override
          public void onSuccess(Response<String> response) {
            if (response.code() == 302) {
              requestShare("");
              return;
            }
            handleShareResult(response.body());
          }

          @Override
          public void onError(Response<String> response) {
            // Closes the loading dialog opened when the WeChat share started and includes the HTTP
            // status in the toast.
            loadingDialog.dismiss();
            application.MToast(acMian.this, "分享失败，请再试一次(" + response.code() + ")");
          }
        });
  }

  private void handleShareResult(String result) {
    // Dismissed first so every branch, including a parse failure, leaves the dialog closed; during
    // a 1100 retry it stays closed while the follow-up request runs.
    loadingDialog.dismiss();
    Entity.message entity = null;
    try {
      entity = gson.fromJson(result, Entity.message.class);
    } catch (Exception e) {
      application.MToast(acMian.this, "签到失败，请再试一次");
      return;
    }

    if (!entity.msg) {
      if (entity.code == 1100) {
        Log.i("c", "protect");
        requestShare(entity.rand.substring(1));
        return;
      }
      application.MToast(acMian.this, entity.content);
    } else {
      // Logs an analytics event carrying the share channel before the row is updated.
      Map<String, String> map = new HashMap<String, String>();
      map.put("分享方式", shareType); // 自定义事件的属性
      map.put("number", "1");
      MobclickAgent.onEvent(this, "share", map); // 自定义事件的统计 onEvent(Context context, String eventName, Map kvm)

      // Row 0 stays disabled for the rest of this activity instance; a new instance starts enabled
      // again.
      listAdapter.setButtonEnabled(0, false);
      listAdapter.setButtonText(0, "已签到");

      new ConfirmDialog(acMian.this).setTitle("签到")
          .setContent(entity.content)
          .setConfirmText("确定")
          .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
            @Override
            public void onButtonClick(int which, AlertDialog dialog) {
              dialog.dismiss();
            }
          })
          .show();
    }
  }

  /**
   * Claims the limited free gift. The loading dialog shown below is dismissed on every response
   * path, and a 1100 retry shows it again.
   */
  private void requestGift(String fileName) {
    String token = application.token;
    String code = Long.toString(AppUtils.getTimestamp());
    String sign = AppUtils.randomString(false, 32);
    String ticket = AppUtils.hash("gift" + token + code + sign + utils.getUser(this));
    fileName = fileName.length() < 5 ? "myuser.php" : fileName;
    OkGo.post(application.apiUrl + fileName)
        .params("id", "gift")
        .params("token", token)
        .params("code", code)
        .params("sign", sign)
        .params("ticket", ticket)
        .execute(new StringCallback() {
          @Override
          public void onSuccess(Response<String> response) {
            if (response.code() == 302) {
              requestGift("");
              return;
            }
            handleGiftResult(response.body());
          }

          @Override
          public void onError(Response<String> response) {
            loadingDialog.dismiss();
            application.MToast(acMian.this, "领取失败，请再试一次(" + response.code() + ")");
          }
        });
    // Called after execute; OkGo delivers callbacks later on the main thread, so their dismiss
    // still runs after this show.
    loadingDialog.show(null, false);
  }

  private void handleGiftResult(String result) {
    loadingDialog.dismiss();
    Entity.gift entity = null;
    try {
      entity = gson.fromJson(result, Entity.gift.class);
    } catch (Exception e) {
      application.MToast(acMian.this, "领取失败，请再试一次");
      return;
    }

    // Both outcomes show content in a dialog; only success also replaces row 1's label with
    // entity.time and disables it for the rest of this screen.
    if (!entity.msg) {
      if (entity.code == 1100) {
        Log.i("c", "protect");
        requestGift(entity.rand.substring(1));
        return;
      }
      new ConfirmDialog(acMian.this).setTitle("领取能量")
          .setContent(entity.content)
          .setConfirmText("确定")
          .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
            @Override
            public void onButtonClick(int which, AlertDialog dialog) {
              dialog.dismiss();
            }
          })
          .show();

    } else {
      new ConfirmDialog(acMian.this).setTitle("领取能量")
          .setContent(entity.content)
          .setConfirmText("确定")
          .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
            @Override
            public void onButtonClick(int which, AlertDialog dialog) {
              dialog.dismiss();

            }
          })
          .show();
      listAdapter.setButtonText(1, entity.time);
      listAdapter.setButtonEnabled(1, false);
    }
  }

  /**
   * Public entry for the appstore action, reached from onResume after a long enough absence.
   * Unlike requestGift it shows no loading dialog, although its onError still dismisses one.
   */
  public void checkAppStore(String fileName) {
    String token = application.token;
    String code = Long.toString(AppUtils.getTimestamp());
    String sign = AppUtils.randomString(false, 32);
    String ticket = AppUtils.hash("appstore" + token + code + sign + utils.getUser(this));
    fileName = fileName.length() < 5 ? "myuser.php" : fileName;
    OkGo.post(application.apiUrl + fileName)
        .params("id", "appstore")
        .params("token", token)
        .params("code", code)
        .params("sign", sign)
        .params("ticket", ticket)
        .execute(new StringCallback() {
          @Override
          public void onSuccess(Response<String> response) {
            if (response.code() == 302) {
              checkAppStore("");
              return;
            }
            handleAppStoreResult(response.body());
          }

          @Override
          public void onError(Response<String> response) {
            loadingDialog.dismiss();
            application.MToast(acMian.this, "访问失败," + response.code());
          }
        });
  }

  /**
   * A true msg shows content in a dialog, and a false msg with code 1100 retries against the
   * redirect file. Any other false reply, and any parse failure, is dropped without feedback.
   */
  public void handleAppStoreResult(String result) {
    Entity.message entity = null;
    try {
      entity = gson.fromJson(result, Entity.message.class);
    } catch (Exception e) {
      return;
    }

    if (entity.msg) {
      new ConfirmDialog(acMian.this).setTitle("提示")
          .setContent(entity.content)
          .setConfirmText("确定")
          .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
            @Override
            public void onButtonClick(int which, AlertDialog dialog) {
              dialog.dismiss();
            }
          })
          .show();
      return;
    }


    if (!entity.msg && entity.code == 1100) {
      Log.i("c", "protect");
      checkAppStore(entity.rand.substring(1));
      return;
    }

  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      // Finishing leads to onStop and onDestroy, which close the dialog, cancel pending requests
      // and unregister the receiver.
      case R.id.exit_layout:
        this.finish();
        break;
      default:
        break;
    }
  }

  /**
   * Handles the broadcast action registered in onCreate, branching on the int extra "type". Type 1
   * posts share_d and type 99 closes the loading dialog, both only while shareInProgress is false;
   * any other value, including the -1 default for a missing extra, is ignored.
   */
  public class WeixinReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      int type = intent.getIntExtra("type", -1);
      switch (type) {
        case 1:
          if (!shareInProgress) {
            requestShare("");
          }
          break;
        case 99:
          if (!shareInProgress) {
            loadingDialog.dismiss();
          }
          break;
      }
    }
  }

  /**
   * Picks a random entry of application.share_data, points a WeChat web page at jumpUrl followed
   * by the entry's URL-encoded url, and sends it to a chat session. size() − 1 is passed as
   * randomInt's upper bound.
   */
  public void shareWeChatSession() {
    WXWebpageObject webPage = new WXWebpageObject();
    int index = AppUtils.randomInt(0, application.share_data.size() - 1);
    try {
      // UTF-8 is always supported in Java, so the catch, which falls back to the raw url, is not
      // reached in practice.
      webPage.webpageUrl = application.jumpUrl + URLEncoder.encode(application.share_data.get(index).url, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      webPage.webpageUrl = application.jumpUrl + application.share_data.get(index).url;
    }

    WXMediaMessage message = new WXMediaMessage(webPage);
    message.title = (application.share_data.get(index).title);
    message.description = (application.share_data.get(index).description);
    // The 120×120 scaled copy is compressed and recycled inside toThumbBytes, and the original
    // decode is recycled here, so both bitmaps are freed.
    Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_share_spread);
    message.thumbData = toThumbBytes(Bitmap.createScaledBitmap(thumb, 120, 120, true), true);
    thumb.recycle();

    SendMessageToWX.Req req = new SendMessageToWX.Req();
    req.transaction = "wechat_share";
    req.message = message;
    req.scene = SendMessageToWX.Req.WXSceneSession;
    application.wxapi.sendReq(req);
    // The dialog stays up until a type 1 broadcast leads to share_d (whose handler dismisses it),
    // a type 99 broadcast dismisses it, or onStop closes it when the user leaves.
    loadingDialog.show(null, true);
  }

  /**
   * Identical to shareWeChatSession except that the scene is the timeline; a change to one usually
   * belongs in both.
   */
  public void shareWeChatTimeline() {
    WXWebpageObject webPage = new WXWebpageObject();
    int index = AppUtils.randomInt(0, application.share_data.size() - 1);
    try {
      webPage.webpageUrl = application.jumpUrl + URLEncoder.encode(application.share_data.get(index).url, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      webPage.webpageUrl = application.jumpUrl + application.share_data.get(index).url;
    }

    WXMediaMessage message = new WXMediaMessage(webPage);
    message.title = (application.share_data.get(index).title);
    message.description = (application.share_data.get(index).description);

    Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_share_spread);
    message.thumbData = toThumbBytes(Bitmap.createScaledBitmap(thumb, 120, 120, true), true);
    thumb.recycle();

    SendMessageToWX.Req req = new SendMessageToWX.Req();
    req.transaction = "wechat_share";
    req.message = message;
    req.scene = SendMessageToWX.Req.WXSceneTimeline;
    application.wxapi.sendReq(req);
    loadingDialog.show(null, true);
  }

  /**
   * Used by shareQQ, shareQzone and onActivityResult. Cancel and error close the loading dialog
   * and completion posts share_d, each only while shareInProgress is false.
   */
  IUiListener shareListener = new IUiListener() {
    @Override
    public void onCancel() {
      if (!shareInProgress) {
        loadingDialog.dismiss();
      }
    }

    @Override
    public void onError(UiError error) {
      if (!shareInProgress) {
        loadingDialog.dismiss();
      }
    }

    @Override
    public void onComplete(Object response) {
      if (!shareInProgress) {
        requestShare("");
      }
    }
  };

  /**
   * Unlike the WeChat paths, the image travels as a URL string rather than thumbnail bytes, and no
   * loading dialog is shown before the SDK takes over.
   */
  public void shareQQ() {
    Bundle params = new Bundle();
    int index = AppUtils.randomInt(0, application.share_data.size() - 1);
    params.putInt("req_type", QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
    params.putString("title", application.share_data.get(index).title);
    params.putString("summary", application.share_data.get(index).description);
    try {
      params.putString("targetUrl", application.jumpUrl + URLEncoder.encode(application.share_data.get(index).url, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      params.putString("targetUrl", application.jumpUrl + application.share_data.get(index).url);
    }
    params.putString("imageUrl", application.share_data.get(index).images);
    params.putString("appName", "要火社区");
    // This flag hides the Qzone option in the QQ share panel, so this path stays a plain QQ share.
    params.putInt("cflag", QQShare.SHARE_TO_QQ_FLAG_QZONE_ITEM_HIDE);
    application.mTencent.shareToQQ(this, params, shareListener);
  }

  /**
   * QQ空间分享
   */
  public void shareQzone() {
    final Bundle params = new Bundle();
    int index = AppUtils.randomInt(0, application.share_data.size() - 1);
    params.putInt("req_type", QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
    params.putString("title", application.share_data.get(index).title);
    params.putString("summary", application.share_data.get(index).description);
    try {
      params.putString("targetUrl", application.jumpUrl + URLEncoder.encode(application.share_data.get(index).url, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      params.putString("targetUrl", application.jumpUrl + application.share_data.get(index).url);
    }

    // Qzone takes image URLs as a string list; here it holds only the chosen entry's image.
    ArrayList<String> imageUrls = new ArrayList<String>();
    imageUrls.add(application.share_data.get(index).images);
    params.putStringArrayList("imageUrl", imageUrls);
    application.mTencent.shareToQzone(this, params, shareListener);
  }

  /**
   * Builds a text of title, description and a jump link. Its u parameter is the share url with
   * "?s=" and the user id appended, encoded as one value so the id travels inside it. The text
   * goes to the clipboard and an alert confirms it; no share_d request follows.
   */
  public void copyInviteLink() {
    int index = AppUtils.randomInt(0, application.share_data.size() - 1);
    try {
      AppUtils.copyToClipboard(this, application.share_data.get(index).title + "，"
          + application.share_data.get(index).description + "："
          + application.apiUrl + "html/jump_v2.php?u="
          + URLEncoder.encode(application.share_data.get(index).url + "?s=" + application.userid, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      AppUtils.copyToClipboard(this, application.share_data.get(index).title + "，"
          + application.share_data.get(index).description + "："
          + application.apiUrl + "html/jump_v2.php?u="
          + application.share_data.get(index).url + "?s=" + application.userid);
    }
    application.alert(acMian.this, "复制邀请链接成功，好友通过你的链接使用社区，你将获得能量奖励", false);
  }

  /**
   * Compresses the bitmap to PNG bytes; PNG is lossless, so the quality value 100 has no effect.
   * With needRecycle true the caller must not use image afterwards.
   */
  private byte[] toThumbBytes(Bitmap image, boolean needRecycle) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    image.compress(Bitmap.CompressFormat.PNG, 100, baos);
    if (needRecycle) {
      image.recycle();
    }
    byte[] result = baos.toByteArray();
    try {
      baos.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return result;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // cancelAll cancels every OkGo request in the app, not only this screen's, so no callback runs
    // against the destroyed list or dialog.
    OkGo.getInstance().cancelAll();
    // The catch absorbs the IllegalArgumentException thrown if the receiver is already
    // unregistered.
    try {
      unregisterReceiver(receiver);
      receiver = null;
    } catch (Exception ignored) {

    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Closes the dialog whenever the screen is hidden, for example while the user is inside WeChat
    // or QQ, so it does not stay attached to a stopped activity.
    if (loadingDialog.isShowing()) {
      loadingDialog.dismiss();
    }
  }
}
