/*
 * Tests the free-energy screens against a fresh StandInServer per test: daily sign-in by sharing
 * on acMian, the timed gift, the WeChat account page acAccount and the invite page acSpread. Setup
 * signs in a new user and fills the static application fields from the appConfig answer, as the
 * start does, since the screens read them directly. WeChat share results come back through
 * WXEntryActivity, which weChatAnswers builds from the started intent. Rewards are checked both on
 * screen and in the server's energy count.
 */
package com.taltetix;

import static com.taltetix.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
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
        userid = as(newUser(server, "小明")).userid;
        application.phone = "";
        // what the start does: the config and the share SDKs' handles
        JsonObject c = api("myuser.php", application.token, "id", "appConfig");
        application.mianJson = gson.fromJson(c.get("mianJson"), Entity.mianJson.class);
        application.share_data = Arrays.asList(gson.fromJson(c.get("share_data"), Entity.share[].class));
        application.spread = Arrays.asList(gson.fromJson(c.get("spread"), Entity.share[].class));
        application.jumpUrl = c.get("jumpUrl").getAsString().replace("{userid}", application.userid);
        application.wxapi = WXAPIFactory.createWXAPI(app, "");
        application.mTencent = Tencent.createInstance("", app);
    }

    // the button of a row of the free-energy screen
    private static Button button(Activity a, int position) {
        // Rows of the free-energy list by position: 0 daily sign-in, 1 timed gift, 2 WeChat
        // account, 3 invites.
        return row(list(a), position).findViewById(R.id.button);
    }

    // WeChat comes back to the app through wxapi.WXEntryActivity
    private static void weChatAnswers() {
        // A WeChat share starts WXEntryActivity; building it from that intent runs its reply
        // handling, which reports the share back.
        Intent answer = nextStarted();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
    }

    @Test
    public void signInByWeChatShareOncePerDay() throws Exception {
        ActivityController<acMian> screen = Robolectric.buildActivity(acMian.class).setup();
        acMian mian = screen.get();
        // Pick 0 is WeChat; the 20-energy sign-in arrives only after WeChat answers, and then the
        // button reads as signed in and is disabled.
        button(mian, 0).performClick();
        pick(0);
        weChatAnswers();
        until(() -> dialogText().startsWith("签到成功"));
        assertEquals("签到成功，获得20能量", dialogText());
        assertEquals(20, server.energy(userid));
        assertEquals("已签到", button(mian, 0).getText().toString());
        assertFalse(button(mian, 0).isEnabled());

        // the same day, back and in again, through Moments: the server's message, no second reward
        screen.pause().stop().destroy();
        acMian again = Robolectric.buildActivity(acMian.class).setup().get();
        // The refusal comes from the server as a toast, and energy stays at 20.
        button(again, 0).performClick();
        pick(1);
        weChatAnswers();
        until(() -> "今天已经签到过了，明天再来吧".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(20, server.energy(userid));
    }

    @Test
    public void copyInviteLinkThenSignInByQQThenQzone() throws Exception {
        ActivityController<acMian> screen = Robolectric.buildActivity(acMian.class).setup();
        // copying the link is no sign-in
        button(screen.get(), 0).performClick();
        // Pick 4 copies the link: share title, a comma, the description, a colon, then apiUrl with
        // html/jump_v2.php?u= and the URL-encoded share url carrying ?s= and the user id; the
        // button text stays unchanged.
        pick(4);
        Entity.share s = application.share_data.get(0);
        assertEquals(s.title + "，" + s.description + "：" + application.apiUrl + "html/jump_v2.php?u="
                + URLEncoder.encode(s.url + "?s=" + userid, "UTF-8"), clipboard());
        assertEquals("复制邀请链接成功，好友通过你的链接使用社区，你将获得能量奖励", dialogText());
        assertEquals("签到", button(screen.get(), 0).getText().toString());

        button(screen.get(), 0).performClick();
        // Pick 2 is QQ, which signs in without a WXEntryActivity round trip; pick 3, Qzone, on a
        // new screen the same day is refused.
        pick(2);
        until(() -> dialogText().startsWith("签到成功"));
        assertEquals(20, server.energy(userid));
        screen.pause().stop().destroy();

        acMian again = Robolectric.buildActivity(acMian.class).setup().get();
        button(again, 0).performClick();
        pick(3);
        until(() -> "今天已经签到过了，明天再来吧".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(20, server.energy(userid));
    }

    @Test
    public void timedGiftStatusClaimAndNextTime() throws Exception {
        acMian mian = Robolectric.buildActivity(acMian.class).setup().get();
        // The button turns on only after the gift status has arrived, so the test waits for it.
        until(() -> button(mian, 1).isEnabled());
        assertEquals("领取", button(mian, 1).getText().toString());
        button(mian, 1).performClick();
        until(() -> dialogText().startsWith("领取成功"));
        // A claim gives 10 energy; the button then shows the next time as two-digit hours and
        // minutes followed by the claim word, for example 14:30可领, and stays disabled.
        assertEquals(10, server.energy(userid));
        String next = button(mian, 1).getText().toString();
        assertTrue(next, next.matches("\\d\\d:\\d\\d可领"));
        assertFalse(button(mian, 1).isEnabled());

        // on the next open the status says when, and the button stays off
        acMian again = Robolectric.buildActivity(acMian.class).setup().get();
        until(() -> next.equals(button(again, 1).getText().toString()));
        assertFalse(button(again, 1).isEnabled());
    }

    @Test
    public void aClaimThatFailsLetsTheScreenGo() throws Exception {
        acMian mian = Robolectric.buildActivity(acMian.class).setup().get();
        until(() -> button(mian, 1).isEnabled());
        // Inside the block, requests go to that address, so the claim fails; afterwards the dialog
        // must not be left showing.
        try (AutoCloseable off = requestsTo("http://127.0.0.1:1")) { // nothing answers there
            button(mian, 1).performClick();
            until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("领取失败"));
        }
        assertFalse(dialog().isShowing());
    }

    @Test
    public void followWeChatAccountCopiesNameAndGiftCode() {
        acMian mian = Robolectric.buildActivity(acMian.class).setup().get();
        button(mian, 2).performClick();
        acAccount account = Robolectric.buildActivity(acAccount.class, nextStarted()).setup().get();
        // The gift code is the Base64 of the user id as decimal text, so an id of 5 gives NQ==;
        // each button copies its own label and confirms with a toast.
        String code = Base64.getEncoder().encodeToString(String.valueOf(userid).getBytes());
        assertTrue(text(account, R.id.content).contains("“task_helper_2026”"));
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
        // Two new users bind to this user as inviter; user_info then reports 2 invites and 200,
        // which acSpread shows.
        for (String name : new String[] {"阿强", "小芳"})
            assertTrue(api("myuser.php", newUser(server, name).token, "id", "bindingSpread", "spreadid", String.valueOf(userid)).get("msg").getAsBoolean());
        JsonObject info = api("myuser.php", application.token, "id", "user_info");
        application.spread_num = info.get("spread_num").getAsInt();
        application.spread_money = info.get("spread_money").getAsInt();

        ActivityController<acMian> screen = Robolectric.buildActivity(acMian.class).setup();
        acMian mian = screen.get();
        button(mian, 3).performClick();
        // The free-energy screen is only stopped, not destroyed, so restart and resume later bring
        // the same instance back.
        screen.pause().stop();
        acSpread spread = Robolectric.buildActivity(acSpread.class, nextStarted()).setup().get();
        assertEquals("2", text(spread, R.id.reg_num));
        assertEquals("200", text(spread, R.id.spread_money));
        assertEquals(application.mianJson.spread_content, text(spread, R.id.spread_content));
        ListView list = spread.findViewById(R.id.listview);
        // The invite list fills after setup, so the test waits for both rows; names are compared
        // as a set, so row order does not matter.
        until(() -> list.getAdapter().getCount() == 2);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 2; i++) names.add(text(row(list, i), R.id.title));
        assertEquals(new HashSet<>(Arrays.asList("阿强", "小芳")), names);

        // an invite shared to WeChat carries the inviter's jump link and does not count as the sign-in
        spread.findViewById(R.id.button1).performClick();
        pick(0);
        // The WeChat invite share logs its link under the shareWX1 tag: jumpUrl followed by the
        // URL-encoded first share url.
        assertEquals("jump_url链接" + application.jumpUrl + URLEncoder.encode(application.share_data.get(0).url, "UTF-8"),
                ShadowLog.getLogsForTag("shareWX1").get(0).msg);
        weChatAnswers();
        spread.findViewById(R.id.button1).performClick();
        pick(4);
        assertTrue(clipboard().endsWith("html/jump_v2.php?u=" + URLEncoder.encode(application.share_data.get(0).url + "?s=" + userid, "UTF-8")));
        assertEquals("复制邀请链接成功，好友通过你的链接使用社区，你将获得能量奖励", dialogText());
        // With only two rows the list has no footer.
        assertEquals(0, list.getFooterViewsCount());

        // back on the free-energy screen, the day's sign-in is still to be had
        screen.restart().resume();
        button(mian, 0).performClick();
        pick(2);
        until(() -> dialogText().startsWith("签到成功"));
        assertEquals("已签到", button(mian, 0).getText().toString());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // No toast was shown at all, so there was no already-signed refusal; 220 is the 200 for
        // the two invites plus the 20 from the sign-in.
        assertEquals(220, server.energy(userid));
    }

    @Test
    public void inviteListGetsItsFooterAtTheTenthRow() throws Exception {
        // With ten invites the list carries one footer, the last item of the adapter, whose text
        // limits the list to the latest 30 records.
        for (int i = 1; i <= 10; i++) api("myuser.php", newUser(server, "好友" + i).token, "id", "bindingSpread", "spreadid", String.valueOf(userid));
        acSpread spread = Robolectric.buildActivity(acSpread.class).setup().get();
        ListView list = spread.findViewById(R.id.listview);
        until(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getFooterViewsCount());
        HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
        TextView footer = (TextView) rows.getView(rows.getCount() - 1, null, list).findViewById(R.id.textview);
        assertEquals("仅展示最近的30条记录", footer.getText().toString());
    }
}
