package com.taltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.taltetix.activity.acAccount;
import com.taltetix.activity.acMian;
import com.taltetix.activity.acSpread;
import com.taltetix.entity.Entity;
import com.taltetix.utils.application;
import com.taltetix.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import stubserver.StandInServer;

/** Free energy: daily sign-in by sharing, the timed gift, the WeChat account, invites (acMian, acAccount, acSpread). */
@RunWith(RobolectricTestRunner.class)
public class FreeEnergyTest {
    private final Gson gson = new Gson();
    private final Context app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private int userid;

    @Before
    public void signIn() throws Exception {
        server = StandInServer.start();
        userid = newUser("小明");
        application.userid = String.valueOf(userid);
        application.phone = "";
        // what the start does: the config and the share SDKs' handles
        JsonObject c = api("id", "appConfig");
        application.mianJson = gson.fromJson(c.get("mianJson"), Entity.mianJson.class);
        application.share_data = Arrays.asList(gson.fromJson(c.get("share_data"), Entity.share[].class));
        application.spread = Arrays.asList(gson.fromJson(c.get("spread"), Entity.share[].class));
        application.jumpUrl = c.get("jumpUrl").getAsString().replace("{userid}", application.userid);
        application.wxapi = WXAPIFactory.createWXAPI(app, "");
        application.mTencent = Tencent.createInstance("", app);
    }

    // a signed-in user of the stand-in server; application.token becomes theirs
    private int newUser(String name) {
        synchronized (server) {
            StandInServer.User u = server.newUser("t" + System.nanoTime());
            u.username = name;
            u.token = application.token = server.newToken();
            return u.userid;
        }
    }

