/*
 * Robolectric tests that drive the app from the launcher through the home screen's task, activity
 * and user tabs against StandInServer, which is started fresh before each test. A test either
 * calls start() for a visitor who is not signed in, or signedIn() to save a logged-in user first,
 * and then clicks views inside the fragments that acHome hosts. Because the main looper is paused,
 * tests advance it with idle() or idleFor() and use until() for conditions that depend on server
 * replies. Static fields on application carry state across screens and tests, so setUp resets them
 * before each run.
 */
package com.taltetix;

import static com.taltetix.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.common.util.AppUtils;
import com.taltetix.activity.acHome;
import com.taltetix.activity.acPay;
import com.taltetix.activity.acStart;
import com.taltetix.activity.acSvip;
import com.taltetix.activity.acWeb;
import com.taltetix.fragment.DoingFragment;
import com.taltetix.fragment.TaskFragment;
import com.taltetix.fragment.UserFragment;
import com.taltetix.utils.application;
import com.taltetix.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StandInServer;
import stubserver.Tasks;

/** The start, the home tabs and doing a task (acStart, acHome, TaskFragment, DoingFragment, UserFragment). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The application that Robolectric builds for this test; SavePrivateData and readFile use it
     * as the context for private.json.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    /**
     * Set by start(), so it is only valid after start() or signedIn(); tests call pause().resume()
     * on it to act as if the user came back from another app.
     */
    private ActivityController<acHome> controller;
    private acHome home;

    @Before
    public void setUp() {
        // Each test gets its own server, so energy and held tasks asserted below depend only on
        // that test's own actions.
        server = StandInServer.start();
        freshStart();
        // These static fields outlive a single test, so each one is reset here; otherwise an
        // earlier test's login, lock or loaded config would change how the next one starts.
        application.kwaiuser = "";
        application.userid = "";
        application.gg_id = 0;
        application.install_time = 0;
        application.task_lock = 0;
        application.isLock = false;
        application.configLoaded = false;
        application.svipPrivileArrs = null;
        application.spread2_status = false;
        // Every data source the app gives a media player gets a default MediaInfo, so shadow
        // players can prepare and play the success sound instead of failing on an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** Runs the launcher, then the home screen it opens. */
    private void start() {
        Robolectric.buildActivity(acStart.class).setup();
        // acStart is expected to launch acHome; started() hands back that intent.
        Intent next = started();
        assertEquals(acHome.class.getName(), next.getComponent().getClassName());
        // acHome is built from the intent acStart produced, so any extras the launcher put on it
        // reach the home screen.
        controller = Robolectric.buildActivity(acHome.class, next).setup();
        home = controller.get();
    }

    /** A new user of the stand-in server, signed in the way a finished login leaves the app. */
    private StandInServer.User signedIn(int svipExp) {
        // The name and phone get the new userid appended, so each test's user is unique; for
        // example userid 10001 gives the phone 13910010001.
        StandInServer.User u = as(newUser(server, "新人"));
        u.username += u.userid;
        u.phone = "139" + (10000000 + u.userid);
        u.svip_exp = svipExp;
        u.money = 100;
        application.username = u.username;
        application.phone = u.phone;
        application.money = u.money;
        application.svip_exp = svipExp;
        application.login = true;
        // Persists the fields set above before start(), so the launcher reads them back as a saved
        // login.
        application.SavePrivateData(app);
        start();
        return u;
    }

    /**
     * Searches the fragments currently attached to acHome; if none is of the requested class, the
     * AssertionError names that class so the failure shows which tab was missing.
     */
    private <T extends View> T view(Class<? extends Fragment> fragment, int id) {
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (fragment.isInstance(f)) return f.getView().findViewById(id);
        throw new AssertionError("no " + fragment.getSimpleName());
    }

    private View row(Class<? extends Fragment> fragment, int position) {
        return Screens.row(view(fragment, R.id.listview), position);
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs the tasks that fall due, so
     * delayed work such as a ten-minute card timeout needs no real waiting.
     */
    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Takes a task of the comment type (the third row): the card that shows it. */
    private Dialog takeCommentTask() {
        // Row index 2 is the third row of the task list; its own button takes the task, while
        // clicking the row itself does not.
        row(TaskFragment.class, 2).findViewById(R.id.button).performClick();
        // The card is recognised by its customize view, which separates it from other dialogs such
        // as the captcha or the announcement.
        until(() -> dialog().findViewById(R.id.customize) != null && dialog().isShowing());
        return dialog();
    }

    @Test
    public void startRestoresTheSavedLoginAndShowsTheTaskTab() {
        // Changes the server's user while holding the server's monitor, in the same way as the
        // other server edits in these tests.
        synchronized (server) { server.userByKwai("1538296714").uuid = ""; }
        application.kwaiuser = "1538296714";
        application.gg_id = 12;
        application.SavePrivateData(app);
        // Only the saved copy keeps the id, so the assertion below proves that start() restored it
        // from private.json.
        application.kwaiuser = "";
        start();
        assertEquals("1538296714", application.kwaiuser);
        assertEquals(3, application.sortData.get(0).data.size());
        assertNotNull(application.mTencent);
        assertNotNull(application.wxapi);
        until(() -> application.login);
        // The signed-in user is the server's user 10001, matched through the saved kwaiuser.
        assertEquals("10001", application.userid);
        assertTrue(view(TaskFragment.class, R.id.listview).isShown());
        assertFalse(view(TaskFragment.class, R.id.login_layout).isShown());
        assertEquals("点赞任务", text(row(TaskFragment.class, 0), R.id.title));
        assertEquals("任务奖励：+2能量", text(row(TaskFragment.class, 0), R.id.content));
        assertFalse(dialog().isShowing()); // the saved announcement id is the server's
    }

    @Test
    public void aFirstRunSavesItsInstallTimeAndShowsTheAnnouncementOnce() {
        start();
        long now = System.currentTimeMillis() / 1000;
        // install_time is in seconds; the test allows up to 5 seconds of drift between the app's
        // clock reading and this one.
        assertTrue(Math.abs(now - application.install_time) < 5);
        assertTrue(AppUtils.readFile(app, "private.json").contains("\"install_time\":" + application.install_time));
        assertTrue(dialog().isShowing());
        assertEquals(application.gg_text, text(dialog().getWindow().getDecorView(), R.id.text_view));
        dialog().findViewById(R.id.exit).performClick();
        // After the announcement is closed, the task list stays hidden because nobody is signed
        // in.
        assertFalse(view(TaskFragment.class, R.id.listview).isShown());

        // Clears the dialog from the first run, so dialog() can only return a dialog that the
        // second start shows.
        ShadowDialog.reset();
        start();
        // The second start reads the saved install time and announcement state, so the
        // announcement is not shown again.
        assertNull(dialog());
    }

    @Test
    public void aFailedConfigRequestTellsTheUserAndOpensNothing() {
        String server = System.getProperty("stubs.server");
        // Nothing listens on port 1 of the loopback address, so the config request fails at once;
        // the old value is put back in finally so later tests reach the server.
        System.setProperty("stubs.server", "http://127.0.0.1:1");
        try {
            acStart a = Robolectric.buildActivity(acStart.class).setup().get();
            until(() -> dialog() != null);
            assertTrue(dialogText().startsWith("网络连接失败"));
            assertNull(shadowOf(app).getNextStartedActivity());
            assertFalse(application.configLoaded);
            confirm();
            // Confirming the network-failure dialog closes the launcher, as no other screen was
            // opened.
            assertTrue(a.isFinishing());
        } finally {
            System.setProperty("stubs.server", server);
        }
    }

    @Test
    public void tabsSwitchBetweenTasksActivitiesAndTheUser() {
        start();
        home.findViewById(R.id.navi_doing).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view(DoingFragment.class, R.id.listview).isShown());
        assertFalse(view(TaskFragment.class, R.id.login_layout).isShown());
        assertEquals("一元夺宝", text(row(DoingFragment.class, 0), R.id.title));
        row(DoingFragment.class, 0).performClick();
        // Without a login, an activity row only shows a toast asking the user to sign in.
        assertEquals("老铁，请先登录账号~", ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.navi_user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view(UserFragment.class, R.id.login).isShown());
        assertFalse(view(DoingFragment.class, R.id.listview).isShown());
        home.findViewById(R.id.navi_task).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view(TaskFragment.class, R.id.login_layout).isShown());
    }

    @Test
    public void doingATaskOpensItInThePlatformAppAndCompletingItCreditsEnergy() {
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        // Every MediaPlayer the app creates is recorded, so sounds.get(0) is the first one, the
        // success sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        StandInServer.User u = signedIn(0);
        Dialog card = takeCommentTask();
        assertTrue(Arrays.asList("评论内容：鼓浪屿太美了，下次也要去", "评论内容：拍得真好看，已关注", "评论内容：清晨的海边好治愈")
                .contains(text(card.getWindow().getDecorView(), R.id.customize)));
        card.findViewById(R.id.start).performClick();
        assertEquals("kwai://work/5231883377001", started().getDataString());

        // Pausing and resuming acHome acts like coming back from the platform app, which makes the
        // app ask whether the task is done.
        controller.pause().resume(); // back from the platform app
        assertEquals("是否已经完成任务？", dialogText());
        confirm();
        // Lets the main looper's delayed steps after confirming run before the server is polled.
        idleFor(500);
        // The user signed in with 100 energy and this task is worth 6, so the server should reach
        // 100 + 6 = 106.
        until(() -> server.energy(u.userid) == 106);
        until(() -> "+6".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(card.isShowing());
        idleFor(2000); // the success sound has played: its player is released
        // State END means the app released the player once the sound finished within the 2000 ms
        // advanced above.
        assertEquals(ShadowMediaPlayer.State.END, sounds.get(0).getState());
    }

    @Test
    public void aCancelledTaskIsReleasedAndCanBeTakenAgain() {
        StandInServer.User u = signedIn(0);
        Dialog card = takeCommentTask();
        String id = text(card.getWindow().getDecorView(), R.id.task_id);
        card.findViewById(R.id.cancel).performClick();
        assertFalse(card.isShowing());
        // Strips every non-digit from the label, leaving only the task number, then waits for the
        // server to stop holding that task for this user.
        until(() -> !Tasks.held(server, Integer.parseInt(id.replaceAll("\\D", "")), u.userid));
        Dialog again = takeCommentTask();
        until(() -> again != card);
        // The released task goes back to the user, so the new card shows the same task id.
        assertEquals(id, text(again.getWindow().getDecorView(), R.id.task_id));
    }

    @Test
    public void aTaskCardTimesOut() {
        signedIn(0);
        Dialog card = takeCommentTask();
        // 600 * 1000 ms is ten minutes, which is enough time for the card's timer to close the
        // card and show the expiry notice.
        idleFor(600 * 1000);
        assertFalse(card.isShowing());
        assertEquals("任务时间已结束，请重新获取任务", dialogText());
    }

    @Test
    public void aDueCaptchaIsSolvedThenTheTaskIsMatched() {
        StandInServer.User u = signedIn(0);
        // Marks a captcha as due for this user, so taking a task first shows the captcha dialog
        // instead of a card.
        Tasks.captchaDue(server, u.userid);
        row(TaskFragment.class, 2).findViewById(R.id.button).performClick();
        // Clicking the first child of the captcha dialog's content view counts as solving the
        // captcha, and the task is then matched and its card shown.
        until(() -> dialog() instanceof com.tencent.captchasdk.TCaptchaDialog);
        ((ViewGroup) dialog().findViewById(android.R.id.content)).getChildAt(0).performClick();
        until(() -> dialog().findViewById(R.id.customize) != null && dialog().isShowing());
    }

    @Test
    public void postingIsUnlockedBySharingOnceADay() {
        // install_time is in seconds, so two days is 2 * 86400 = 172800 seconds before now.
        application.install_time = System.currentTimeMillis() / 1000 - 2 * 86400; // installed two days ago
        signedIn(0); // VIP level 0 locks posting
        // Posting is checked against the VIP privileges, so the test waits until they have loaded.
        until(() -> application.svipPrivileArrs != null);
        View postButton = ((ViewGroup) view(TaskFragment.class, R.id.live_layout).getParent()).getChildAt(3); // 发布任务, below the list
        postButton.performClick();
        dialog().findViewById(R.id.item0).performClick();
        Intent wx = started();
        // Building WXEntryActivity from the share intent the app sent acts as the share reply,
        // which unlocks posting for today.
        Robolectric.buildActivity(WXEntryActivity.class, wx).setup(); // WeChat answers: shared
        shadowOf(Looper.getMainLooper()).idle();
        // task_lock holds the date of the share, compared with AppUtils.currentDate(); a later
        // date locks posting again.
        assertEquals(AppUtils.currentDate(), application.task_lock);
        postButton.performClick();
        assertEquals("com.taltetix.activity.acNewTask", started().getComponent().getClassName());
    }

    @Test
    public void theLiveBannerOpensTheStreamersProfile() {
        signedIn(0);
        assertTrue(view(TaskFragment.class, R.id.live_layout).isShown());
        // The banner shows the first entry of application.live, and its button opens that entry's
        // intent_url.
        assertEquals(application.live.get(0).username, ((TextView) view(TaskFragment.class, R.id.live_username)).getText().toString());
        view(TaskFragment.class, R.id.live_button).performClick();
        assertEquals(application.live.get(0).intent_url, started().getDataString());
    }

    @Test
    public void eachTypeOfCommunityActivityOpensItsTarget() {
        signedIn(0);
        home.findViewById(R.id.navi_doing).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The rows cover one target type each: row 0 names an activity class, rows 3 to 6 are a
        // web page inside the app, the system browser, another app's URI, and a plug-in.
        row(DoingFragment.class, 0).performClick(); // an activity by name
        assertEquals("com.taltetix.activity.acUserTreasure", started().getComponent().getClassName());
        row(DoingFragment.class, 3).performClick(); // in-app page
        Intent web = started();
        assertEquals(acWeb.class.getName(), web.getComponent().getClassName());
        // The in-app page's URL has the session token appended, so the page can identify the user.
        assertEquals(server.base + "/html/help.php?id=newbie&token=" + application.token, web.getStringExtra("url"));
        row(DoingFragment.class, 4).performClick(); // the system browser
        Intent browser = started();
        assertEquals("com.android.browser", browser.getComponent().getPackageName());
        assertEquals(server.base + "/html/download.php", browser.getDataString());
        row(DoingFragment.class, 5).performClick(); // another app
        assertEquals("kwai://profile/1538296714", started().getDataString());
        row(DoingFragment.class, 6).performClick(); // a plug-in: downloaded, installed, started
        Intent plugin = started();
        assertEquals("lucky", plugin.getComponent().getPackageName());
        assertEquals("com.lucky.LuckyActivity", plugin.getComponent().getClassName());
        // Version 2 shows the plug-in was downloaded and installed through RePlugin before its
        // activity was started.
        assertEquals(2, com.qihoo360.replugin.RePlugin.getPluginInfo("lucky").getVersion());
    }

    @Test
    public void theUserTabShowsProfileEnergyAndVipLevel() {
        signedIn(320);
        home.findViewById(R.id.navi_user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(application.username, ((TextView) view(UserFragment.class, R.id.username)).getText().toString());
        assertEquals("100", ((TextView) view(UserFragment.class, R.id.money)).getText().toString());
        // 320 experience against the next threshold of 800 leaves 800 - 320 = 480 points to go.
        assertEquals("320/800   [ 还需要480点经验升级 ]", ((TextView) view(UserFragment.class, R.id.vip_exp)).getText().toString());
        assertEquals("查看VIP特权", ((TextView) view(UserFragment.class, R.id.vip_update)).getText().toString());
        assertEquals("个人中心 (ID:" + application.userid + ")", ((TextView) view(UserFragment.class, R.id.title)).getText().toString());
    }

    @Test
    public void theUserTabFirstShownLoadsTheEnergyEarnedSinceLogin() {
        StandInServer.User u = signedIn(0);
        takeCommentTask().findViewById(R.id.start).performClick();
        started();
        controller.pause().resume(); // back from the platform app
        confirm();
        idleFor(500);
        until(() -> server.energy(u.userid) == 106);
        home.findViewById(R.id.navi_user).performClick();
        until(() -> "106".equals(((TextView) view(UserFragment.class, R.id.money)).getText().toString()));
    }

    @Test
    public void theTopVipLevelHasNoNextThreshold() {
        signedIn(30000);
        home.findViewById(R.id.navi_user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // At 30000 experience there is no next threshold, so the bar shows "--" and the top-level
        // notice.
        assertEquals("30000/--   您已升到顶级，享受最高特权", ((TextView) view(UserFragment.class, R.id.vip_exp)).getText().toString());
    }

    @Test
    public void aRefusedAutoLoginLeavesTheLoginButtonAndShowsTheAnnouncement() {
        // The server has no user for this id, so the saved auto-login is refused.
        application.kwaiuser = "nobody_here_42";
        application.SavePrivateData(app);
        start();
        until(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.text_view) != null);
        assertFalse(application.login);
        assertTrue(view(TaskFragment.class, R.id.login_layout).isShown());
    }

    @Test
    public void anInviterIdIsBoundOnce() {
        StandInServer.User u = signedIn(0);
        // spread2_status adds the inviter entry as a third tool row; after binding, the list goes
        // back to two rows.
        application.spread2_status = true;
        home.findViewById(R.id.navi_user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView tools = view(UserFragment.class, R.id.listview2);
        assertEquals(3, tools.getAdapter().getCount());
        tools.performItemClick(null, 2, 2);
        ((EditText) dialog().findViewById(R.id.editText)).setText("10001");
        dialog().findViewById(R.id.button).performClick();
        until(() -> "绑定成功，获得300能量".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // Binding pays 300 energy on top of the 100 the user started with, giving 400.
        assertEquals(400, server.energy(u.userid));
        until(() -> tools.getAdapter().getCount() == 2);
    }

    @Test
    public void eachUserEntryOpensItsScreen() {
        signedIn(0);
        home.findViewById(R.id.navi_user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // ids and screens are parallel arrays: clicking ids[i] must open the activity named
        // screens[i].
        int[] ids = {R.id.vip_update, R.id.pay_button, R.id.layout1, R.id.layout2, R.id.layout3, R.id.layout4};
        String[] screens = {"acSvip", "acPay", "acMian", "acRecord", "acPhoto", "acHelp"};
        for (int i = 0; i < ids.length; i++) {
            view(UserFragment.class, ids[i]).performClick();
            // Each started() call takes one launch, so every assertion sees only the activity its
            // own click opened.
            assertEquals("com.taltetix.activity." + screens[i], started().getComponent().getClassName());
        }
        ListView menu = view(UserFragment.class, R.id.listview), tools = view(UserFragment.class, R.id.listview2);
        String[] menus = {"acSmall", "acRanking", "acLive"}, toolScreens = {"acHelp", "acSystemSet"};
        for (int i = 0; i < menus.length; i++) {
            // Menu and tool rows are clicked by position, so the order of the name arrays must
            // match the order of the rows.
            menu.performItemClick(null, i, i);
            assertEquals("com.taltetix.activity." + menus[i], started().getComponent().getClassName());
        }
        for (int i = 0; i < toolScreens.length; i++) {
            tools.performItemClick(null, i, i);
            assertEquals("com.taltetix.activity." + toolScreens[i], started().getComponent().getClassName());
        }
    }

    @Test
    public void aPaidSponsorshipRaisesTheVipLevelOnTheUserTabAndTheVipPage() throws Exception {
        StandInServer.User u = signedIn(0);
        // With zanzhu_tips at 0 the payment screen first shows the sponsorship notice, which is
        // confirmed below.
        application.zanzhu_tips = 0;
        home.findViewById(R.id.navi_user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        view(UserFragment.class, R.id.pay_button).performClick();
        ActivityController<acPay> pay = Robolectric.buildActivity(acPay.class, started()).setup();
        assertTrue(dialogText().endsWith("每赞助一次能量可获取等值的VIP经验值"));
        confirm();
        until(() -> pay.get().findViewById(R.id.root).getVisibility() == View.VISIBLE);
        Screens.row(list(pay.get()), 2).findViewById(R.id.button).performClick(); // ¥12: 1300 energy
        // Chooses the first payment method, then goes through the payment page.
        pick(0);
        h5Page();
        synchronized (server) {
            // Marks the user's first order as paid on the server, under the server's monitor.
            server.markPaid(server.ordersOf(u.userid).get(0).order_id);
        }
        // Resuming acPay makes it recheck the order; 100 energy plus 1300 paid gives 1400.
        pay.pause().resume();
        until(() -> application.money == 1400);
        controller.pause().resume(); // back on the user tab
        // Paid energy also counts as VIP experience: 1300 against the threshold of 1500 leaves 200
        // to go.
        String exp = "1300/1500   [ 还需要200点经验升级 ]";
        until(() -> exp.equals(((TextView) view(UserFragment.class, R.id.vip_exp)).getText().toString()));
        view(UserFragment.class, R.id.vip_update).performClick();
        // acSvip must show the same experience text as the user tab.
        assertEquals(exp, text(Robolectric.buildActivity(acSvip.class, started()).setup().get(), R.id.vip_exp));
    }
}
