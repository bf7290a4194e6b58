/*
 * Holds the plain classes that Gson fills from the server's JSON replies, plus a few the app
 * builds and serialises itself. Gson matches public fields to JSON keys by their exact names, so
 * renaming a field silently leaves it at its default (0, false or null) instead of failing. Most
 * replies share msg as the success flag with content as the text to show, and many add code and
 * rand for the retry handling noted on message.
 */
package com.taltetix.entity;

import java.util.List;

/**
 * JSON data classes, filled by Gson (and a few built by hand). Fields only.
 */
public class Entity {

    // ---------------------------------------------------------------- common replies

    // Generic reply: msg = success, code 1100 = retry at rand.substring(1), 8000 = short by cha
    public static class message {
        /**
         * PhotoFragment shows content as the reply text after upCustomize whether msg is true or
         * false.
         */
        public boolean msg;
        public int code;
        public String rand, content, cha;
    }

    public static class gift {
        /**
         * Same shape as message, with time in place of cha.
         */
        public boolean msg;
        public int code;
        public String rand, content, time;
    }

    public static class addSmall {
        public boolean msg;
        public String content;
    }

    public static class bindingSpread {
        public boolean msg;
        public String content;
    }

    // ---------------------------------------------------------------- login / user

    public static class login {
        /**
         * Carries the session (userid, token) and the account figures in one reply; small lists
         * the secondary accounts with the same smallData rows that user_info returns.
         */
        public boolean msg;
        public int code;
        public String rand, content;
        public String userid, userPort, username, token, phone;
        public int money, top_num, svip_exp, issc, spread_num, spread_money, daili;
        public boolean spread2_status;
        public List<smallData> small;
    }

    public static class user_info {
        public boolean msg;
        public int code;
        public String rand, content;
        /**
         * Repeats login's balance fields but has no token, username or phone fields.
         */
        public String userid;
        public int money, spread_num, spread_money, top_num, issc, svip_exp;
        public List<smallData> small;
    }

    // Secondary (small) Kwai account; userid 0 = main account
    public static class smallData {
        /**
         * userid is an int here while login.userid and user_info.userid are Strings, so the two
         * can't be compared without conversion.
         */
        public int userid, zhu;
        public String username, kwai_user, userport;
    }

    public static class small {
        public boolean msg;
        public String content;
        public List<smallData> data;
    }

    // History of Kwai accounts logged in on this device
    public static class lishiKwaiData {
        /**
         * Entries of PrivateData.lishi_kwaiuser, so they are saved and restored with the rest of
         * private.json.
         */
        public String kwaiuser, user_images, username;
    }

    public static class sameCityEntity {
        public boolean msg;
        public String content, user_id, photo_id;
    }

    // Kwai user-info lookup reply
    public static class kwaiInfo {
        /**
         * result is an int, so a JSON result that is not a number makes Gson fail the whole parse.
         */
        public int result;
        public String userId;
    }

    // Saved to private.json by application.SavePrivateData
    public static class PrivateData {
        /**
         * Written and read back as one JSON object, so any field added here is saved too, and a
         * saved file that lacks a key loads that field as 0 or null.
         */
        public int live_time, gg_id, daili_gg_id, zanzhu_tips, task_lock, small_uid;
        /**
         * A long, so timestamps beyond the int range fit.
         */
        public long install_time;
        public String userid, kwaiuser, token, spreadid, channel;
        public List<lishiKwaiData> lishi_kwaiuser;
    }

    // ---------------------------------------------------------------- app configuration

    public static class appstr {
        public String jump_url;
    }

    // Start-up config (appConfig): the application fields the launcher sets
    public static class appConfig {
        /**
         * Gathers every start-up setting in one reply; lists the server leaves out stay null, not
         * empty, so readers must check before iterating.
         */
        public boolean msg;
        public int ser_gg_id, gg_display, ser_daili_gg_id;
        public String content, kfqq, jumpUrl, gg_text, daili_gg_text;
        public appstr app_str;
        public mianJson mianJson;
        public List<share> share_data, spread;
        public List<sortData> sortData;
        public List<adData> adData;
        public List<doingData> doingData;
        public List<liveTopData> live;
        public List<Integer> userExp;
        public newregs new_regs;
        public fansData fansData;
        public wxpaystr wxpay_str;
        public alipaystr alipay_str;
        public qqpaystr qqpay_str;
    }

