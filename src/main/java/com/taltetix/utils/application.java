/*
 * Process-wide static state and UI helpers shared across the app's screens. The fields hold the
 * server base URL, session values such as token and userid, loaded configuration and list data,
 * and SDK handles; callers read and write them directly. MToast and alert show feedback only while
 * the given Activity is not finishing. SavePrivateData writes a chosen subset of the fields as
 * JSON to private.json.
 */
package com.taltetix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.text.Spanned;

import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.maning.mndialoglibrary.MToast;
import com.maning.mndialoglibrary.config.MToastConfig;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;
import com.taltetix.R;
import com.taltetix.entity.Entity;
import com.taltetix.view.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

public class application {

    /**
     * Keeps the trailing slash that TreasureDialog relies on when it appends an endpoint file
     * name.
     */
    public static String apiUrl = "https://api.service.example/";

    public static String client_ver;                    //当前应用版本号
    public static String channel = "normal";            //下载渠道
    public static String phone = "";
    public static String shareId = "";
    /**
     * Session token sent by TreasureDialog and persisted by SavePrivateData; empty until set.
     */
    public static String token = "";
    public static String kwaiuser = "";
    public static String userid = "";
    public static List<Entity.smallData> small = new ArrayList<>();      //小号列表

    public static int ser_gg_id;

    public static Tencent mTencent;                        //sdk
    public static String kfqq;                            //客服QQ

    public static boolean isLock;

    public static int issc;

    public static boolean configLoaded;

    public static boolean login;

    public static int task_lock;
    public static int task_refresh;
    public static long install_time;
    public static int small_uid;
    public static boolean spread2_status;

    public static Entity.bdGifson bd_gifson;
    public static Entity.dailiImages daili_rmb_images;
    public static List<Entity.sortData> sortData;
    public static List<Entity.doingData> doingData;

    public static List<Entity.lishiKwaiData> lishi_kwaiuser;

    public static List<Entity.pay_list_data> payData;

    public static List<Entity.adData> adData;

    public static List<Entity.liveTopData> live;


    public static Entity.wxpaystr wxpay_str;

    public static Entity.alipaystr alipay_str;

    public static Entity.qqpaystr qqpay_str;

    public static int zanzhu_tips;

    public static List<Entity.share> spread;//推广
    public static List<Entity.share> share_data;//分享
    public static String userPort;

    public static int spread_money;//推广奖励
    public static int spread_num;//推广人数
    public static String jumpUrl;

    public static int daili;
    public static int money;
    public static int top_num;
    public static String spreadId = "";//推广id

    public static Entity.RankingUserClass rankingSetData;//用户排行

    public static Entity.fansData fansData;//用户数据

    public static String gg_text;                        //最新公告标题

    public static int gg_id;

    public static String daili_gg_text;

    public static int daili_gg_id;

    public static int ser_daili_gg_id;

    public static int gg_display;

    public static String username;
    public static int live_time;


    public static IWXAPI wxapi;

    public static Entity.newregs new_regs;

    public static Entity.appstr app_str;

    public static String liveDot = "0";
    public static Entity.mianJson mianJson;
    public static List<Integer> userExp;
    public static int svip_exp;
    public static List<Entity.SvipPrivileArrlist> svipPrivileArrs;

    /**
     * context must be an Activity, since it is cast before the finishing check. A null context
     * returns early, and a finishing Activity gets no toast.
     */
    public static void MToast(final Context context, String message) {
        if (context == null || ((Activity) context) == null) {
            return;
        }
        if (((Activity) context).isFinishing()) {
            return;
        }
        MToast.makeTextShort(context, message, new MToastConfig.Builder()
                .setBackgroundColor(Color.parseColor("#A862F9"))
                .setBackgroundStrokeWidth(1.0f)
                .setBackgroundCornerRadius(10.0f)
                .build());
    }

    /**
     * Same styling as the text version, plus the money icon drawn at 22x22. The context is again
     * cast to Activity for the finishing check.
     */
    public static void MToast(final Context context, Spanned message) {
        if (((Activity) context).isFinishing()) {
            return;
        }
        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_money_logo);
        MToast.makeTextShort(context, message, new MToastConfig.Builder()
                .setBackgroundColor(Color.parseColor("#A862F9"))
                .setBackgroundStrokeWidth(1.0f)
                .setBackgroundCornerRadius(10.0f)
                .setToastIcon(drawable)
                .setImgWidthAndHeight(22, 22)
                .build());
    }

    // set on a sound's player: releases it once it has played
    public static final MediaPlayer.OnCompletionListener releaseWhenPlayed = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            // Once released, the player cannot be used again, so each playback needs a new
            // MediaPlayer.
            player.release();
        }
    };

    /**
     * With exit true, confirming also finishes the Activity. exit is read inside the listener, so
     * it must stay effectively final.
     */
    public static void alert(Context context, String message,boolean exit) {
        if (((Activity) context).isFinishing()) {
            return;
        }
        new ConfirmDialog(context)
                .setTitle("提示")
                .setContent(message)
                .setConfirmText("确认")
                .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, AlertDialog dialog) {
                        // The Activity is finished before the dialog is dismissed.
                        if(exit){
                            ((Activity) context).finish();
                        }
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Copies only the listed statics. spreadId is stored under the field spreadid, and values such
     * as phone or username are not written. Gson skips null fields by default, so a null
     * lishi_kwaiuser is simply absent from the JSON.
     */
    public static void  SavePrivateData(Context context) {
        Entity.PrivateData privateData = new Entity.PrivateData();
        Gson jsonParser = new Gson();
        privateData.live_time = live_time;
        privateData.userid = userid;
        privateData.kwaiuser = kwaiuser;
        privateData.token = token;
        privateData.gg_id = gg_id;
        privateData.daili_gg_id = daili_gg_id;
        privateData.lishi_kwaiuser = lishi_kwaiuser;
        privateData.spreadid = spreadId;
        privateData.channel = channel;
        privateData.zanzhu_tips = zanzhu_tips;
        privateData.task_lock = task_lock;
        privateData.install_time = install_time;
        privateData.small_uid = small_uid;
        // Written to private.json. PayHelper reads a different file, private.db.
        AppUtils.writeFile(context, jsonParser.toJson(privateData), "private.json");
    }
}
