/*
 * Tests the energy purchase screen acPay against a StandInServer started fresh for each test,
 * checking both what the screen shows and the orders and energy the server records. Setup signs in
 * a new user and resets the static application fields. Each test then edits the server's pay-way
 * config, opens the screen, and taps a pack and a pay way. It then pauses and resumes the screen,
 * which is when the screen asks the server about the order.
 */
package com.taltetix;

import static com.taltetix.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.taltetix.activity.acPay;
import com.taltetix.activity.acWeb;
import com.taltetix.entity.Entity;
import com.taltetix.utils.application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StandInServer;

/** Buy energy: the packs and the new-user pack, each pay way, the status check, support (acPay, PayDialog). */
@RunWith(RobolectricTestRunner.class)
public class BuyEnergyTest {
    private StandInServer server;
    /**
     * The server's own config object: payWay edits it in place, the screen reads the change on its
     * next open, and the After method sets both pay ways back to status 1 and H5.
     */
    private JsonObject config;
    private int userid;
    private ActivityController<acPay> screen;

    @Before
    public void signIn() {
        server = StandInServer.start();
        freshStart();
        config = server.obj("config");
        userid = as(newUser(server, "")).userid;
        // The application fields are static and outlive a test, so money and issc are zeroed.
        // zanzhu_tips is set to 1 so the donation notice stays away, except in the test that sets
        // it back to 0.
        application.money = 0;
        application.issc = 0;
        application.zanzhu_tips = 1;
        // The new-user pack's text and price on screen come from this config entry.
        application.new_regs = new Gson().fromJson(config.get("new_regs"), Entity.newregs.class);
        // kfqq holds a {token} placeholder; filling it here is why the support link ends in token=
        // and the signed-in token.
        application.kfqq = application.kfqq.replace("{token}", application.token);
        // the device plays the success sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void payWaysBack() {
        payWay("wxpay_str", 1, "H5");
        payWay("alipay_str", 1, "H5");
    }

    private void payWay(String way, int status, String type) {
        config.getAsJsonObject(way).addProperty("status", status);
        config.getAsJsonObject(way).addProperty("type", type);
    }

    private acPay open() {
        // Each call builds a new activity and replaces screen, so pause and resume act on the
        // latest one; the wait keeps assertions off until root is visible.
        screen = Robolectric.buildActivity(acPay.class).setup();
        acPay pay = screen.get();
        until(() -> pay.findViewById(R.id.root).getVisibility() == View.VISIBLE);
        return pay;
    }

    /** Taps a pack's price, then a pay way of the pay dialog (0 WeChat, 1 Alipay, 2 QQ). */
    private static void buy(acPay pay, int pack, int way) {
        // pack is the row index of the list: row 0 costs ¥1, row 1 ¥6, row 2 ¥12 and row 3 ¥30.
        row(list(pay), pack).findViewById(R.id.button).performClick();
        pick(way);
    }

    private List<StandInServer.Order> orders() {
        // The order list is read under the server's lock, the same lock the tests hold around
        // markPaid.
        synchronized (server) {
            return server.ordersOf(userid);
        }
    }

    @Test
    public void packsAndTheNewUserPack() {
        // With zanzhu_tips at 0 the screen opens with the donation notice and sets the flag to 1,
        // so the notice shows once.
        application.zanzhu_tips = 0;
        acPay pay = open();
        assertTrue(dialogText().startsWith("特别注意：赞助为捐赠行为"));
        assertEquals(1, application.zanzhu_tips);
        ListView list = list(pay);
        assertEquals(5, list.getAdapter().getCount());
        View row = row(list, 3);
        assertEquals("3000能量", text(row, R.id.title));
        assertEquals("¥ 30", ((Button) row.findViewById(R.id.button)).getText().toString());
        assertEquals("600能量、1张置顶卡、2个拍币", text(pay, R.id.new_content));
        assertEquals("¥ 6", text(pay, R.id.new_button));
        assertEquals(View.VISIBLE, pay.findViewById(R.id.new_layout).getVisibility());

        // Once issc is 1, the next open hides the new-user pack and disables its button.
        application.issc = 1;
        acPay again = open();
        assertEquals(View.GONE, again.findViewById(R.id.new_layout).getVisibility());
        assertFalse(again.findViewById(R.id.new_button).isEnabled());
    }

    @Test
    public void h5PayLeavesTheOrderUnpaidAndCreditsNothing() throws Exception {
        acPay pay = open();
        row(list(pay), 2).findViewById(R.id.button).performClick();
        String heading = ((TextView) dialog().findViewById(R.id.top_textview)).getText().toString();
        assertTrue(heading, heading.startsWith("赞助12元，获得"));
        pick(0);
        assertTrue(h5Page().contains("wxpay：等待支付"));
        assertEquals(1, orders().size());
        assertEquals(12, orders().get(0).rmb);
        assertFalse(orders().get(0).paid);

        // Resuming makes the screen check the order; since it is unpaid, the dialog closes and
        // nothing is credited, on screen or on the server.
        screen.pause().resume();
        until(() -> !dialog().isShowing());
        assertEquals(0, application.money);
        assertEquals("0", text(pay, R.id.money));
        assertEquals(0, server.energy(userid));
    }