    // Free-energy page rewards and WeChat account
    public static class mianJson {
        /**
         * Every value is a string, the reward figures included, so a reader needing a number must
         * parse it itself.
         */
        public String sign, limited, wx, spread, phone;
        public String wx_account, wx_account_images, spread_content;
    }

    // Prices of ranking / top features
    public static class fansData {
        /**
         * The prices are strings; PhotoFragment parses commTopExtraMoney with Integer.parseInt, so
         * it must hold plain integer text or the pin dialog cannot open.
         */
        public String hotpay, ranking_color;
        public String commTopMoney, commTopExtraMoney, commTopServiceMoney;
    }

    // New-user sponsor pack
    public static class newregs {
        /**
         * Kept as strings, unlike pay_list_data where the same pack figures are ints.
         */
        public String rmb, money, top_num, jp_num;
    }

    public static class bdGifson {
    }

    public static class share {
        public String url, title, description, images;
    }

    public static class sortData {
        /**
         * Each category carries its own entries in data; sortDataList.id is a String while this id
         * is an int.
         */
        public int id;
        public String images;
        public List<sortDataList> data;
    }

    public static class sortDataList {
        public int v;
        public String id, h_price, images, name;
    }

    // Ad / activity target
    public static class doingContentJson {
        /**
         * Shared by adData, doingData and itemData, so a field changed here changes what all three
         * carry.
         */
        public boolean token;
        public String url, title, app_name, act_name, plugin_name;
        public int version;
    }

    public static class adData {
        public int ad_type, click_type;
        public String images, title, sub_title, btn_title;
        public doingContentJson content;
    }

    public static class doingData {
        public int type;
        public String end_time, title, images;
        public doingContentJson content;
    }

    // Task hall row (built in code)
    public static class itemData {
        public boolean ad;
        public int type, position;
        public String title, sub_title, btn_title, images;
        public doingContentJson content;
    }

    public static class SvipPrivileArr {
        public boolean msg;
        public int code;
        public String rand;
        public List<SvipPrivileArrlist> data;
    }

    public static class SvipPrivileArrlist {
        public int lock_task;
    }

    // ---------------------------------------------------------------- tasks

    public static class taskContext {
        public boolean msg;
        public int code, id;
        public String content, customize, photo_image, intent_url;
    }

    public static class taskStatus {
        public boolean msg;
        public int code;
        public String content, task_title, task_content;
    }

    public static class CommDeteilB {
        public boolean msg;
        public int code;
        public String rand, content;
        /**
         * Money, counts and prices arrive as strings, so any arithmetic on them needs parsing
         * first.
         */
        public String status, u_money, u_top_num, unit, price, min_num, jar, introduction, stop_str;
        public List<CommDeteilEdit> edit;
    }

    public static class CommDeteilEdit {
        public String name;
    }

    public static class checkComm {
        public boolean msg;
        public String content;
        public List<checkCommData> data;
    }

    public static class checkCommData {
        public String id, userport, username, content;
    }

    public static class svipPhoto {
        public boolean msg;
        public String content;
        public List<svipPhotolist> data;
    }

    public static class svipPhotolist {
        /**
         * PhotoFragment sends id as the order id for upCustomize, ignores clicks on a row whose
         * sq_order is empty, and passes customize to acCustomize as a string array.
         */
        public String id, name, content, photo_image, time, sq_order, tui_text;
        /**
         * num and done go straight to TopDialog when the task is pinned.
         */
        public int fenlei, sq_tui, num, done;
        public List<String> customize;
    }

    // The logged-in account's works on the platform, to pick the one a posted task is for
    public static class kwaiPhoto {
        public boolean msg;
        public String content;
        public List<kwaiPhotoData> data;
    }

    public static class kwaiPhotoData {
        public String photo_id, photo_image, caption;
    }

    // ---------------------------------------------------------------- live

    public static class liveTop {
        public boolean msg;
        public List<liveTopData> data;
    }

    public static class liveTopData {
        public String username, type, sign, intent_url, user_images;
    }

    public static class liveArrlist {
        public int type, status;
        public String port_image, username, label, sign, start_time_text, intent_url;
    }

    public static class liveArr {
        public boolean msg;
        public String content;
        public List<liveArrlist> data;
    }

    // ---------------------------------------------------------------- payment

