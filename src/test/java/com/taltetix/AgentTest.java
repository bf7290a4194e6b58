/*
 * Robolectric tests of the agent programme, run against a fresh server per test and logged in as
 * an agent user. Friends are made by invitees and pay through the server's pay API. setUp copies
 * the server's appConfig into the application fields that the app's start would fill. It also
 * wraps the WeChat and QQ share handles, so every link handed to them is recorded in sharedLinks
 * before the real call. Helpers open the dashboard, the programme page and the payout-code screen
 * the way the app does, and count dialogs by title to check that a popup appears only once.
 */
package com.taltetix;

import static com.taltetix.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.taltetix.activity.acDailiContent;
import com.taltetix.activity.acDailiCount;
import com.taltetix.activity.acDailiDetails;
import com.taltetix.activity.acDailiUnder;
import com.taltetix.activity.acRmbImages;
import com.taltetix.activity.acSpread;
import com.taltetix.activity.acWeb;
import com.taltetix.entity.Entity;
import com.taltetix.utils.application;
import com.taltetix.view.footerListView;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.jaiky.imagespickers.ImagePickActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StandInServer;

/** The agent programme: joining, the dashboard, withdrawing, sharing the agent link, stats, under-line users, payout codes. */
@RunWith(RobolectricTestRunner.class)
public class AgentTest {
    private final Gson gson = new Gson();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every link the WeChat or QQ share calls receive, in call order; tests compare it with the
     * copied short link.
     */
    private final List<String> sharedLinks = new ArrayList<>();
    private StandInServer server;
    /**
     * The logged-in agent; daili 1 marks it as already in the programme.
     */
    private StandInServer.User agent;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        freshStart();
        agent = user("代理小王", 0);
        agent.daili = 1;
        loggedIn(agent);
        // what the start does: the config, and the share SDKs' handles (recording the links they are handed)
        JsonObject c = api("myuser.php", agent.token, "id", "appConfig");
        application.share_data = Arrays.asList(gson.fromJson(c.get("share_data"), Entity.share[].class));
        application.daili_gg_text = c.get("daili_gg_text").getAsString();
        application.ser_daili_gg_id = c.get("ser_daili_gg_id").getAsInt();
        // 0 means no announcement seen yet, so a fresh dashboard pops it up. payoutCodes sets the
        // server's id here to skip the popup.
        application.daili_gg_id = 0;
        application.wxpay_str = gson.fromJson(c.get("wxpay_str"), Entity.wxpaystr.class);
        // The real WeChat handle does the work, and the wrapper only records the link first.
        final IWXAPI weChat = WXAPIFactory.createWXAPI(app, "");
        application.wxapi = new IWXAPI() {
            @Override
            public boolean sendReq(BaseReq req) {
                // The casts expect every request to be a message share carrying a webpage object.
                sharedLinks.add(((WXWebpageObject) ((SendMessageToWX.Req) req).message.mediaObject).webpageUrl);
                return weChat.sendReq(req);
            }

            @Override
            public boolean handleIntent(Intent intent, com.tencent.mm.opensdk.openapi.IWXAPIEventHandler handler) {
                return weChat.handleIntent(intent, handler);
            }
        };
        // The anonymous Tencent subclass records targetUrl for both QQ and Qzone shares, then
        // calls the real method.
        application.mTencent = new Tencent() {
            @Override
            public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
                sharedLinks.add(params.getString("targetUrl"));
                super.shareToQQ(activity, params, listener);
            }