    @Test
    public void webPayOpensThePayPageUnpaid() throws Exception {
        // With Alipay set to WEB, picking it starts acWeb, whose loaded page shows pack 0's ¥1
        // still waiting for payment.
        payWay("alipay_str", 1, "WEB");
        acPay pay = open();
        buy(pay, 0, 1);
        Intent started = shadowOf(pay).getNextStartedActivity();
        assertEquals(acWeb.class.getName(), started.getComponent().getClassName());
        acWeb web = Robolectric.buildActivity(acWeb.class, started).setup().get();
        assertTrue(page(shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl()).contains("¥1，alipay：等待支付"));
        assertEquals(1, orders().size());

        screen.pause().resume();
        until(() -> !dialog().isShowing());
        assertEquals(0, server.energy(userid));
        assertEquals("0", text(pay, R.id.money));
    }

    @Test
    public void alipayAppAnswersUnpaidAndTellsTheUser() {
        // With Alipay set to APP, the unpaid answer ends in a message asking whether the Alipay
        // client is installed, and the 6-yuan order stays unpaid.
        payWay("alipay_str", 1, "APP");
        acPay pay = open();
        buy(pay, 1, 1);
        until(() -> dialogText().equals("支付失败，请检查你是否安装了支付宝客户端？"));
        assertEquals(1, orders().size());
        assertEquals(6, orders().get(0).rmb);
        assertFalse(orders().get(0).paid);
        assertEquals(0, server.energy(userid));
    }

    @Test
    public void aPaidOrderIsCreditedOnceOnReturn() throws Exception {
        acPay pay = open();
        buy(pay, 2, 0);
        h5Page();
        // Marking the order paid before the return is what the resume check finds: 12 yuan credits
        // 1300 energy, seen in the toast, the money field and the server, and the new-user pack is
        // hidden.
        synchronized (server) {
            server.markPaid(orders().get(0).order_id);
        }
        screen.pause().resume();
        until(() -> application.money == 1300);
        assertEquals("赞助成功，获得 1300能量", ShadowToast.getTextOfLatestToast().toString());
        assertEquals("1300", text(pay, R.id.money));
        assertEquals(1300, server.energy(userid));
        assertEquals(View.GONE, pay.findViewById(R.id.new_layout).getVisibility());

        // the next pay and return: the same order is not credited again
        buy(pay, 0, 0);
        h5Page();
        screen.pause().resume();
        until(() -> !dialog().isShowing());
        assertEquals(1300, application.money);
        assertEquals(1300, server.energy(userid));
    }

    @Test
    public void contactSupportByWebPageOrApp() {
        acPay pay = open();
        pay.findViewById(R.id.kf_faq).performClick();
        confirm();
        Intent started = shadowOf(pay).getNextStartedActivity();
        assertEquals(acWeb.class.getName(), started.getComponent().getClassName());
        assertEquals("https://api.service.example/html/kf.php?token=" + application.token, started.getStringExtra("url"));

        // A kfqq starting with [intent] is launched as an ACTION_VIEW intent on the rest of the
        // string.
        application.kfqq = "[intent]mqqwpa://im/chat?chat_type=wpa&uin=10000";
        pay.findViewById(R.id.kf_faq).performClick();
        confirm();
        started = shadowOf(pay).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=10000", started.getDataString());

        // no app answers the link
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes starts that no activity resolves fail, so the screen shows
        // its failure toast instead.
        pay.findViewById(R.id.kf_faq).performClick();
        confirm();
        assertEquals("启动客服失败，检查你是否安装了微信/手机QQ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newUserPackIsCreditedAsThePack() throws Exception {
        acPay pay = open();
        // The new-user pack goes through the same pay dialog; paid and resumed, it credits 600
        // energy, sets issc to 1 and disables its button.
        pay.findViewById(R.id.new_button).performClick();
        assertTrue(((TextView) dialog().findViewById(R.id.top_textview)).getText().toString().startsWith("新用户赞助礼包内容："));
        pick(0);
        h5Page();
        synchronized (server) {
            server.markPaid(orders().get(0).order_id);
        }
        screen.pause().resume();
        until(() -> application.issc == 1);
        assertEquals("赞助成功，获得新用户赞助大礼包", ShadowToast.getTextOfLatestToast().toString());
        assertEquals(600, server.energy(userid));
        assertEquals("600", text(pay, R.id.money));
        assertFalse(pay.findViewById(R.id.new_button).isEnabled());
    }

    @Test
    public void aPayWayUnderMaintenanceCreatesNoOrder() {
        acPay pay = open();
        // Way 2 is QQ, which here answers with a maintenance message and creates no order on the
        // server.
        buy(pay, 0, 2);
        assertEquals("QQ钱包支付暂时维护中，请先使用其他支付方式", dialogText());
        assertTrue(orders().isEmpty());
    }
}