    public static class pay_list {
        public boolean msg;
        public int code;
        /**
         * Carries the pack list and the pay channel states in one reply, using the same channel
         * classes appConfig holds.
         */
        public String rand, content;
        public List<pay_list_data> data;
        public alipaystr alipay_str;
        public wxpaystr wxpay_str;
        public qqpaystr qqpay_str;
    }

    public static class pay_list_data {
        /**
         * The same five values with the same types PayListAdapter.addItem takes, so a row passes
         * straight through; rmb stays a string, so the price is shown exactly as sent.
         */
        public int money, extra_money, jp_num, top_num;
        public String rmb;
    }

    // Pay channel: status 0 = closed, type H5 / WEB / APP
    public static class wxpaystr {
        public int status;
        public String type;
    }

    public static class alipaystr {
        public int status;
        public String type;
    }

    public static class qqpaystr {
        public int status;
        public String type;
    }

    public static class payStatus {
        public boolean msg, nlb;
        public int code, num;
        public String rand;
    }

    public static class get_order {
        public boolean msg;
        public int code;
        public String rand, content, order_id;
    }

    // Alipay order (serialised with Gson)
    public static class alipayData {
        /**
         * The field names become the keys of the serialised order, so renaming one changes the
         * JSON that is sent.
         */
        public String subject, out_trade_no, total_amount;
    }

    public static class moneyRecord {
        public boolean msg;
        public int code;
        public String rand, content;
        public List<moneyRecordData> data;
    }

    public static class moneyRecordData {
        /**
         * The sign of money alone decides how RecordAdapter shows the row: below zero is red, zero
         * and up is green.
         */
        public int money;
        public String title, content, time;
    }

    // ---------------------------------------------------------------- ranking

    public static class Ranking {
        public boolean msg;
        public String content;
        /**
         * These top-level fields match RankingUserClass one for one, and data holds the list rows.
         */
        public int mc, is_hotpay, is_color;
        public String username, images, port_image, gif_userid, zan_num, fans_num;
        public List<Rankinglist> data;
    }

    public static class Rankinglist {
        public int mc, is_color;
        /**
         * Adds userid and dou_userid to the entry fields, and has no is_hotpay.
         */
        public String userid, username, images, port_image, gif_userid, dou_userid, zan_num, fans_num;
    }

    public static class RankingUserClass {
        public int mc, is_hotpay, is_color;
        public String username, images, port_image, gif_userid, zan_num, fans_num;
    }

    public static class rankingUserUpdate {
        public boolean msg;
        public int code;
        public String rand, content, username, port_image;
    }

    // ---------------------------------------------------------------- spread / treasure / help

    public static class spreadUserArr {
        public boolean msg;
        public int code;
        public String rand, content;
        public List<spreadUserArrData> data;
    }

    public static class spreadUserArrData {
        public String images, username, time;
    }

    public static class userTreasure {
        public boolean msg;
        public int code;
        public String rand, content;
        public List<userTreasureArr> data;
    }

    public static class userTreasureArr {
        public String title, content;
        public int opener;
        public winnerJson winner;
    }

    public static class winnerJson {
        public String userid, username;
    }

    public static class treasureList {
        public String userImages, username;
        public int people;
    }

    public static class helpJson {
        public String name, value;
    }

    // ---------------------------------------------------------------- agent (daili / proxy)

    public static class dailiContent {
        public boolean msg;
        public String content, money;
    }

    // Payment QR images
    public static class dailiImages {
        public List<dailiImagesData> data;
    }

    public static class dailiImagesData {
        public String images;
    }

    public static class proxyDetails {
        public boolean msg;
        public String content;
        public String day_regs, day_money, month_regs, month_money, all_regs, all_money;
        public String daili_money, daili_prop, daili_prop_2, spread2_b_num;
        /**
         * rmb_images nests dailiImages, so its image paths sit under rmb_images.data.
         */
        public dailiImages rmb_images;
        public List<proxyDetailsData> data;
    }

    public static class proxyDetailsData {
        /**
         * money is a float here while every other agent figure is a string, so values with
         * decimals parse directly.
         */
        public float money;
        public String title, content, time;
    }

    public static class proxyCount {
        public boolean msg;
        public String content;
        public List<proxyCountData> data;
    }

    public static class proxyCountData {
        public String title, money;
    }

    public static class proxyUnder {
        public boolean msg;
        public String content;
        public List<proxyUnderData> data;
    }

    public static class proxyUnderData {
        public String userid, username, userport, zc_time, money;
    }
}