            @Override
            public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
                sharedLinks.add(params.getString("targetUrl"));
                super.shareToQzone(activity, params, listener);
            }
        };
    }

    // a user of the stand-in server, invited by inviter (0: nobody)
    private StandInServer.User user(String name, int inviter) {
        StandInServer.User u = newUser(server, name);
        // spreadid records the inviter, and 0 means none.
        u.spreadid = inviter;
        return u;
    }

    private static void loggedIn(StandInServer.User u) {
        as(u);
        // application.daili mirrors the user's flag, since the screens read it from there.
        application.daili = u.daili;
    }

    // users the inviter invited; each pays `rmb` yuan (0: pays nothing), which earns an agent inviter a share
    private List<StandInServer.User> invitees(StandInServer.User inviter, int count, String rmb) throws Exception {
        List<StandInServer.User> made = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            StandInServer.User v = user("好友" + i, inviter.userid);
            // An rmb of "0" skips paying. Otherwise each friend makes a WeChat order for rmb yuan,
            // the server marks it paid, and getPayStatus must confirm the payment.
            if (!rmb.equals("0")) {
                String order = api("pay/payapi.php", v.token, "id", "get_order", "type", "wxpay", "money", rmb).get("order_id").getAsString();
                server.markPaid(order);
                assertTrue(api("myuser.php", v.token, "id", "getPayStatus").get("msg").getAsBoolean());
            }
            made.add(v);
        }
        return made;
    }

    /**
     * Reads the title view of the latest dialog through its window.
     */
    private static String dialogTitle() {
        return ((TextView) dialog().getWindow().findViewById(R.id.title)).getText().toString();
    }

    // how many dialogs with this title have been shown
    private static long shown(String title) {
        // Counts every dialog shown so far, dismissed ones included, so a second popup with the
        // same title would make the count 2.
        return ShadowDialog.getShownDialogs().stream().filter(d -> {
            TextView t = d.getWindow().findViewById(R.id.title);
            return t != null && title.equals(t.getText().toString());
        }).count();
    }

    private ActivityController<acDailiDetails> dashboard() {
        ActivityController<acDailiDetails> screen = Robolectric.buildActivity(acDailiDetails.class).setup();
        // The dashboard counts as ready once the money field holds text from the server.
        until(() -> !text(screen.get(), R.id.money).isEmpty());
        return screen;
    }

    @Test
    public void dashboardShowsFiguresPagesEarningsAndTheAnnouncementOnce() throws Exception {
        // 31 friends pay 1 yuan each at the agent's 45% share, so 31 × 0.45 = 13.95 yuan today,
        // this month and in total.
        invitees(agent, 31, "1");
        ActivityController<acDailiDetails> screen = dashboard();
        acDailiDetails details = screen.get();
        assertEquals("31", text(details, R.id.day_regs));
        assertEquals("13.95", text(details, R.id.day_money));
        assertEquals("31", text(details, R.id.moon_regs));
        assertEquals("13.95", text(details, R.id.moon_money));
        assertEquals("13.95", text(details, R.id.money));
        assertEquals("45", text(details, R.id.prop));
        footerListView list = list(details);
        // The earnings list shows 30 rows per page, and scrolling to the end loads the 31st.
        assertEquals(30, rows(list));
        assertEquals("下级赞助奖励", rowText(list, 0, R.id.title));
        // There is one row per payment, worth 1 yuan × 45% = 0.45元.
        assertEquals("0.45元", rowText(list, 0, R.id.sub_title));

        scrollToEnd(list);
        until(() -> rows(list) == 31);

        // the announcement: a popup once, and a banner that stays until closed
        assertEquals("代理公告", dialogTitle());
        assertEquals(application.daili_gg_text, dialogText());
        // Confirming closes the popup, while the banner stays until close is tapped.
        confirm();
        assertEquals(View.VISIBLE, details.findViewById(R.id.daili_gg_layout).getVisibility());
        details.findViewById(R.id.close).performClick();
        assertEquals(View.GONE, details.findViewById(R.id.daili_gg_layout).getVisibility());

        // activating the second level after paging down puts the first page in place of the list
        details.findViewById(R.id.item8).performClick();
        confirm();
        until(() -> dialogText().startsWith("激活成功"));
        until(() -> rows(list) == 30);
        // The screen is destroyed and a second dashboard opened; it must not pop the announcement
        // again, so the count stays at one.
        screen.pause().stop().destroy();

        dashboard();
        assertEquals(1, shown("代理公告"));
    }

    @Test
    public void headerTogglesTotalsAndExplainsTheRatio() throws Exception {
        // Moves this friend's reg_time back by 3456000 (40 × 24 × 3600) so it falls outside this
        // month: the month shows 2 and the total 3.
        user("上月的好友", agent.userid).reg_time -= 40L * 24 * 3600;
        invitees(agent, 2, "1");
        ActivityController<acDailiDetails> screen = dashboard();
        acDailiDetails details = screen.get();
        assertEquals("2", text(details, R.id.moon_regs));

        // item3 switches the header between this month and the total, and its label says which is
        // shown.
        details.findViewById(R.id.item3).performClick();
        assertEquals("总推广", text(details, R.id.item3_text));
        assertEquals("3", text(details, R.id.moon_regs));
        // coming back reloads the figures: the label and its figure still agree
        screen.pause().resume();
        // The reload is done once the list has its two rows back.
        until(() -> rows(list(details)) == 2);
        assertEquals("总推广", text(details, R.id.item3_text));
        assertEquals("3", text(details, R.id.moon_regs));
        details.findViewById(R.id.item3).performClick();
        assertEquals("2", text(details, R.id.moon_regs));

        details.findViewById(R.id.item6).performClick();
        // At 45%, 10 yuan of top-up earns 4.5 yuan, as the ratio dialog explains.
        assertTrue(dialogText(), dialogText().contains("下级每充值10元你将获得4.5元奖励"));
    }

    @Test
    public void activatingTheSecondLevelChangesTheShares() throws Exception {
        acDailiDetails details = dashboard().get();
        // Dismisses the announcement popup that every fresh dashboard shows.
        confirm();
        details.findViewById(R.id.item8).performClick();
        assertEquals("激活二级奖励", dialogTitle());
        confirm();
        until(() -> dialogText().startsWith("激活成功"));
        // After activation the second-level share is 5 and the agent's own share drops from 45 to
        // 40.
        until(() -> "5".equals(text(details, R.id.prop_b)));
        assertEquals("40", text(details, R.id.prop));

        // only once: a second tap offers nothing
        confirm();
        details.findViewById(R.id.item8).performClick();
        assertEquals(1, shown("激活二级奖励"));
    }

    @Test
    public void exchangeAndWithdrawOpenTheirPages() throws Exception {
        // One paying friend leaves 0.45 yuan of commission for the pages below.
        invitees(agent, 1, "1");
        acDailiDetails details = dashboard().get();
        confirm();
        details.findViewById(R.id.t_btn).performClick();
        // Choice 0 opens the exchange page and choice 1 the withdraw page, both as acWeb with the
        // token in the url.
        pick(0);
        Intent page = nextStarted();
        assertEquals(acWeb.class.getName(), page.getComponent().getClassName());
        assertEquals(application.apiUrl + "html/proxy/money.html?token=" + agent.token, page.getStringExtra("url"));
        // The page is fetched from the server to check that it shows the same 0.45 yuan.
        assertTrue(page(page.getStringExtra("url")).contains("可用佣金 0.45 元</p><p>1元佣金兑换100能量"));
        details.findViewById(R.id.t_btn).performClick();
        pick(1);
        String withdraw = nextStarted().getStringExtra("url");
        assertEquals(application.apiUrl + "html/proxy/rmb.html?token=" + agent.token, withdraw);
        assertTrue(page(withdraw).contains("可用佣金 0.45 元</p><p>满10元可提现"));
    }

    @Test
    public void theAgentLinkIsShortenedSharedToEachChannelAndCopied() throws Exception {
        acDailiDetails details = dashboard().get();
        confirm();
        // Repeats the tap and copy until the clipboard holds a short link, because the link comes
        // from an asynchronous server call.
        until(() -> {
            details.findViewById(R.id.y_btn).performClick();
            pick(4);
            return clipboard().contains("/s/");
        });
        // Keeps what follows the last full-width colon, which is the link itself.
        String link = clipboard().substring(clipboard().lastIndexOf('：') + 1);
        assertEquals("复制专属推广链接成功", ShadowToast.getTextOfLatestToast());
        // the short link leads to the agent's own jump link
        String page = page(link.replaceFirst("^https?://[^/]+/", application.apiUrl));
        assertTrue(page, URLDecoder.decode(page, "UTF-8").contains("html/jump_v2.php?u=" + application.share_data.get(0).url + "?i=" + agent.userid));

        // Choices 0 to 3 are the share channels; 4 was the copy.
        for (int channel = 0; channel < 4; channel++) {
            details.findViewById(R.id.y_btn).performClick();
            pick(channel);
        }
        until(() -> sharedLinks.size() == 4);
        // Every channel must get the same short link.
        assertEquals(Arrays.asList(link, link, link, link), sharedLinks);
    }

    @Test
    public void earningsStatsListEachPeriod() throws Exception {
        // 2 friends pay 6 yuan each: 2 × 6 × 45% = 5.40 yuan.
        invitees(agent, 2, "6");
        acDailiCount count = Robolectric.buildActivity(acDailiCount.class).setup().get();
        ListView list = count.findViewById(R.id.listview);
        // There are four period rows: today (row 0) and total (row 3) hold 5.40, and row 1 holds
        // nothing.
        until(() -> list.getCount() == 4);
        assertEquals("今日奖励", rowText(list, 0, R.id.title));
        assertEquals("5.40", rowText(list, 0, R.id.sub_title));
        assertEquals("0.00", rowText(list, 1, R.id.sub_title));
        assertEquals("5.40", rowText(list, 3, R.id.sub_title));
    }

    @Test
    public void underLineUsersArePagedAndSearchedById() throws Exception {
        List<StandInServer.User> paying = invitees(agent, 1, "1");
        // This friend is registered 60 seconds before the others, so it lands last, on the second
        // page.
        paying.get(0).reg_time -= 60;
        invitees(agent, 30, "0");
        acDailiUnder under = Robolectric.buildActivity(acDailiUnder.class).setup().get();
        footerListView list = list(under);
        until(() -> rows(list) == 30);
        // A friend who paid nothing has no earnings text.
        assertNull(rowText(list, 0, R.id.money));
        scrollToEnd(list);
        until(() -> rows(list) == 31);
        assertEquals("用户ID：" + paying.get(0).userid, rowText(list, 30, R.id.content));
        assertEquals("收益0.45元", rowText(list, 30, R.id.money));

        // an id under four digits is refused; a full one finds that user alone, and paging on keeps the search
        under.findViewById(R.id.button).performClick();
        EditText id = dialog().findViewById(R.id.editText);
        // Three digits are refused with a toast.
        id.setText("100");
        dialog().findViewById(R.id.button).performClick();
        assertEquals("用户ID输入错误", ShadowToast.getTextOfLatestToast());
        id.setText(String.valueOf(paying.get(0).userid));
        dialog().findViewById(R.id.button).performClick();
        until(() -> rows(list) == 1);
        assertEquals("好友0", rowText(list, 0, R.id.username));
        scrollToEnd(list);
        // Paging on during a search asks for more, finds none, and leaves the one row in place.
        until(() -> "未查询到相关下级".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, rows(list));
    }

    // dialogs still on screen
    private static long showing() {
        // Unlike shown(), this counts only the dialogs still on screen.
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count();
    }

    // the agent programme's page, for a user who has not joined
    private ActivityController<acDailiContent> programme(StandInServer.User u) {
        loggedIn(u);
        ActivityController<acDailiContent> screen = Robolectric.buildActivity(acDailiContent.class).setup();
        // root becomes visible once the programme's data has loaded.
        until(() -> screen.get().findViewById(R.id.root).getVisibility() == View.VISIBLE);
        return screen;
    }

    // pays with WeChat's H5 page, which loads (the test plays the web view) and makes an order; answers its id
    private String payByWeChat(acDailiContent page) throws Exception {
        page.findViewById(R.id.button).performClick();
        pick(0);
        String html = h5Page();
        assertTrue(html, html.contains("等待支付"));
        // The logged-in user's latest order is the one the page has just made.
        List<StandInServer.Order> orders = server.ordersOf(Integer.parseInt(application.userid));
        return orders.get(orders.size() - 1).order_id;
    }

    @Test
    public void theProgrammeIsJoinedFreeAfterInvitingFriends() throws Exception {
        StandInServer.User newcomer = user("新人", 0);
        acDailiContent page = programme(newcomer).get();
        // The page offers the 45% share and a joining fee of 30 yuan.
        assertTrue(text(page, R.id.daili_content).contains("45%"));
        assertEquals("直接加入代理，\u00a5 30.00", text(page, R.id.button));

        page.findViewById(R.id.button2).performClick();
        // Before ten friends have joined, the free way only explains the target and sends the user
        // on to acSpread.
        until(() -> dialogText().startsWith("邀请10位好友"));
        confirm();
        assertEquals(acSpread.class.getName(), nextStarted().getComponent().getClassName());

        // Ten friends who pay nothing meet the target.
        invitees(newcomer, 10, "0");
        page.findViewById(R.id.button2).performClick();
        until(() -> "恭喜你成为代理".equals(dialogText()));
        assertEquals(1, application.daili);
        assertEquals(View.GONE, page.findViewById(R.id.button2).getVisibility());
        assertEquals("进入代理赚钱页面", text(page, R.id.button));
        page.findViewById(R.id.button).performClick();
        assertEquals(acDailiDetails.class.getName(), nextStarted().getComponent().getClassName());

        // from now on the programme's page leads straight to the dashboard
        ActivityController<acDailiContent> again = Robolectric.buildActivity(acDailiContent.class).setup();
        // The second programme page finishes at once and starts the dashboard in its place.
        assertTrue(again.get().isFinishing());
        assertEquals(acDailiDetails.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theProgrammeIsJoinedByPayingOnceBillingSaysPaid() throws Exception {
        StandInServer.User payer = user("付费用户", 0);
        ActivityController<acDailiContent> screen = programme(payer);
        acDailiContent page = screen.get();

        // billing answers unpaid: coming back from paying finds nothing paid
        payByWeChat(page);
        screen.pause().resume();
        // Coming back checks the payment; with nothing paid, every dialog closes and the user
        // stays outside the programme.
        until(() -> showing() == 0);
        assertEquals(0, payer.daili);
        assertEquals(0, application.daili);
        assertEquals("直接加入代理，\u00a5 30.00", text(page, R.id.button));

        // Any MediaPlayer opened from here on reports a 500 ms length and no preparing delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // The second order is paid on the server before coming back, so this time the check finds
        // it paid.
        server.markPaid(payByWeChat(page));
        screen.pause().resume();
        until(() -> "成功加入代理".equals(dialogText()));
        assertEquals(1, payer.daili);
        assertEquals(1, application.daili);
        assertEquals("进入代理赚钱页面", text(page, R.id.button));
        assertEquals(View.GONE, page.findViewById(R.id.button2).getVisibility());
    }

    // the payout-code screen, as the dashboard opens it
    private acRmbImages payoutCodes() {
        // Marks the server's announcement as seen, so the dashboard opens without its popup.
        application.daili_gg_id = application.ser_daili_gg_id;
        acDailiDetails details = dashboard().get();
        // tixian starts acRmbImages, and that started intent is replayed to build the screen.
        details.findViewById(R.id.tixian).performClick();
        return Robolectric.buildActivity(acRmbImages.class, nextStarted()).setup().get();
    }

    // the user taps a payout row, agrees to upload, and the picker hands back this path
    private static void pickFor(acRmbImages screen, int row, String path) {
        ListView list = screen.findViewById(R.id.listview);
        // performItemClick needs a row view, so one is made from the adapter.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        confirm();
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(ImagePickActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The picker's answer carries the chosen path in select_result as a one-item list.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(path))));
    }

    @Test
    public void payoutCodesAreSetByPickingAnImage() throws Exception {
        acRmbImages codes = payoutCodes();
        ListView list = codes.findViewById(R.id.listview);
        // Row 0 is the WeChat code and row 1 the Alipay code; neither is set yet.
        assertEquals("未设置", rowText(list, 0, R.id.sub_title));
        assertEquals("未设置", rowText(list, 1, R.id.sub_title));

        // A real 40x40 PNG is written so the upload has a file to send.
        File image = new File(app.getFilesDir(), "alipay_code.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        pickFor(codes, 1, image.getPath());
        until(() -> "收款码图片上传成功".equals(dialogText()));
        assertEquals("已设置", rowText(list, 1, R.id.sub_title));
        confirm();
        // Confirming the success dialog closes the screen.
        assertTrue(codes.isFinishing());

        // the server keeps it: the next visit shows the Alipay code set and the WeChat one not
        ListView again = payoutCodes().findViewById(R.id.listview);
        assertEquals("未设置", rowText(again, 0, R.id.sub_title));
        assertEquals("已设置", rowText(again, 1, R.id.sub_title));
    }

    @Test
    public void aPickedImageThatIsGoneIsReportedAndTheLoaderGoes() throws Exception {
        acRmbImages codes = payoutCodes();
        // The path points at a file that was never written.
        pickFor(codes, 0, new File(app.getFilesDir(), "removed.jpg").getPath());
        until(() -> dialogText().startsWith("图片丢失"));
        // Only the error dialog is left on screen, because the loader was dismissed.
        assertEquals(1, showing());
        assertFalse(codes.isFinishing());
    }
}