    private JsonObject api(String... form) throws Exception {
        StringBuilder body = new StringBuilder("token=" + application.token);
        for (int i = 0; i < form.length; i += 2) body.append('&').append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("stubs.server") + "/myuser.php").openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return gson.fromJson(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8), JsonObject.class);
    }

    private static Button row(Activity a, int position) {
        ListView list = a.findViewById(R.id.listview);
        return list.getAdapter().getView(position, null, list).findViewById(R.id.button);
    }

    private static void pickShare(int item) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        list.performItemClick(null, item, item);
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    // WeChat comes back to the app through wxapi.WXEntryActivity
    private static void weChatAnswers() {
        Intent answer = nextStarted();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
    }

    private String clipboard() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void signInByWeChatShareOncePerDay() throws Exception {
        ActivityController<acMian> screen = Robolectric.buildActivity(acMian.class).setup();
        acMian mian = screen.get();
        row(mian, 0).performClick();
        pickShare(0);
        weChatAnswers();
        Screens.until(() -> Screens.dialogText().startsWith("签到成功"));
        assertEquals("签到成功，获得20能量", Screens.dialogText());
        assertEquals(20, server.energy(userid));
        assertEquals("已签到", row(mian, 0).getText().toString());
        assertFalse(row(mian, 0).isEnabled());

        // the same day, back and in again, through Moments: the server's message, no second reward
        screen.pause().stop().destroy();
        acMian again = Robolectric.buildActivity(acMian.class).setup().get();
        row(again, 0).performClick();
        pickShare(1);
        weChatAnswers();
        Screens.until(() -> "今天已经签到过了，明天再来吧".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(20, server.energy(userid));
    }

    @Test
    public void copyInviteLinkThenSignInByQQThenQzone() throws Exception {
        ActivityController<acMian> screen = Robolectric.buildActivity(acMian.class).setup();
        // copying the link is no sign-in
        row(screen.get(), 0).performClick();
        pickShare(4);
        Entity.share s = application.share_data.get(0);
        assertEquals(s.title + "，" + s.description + "：" + application.apiUrl + "html/jump_v2.php?u="
                + URLEncoder.encode(s.url + "?s=" + userid, "UTF-8"), clipboard());
        assertEquals("复制邀请链接成功，好友通过你的链接使用社区，你将获得能量奖励", Screens.dialogText());
        assertEquals("签到", row(screen.get(), 0).getText().toString());

        row(screen.get(), 0).performClick();
        pickShare(2);
        Screens.until(() -> Screens.dialogText().startsWith("签到成功"));
        assertEquals(20, server.energy(userid));
        screen.pause().stop().destroy();

        acMian again = Robolectric.buildActivity(acMian.class).setup().get();
        row(again, 0).performClick();
        pickShare(3);
        Screens.until(() -> "今天已经签到过了，明天再来吧".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(20, server.energy(userid));
    }

    @Test
    public void timedGiftStatusClaimAndNextTime() throws Exception {
        acMian mian = Robolectric.buildActivity(acMian.class).setup().get();
        Screens.until(() -> row(mian, 1).isEnabled());
        assertEquals("领取", row(mian, 1).getText().toString());
        row(mian, 1).performClick();
        Screens.until(() -> Screens.dialogText().startsWith("领取成功"));
        assertEquals(10, server.energy(userid));
        String next = row(mian, 1).getText().toString();
        assertTrue(next, next.matches("\\d\\d:\\d\\d可领"));
        assertFalse(row(mian, 1).isEnabled());

        // on the next open the status says when, and the button stays off
        acMian again = Robolectric.buildActivity(acMian.class).setup().get();
        Screens.until(() -> next.equals(row(again, 1).getText().toString()));
        assertFalse(row(again, 1).isEnabled());
    }

    @Test
    public void aClaimThatFailsLetsTheScreenGo() {
        acMian mian = Robolectric.buildActivity(acMian.class).setup().get();
        Screens.until(() -> row(mian, 1).isEnabled());
        String server = System.getProperty("stubs.server");
        System.setProperty("stubs.server", "http://127.0.0.1:1"); // nothing answers there
        try {
            row(mian, 1).performClick();
            Screens.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("领取失败"));
        } finally {
            System.setProperty("stubs.server", server);
        }
        assertFalse(Screens.dialog().isShowing());
    }

    @Test
    public void followWeChatAccountCopiesNameAndGiftCode() {
        acMian mian = Robolectric.buildActivity(acMian.class).setup().get();
        row(mian, 2).performClick();
        acAccount account = Robolectric.buildActivity(acAccount.class, nextStarted()).setup().get();
        String code = Base64.getEncoder().encodeToString(String.valueOf(userid).getBytes());
        assertTrue(((TextView) account.findViewById(R.id.content)).getText().toString().contains("“task_helper_2026”"));
        Button name = account.findViewById(R.id.button0), gift = account.findViewById(R.id.button1);
        assertEquals("task_helper_2026", name.getText().toString());
        assertEquals(code, gift.getText().toString());
        name.performClick();
        assertEquals("task_helper_2026", clipboard());
        assertEquals("已复制，请打开微信搜索", ShadowToast.getTextOfLatestToast());
        gift.performClick();
        assertEquals(code, clipboard());
        assertEquals("已复制礼包口令", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inviteFriendsListCountsShareAndCopy() throws Exception {
        String inviterToken = application.token;
        for (String name : new String[] {"阿强", "小芳"}) {
            newUser(name);
            assertTrue(api("id", "bindingSpread", "spreadid", String.valueOf(userid)).get("msg").getAsBoolean());
        }
        application.token = inviterToken;
        JsonObject info = api("id", "user_info");
        application.spread_num = info.get("spread_num").getAsInt();
        application.spread_money = info.get("spread_money").getAsInt();

        ActivityController<acMian> screen = Robolectric.buildActivity(acMian.class).setup();
        acMian mian = screen.get();
        row(mian, 3).performClick();
        screen.pause().stop();
        acSpread spread = Robolectric.buildActivity(acSpread.class, nextStarted()).setup().get();
        assertEquals("2", ((TextView) spread.findViewById(R.id.reg_num)).getText().toString());
        assertEquals("200", ((TextView) spread.findViewById(R.id.spread_money)).getText().toString());
        assertEquals(application.mianJson.spread_content, ((TextView) spread.findViewById(R.id.spread_content)).getText().toString());
        ListView list = spread.findViewById(R.id.listview);
        Screens.until(() -> list.getAdapter().getCount() == 2);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 2; i++) names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        assertEquals(new HashSet<>(Arrays.asList("阿强", "小芳")), names);

        // an invite shared to WeChat carries the inviter's jump link and does not count as the sign-in
        spread.findViewById(R.id.button1).performClick();
        pickShare(0);
        assertEquals("jump_url链接" + application.jumpUrl + URLEncoder.encode(application.share_data.get(0).url, "UTF-8"),
                ShadowLog.getLogsForTag("shareWX1").get(0).msg);
        weChatAnswers();
        spread.findViewById(R.id.button1).performClick();
        pickShare(4);
        assertTrue(clipboard().endsWith("html/jump_v2.php?u=" + URLEncoder.encode(application.share_data.get(0).url + "?s=" + userid, "UTF-8")));
        assertEquals("复制邀请链接成功，好友通过你的链接使用社区，你将获得能量奖励", Screens.dialogText());
        assertEquals(0, list.getFooterViewsCount());

        // back on the free-energy screen, the day's sign-in is still to be had
        screen.restart().resume();
        row(mian, 0).performClick();
        pickShare(2);
        Screens.until(() -> Screens.dialogText().startsWith("签到成功"));
        assertEquals("已签到", row(mian, 0).getText().toString());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals(220, server.energy(userid));
    }

    @Test
    public void inviteListGetsItsFooterAtTheTenthRow() throws Exception {
        String inviterToken = application.token;
        for (int i = 1; i <= 10; i++) {
            newUser("好友" + i);
            api("id", "bindingSpread", "spreadid", String.valueOf(userid));
        }
        application.token = inviterToken;
        acSpread spread = Robolectric.buildActivity(acSpread.class).setup().get();
        ListView list = spread.findViewById(R.id.listview);
        Screens.until(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getFooterViewsCount());
        HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
        TextView footer = (TextView) rows.getView(rows.getCount() - 1, null, list).findViewById(R.id.textview);
        assertEquals("仅展示最近的30条记录", footer.getText().toString());
    }
}
