package com.taltetix;

import static com.taltetix.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.taltetix.activity.acCheckComm;
import com.taltetix.activity.acCustomize;
import com.taltetix.activity.acHome;
import com.taltetix.activity.acNewTask;
import com.taltetix.activity.acPhoto;
import com.taltetix.activity.acStart;
import com.taltetix.activity.acSubscribe;
import com.taltetix.entity.Entity;
import com.taltetix.utils.application;
import com.warkiz.widget.IndicatorSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import stubserver.StandInServer;
import stubserver.Tasks;

/** Posting a task (acNewTask, acSubscribe, acCustomize), my posted tasks and pinning (acPhoto), the comments a task received (acCheckComm). */
@RunWith(RobolectricTestRunner.class)
public class PostTaskTest {
    /**
     * Sent as the photoId of every task made by posted, and expected as the id of the account's
     * first work when aCommentTaskCarriesTheWrittenTexts posts through the UI.
     */
    private static final String WORK = "5231877640912";
    private final Gson gson = new Gson();
    /**
     * Started in setUp before each test; every energy and task assertion reads this server's
     * records.
     */
    private StandInServer server;
    /**
     * The poster. Its money field is its energy on the server, so tests lower it before opening a
     * screen to reach a shortfall.
     */
    private StandInServer.User me;

    @Before
    public void setUp() throws Exception {
        // The server must be running first, because the login and config calls below go to it.
        server = StandInServer.start();
        freshStart();
        // loggedIn also points application.kwaiuser at the new user's own account, which the next
        // statement replaces with the account that has works.
        me = loggedIn("poster", 1000);
        application.kwaiuser = "1538296714"; // the platform account logged in with: two works
        // what the start and the home screen load: the config's task types and pin prices, the pay packs
        JsonObject c = api("myuser.php", me.token, "id", "appConfig");
        application.sortData = Arrays.asList(gson.fromJson(c.get("sortData"), Entity.sortData[].class));
        application.fansData = gson.fromJson(c.get("fansData"), Entity.fansData.class);
        // The pay packs come from a separate list call, and .data unwraps the list from its
        // envelope.
        application.payData = gson.fromJson(api("listapi.php", me.token, "id", "getPayList"), Entity.pay_list.class).data;
        application.wxpay_str = gson.fromJson(c.get("wxpay_str"), Entity.wxpaystr.class);
        application.alipay_str = gson.fromJson(c.get("alipay_str"), Entity.alipaystr.class);
        application.qqpay_str = gson.fromJson(c.get("qqpay_str"), Entity.qqpaystr.class);
    }

    /**
     * Creates a user with the given energy and makes it the app's current user. as() is given the
     * new user, and kwaiuser and login are set because screens read them directly. Calling it a
     * second time leaves the second user current.
     */
    private StandInServer.User loggedIn(String name, int money) {
        StandInServer.User u = as(newUser(server, name));
        u.money = money;
        application.kwaiuser = u.kwai_user;
        application.login = true;
        return u;
    }

    /** The user taps a task type in acNewTask and picks one of the account's works: the posting screen it opens. */
    private Intent pickWork(int type, int work) {
        // setup() takes the activity through its start-up lifecycle, so the type rows can be
        // tapped at once.
        acNewTask types = Robolectric.buildActivity(acNewTask.class).setup().get();
        row(list(types), type).performClick();
        // The works come from a lookup of the platform account, so the dialog appears later and
        // until waits for it.
        until(() -> dialog() instanceof AlertDialog);
        ((AlertDialog) dialog()).getListView().performItemClick(null, work, work);
        // The chosen work travels as extras on the intent acNewTask starts, which callers use to
        // open the posting screen.
        return shadowOf(types).getNextStartedActivity();
    }

    private acSubscribe subscribe(int type, int work) {
        acSubscribe a = Robolectric.buildActivity(acSubscribe.class, pickWork(type, work)).setup().get();
        // root_layout turns visible only once the screen's data has arrived, so tests read the
        // seek bar after this wait.
        until(() -> a.findViewById(R.id.root_layout).getVisibility() == View.VISIBLE);
        return a;
    }

    private static IndicatorSeekBar seekBar(Activity a) {
        return a.findViewById(R.id.seekbar);
    }

    /** A task the user posts through the server's API. */
    private int posted(String sid, int num, String comments) throws Exception {
        // The payload carries the account, the work and its image, and the comment texts under k1,
        // the same key the parameter broadcast fills in the UI test.
        JsonObject str = new JsonObject();
        str.addProperty("kwaiUserId", me.kwai_user);
        str.addProperty("photoId", WORK);
        str.addProperty("photoImages", "https://img.example/w.png");
        str.addProperty("k1", comments);
        // In these tests sid "11" makes a like task and "13" a comment task, as the acNewTask and
        // acPhoto assertions show.
        assertTrue(api("order/h_commpay.php", me.token, "id", "upKComm", "sid", sid, "num", "" + num, "str", str.toString()).get("msg").getAsBoolean());
        // upKComm returns no id, so the last entry of postedBy is taken as the task just made;
        // this relies on that list's order.
        List<Integer> mine = Tasks.postedBy(server, me.userid);
        return mine.get(mine.size() - 1);
    }

    @Test
    public void chooseATaskTypeThenOneOfTheAccountsWorks() {
        acNewTask a = Robolectric.buildActivity(acNewTask.class).setup().get();
        ListView list = list(a);
        // Three task types are listed; row 2 is the comment type, whose sid is 13 in the started
        // intent.
        assertEquals(3, list.getAdapter().getCount());
        View comment = row(list, 2);
        assertEquals("作品评论", text(comment, R.id.title));
        comment.performClick();
        until(() -> dialog() instanceof AlertDialog);
        ListView works = ((AlertDialog) dialog()).getListView();
        assertEquals(Arrays.asList("周末去海边吹吹风", "新学的奶茶做法"), Arrays.asList(works.getAdapter().getItem(0), works.getAdapter().getItem(1)));
        // Position 1 picks the second work, so the extras carry that work's id and image.
        works.performItemClick(null, 1, 1);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals("13", started.getStringExtra("sid"));
        assertEquals("作品评论", started.getStringExtra("title"));
        assertEquals("5231877640988", started.getStringExtra("photoId"));
        assertEquals(server.base + "/images/work_xiaoyu_2.png", started.getStringExtra("photoImages"));
    }

    @Test
    public void anAccountThePlatformDoesNotKnowHasNoWorksToPick() {
        // The poster's own account is unknown to the platform lookup, so the tap ends in a toast
        // instead of the works dialog.
        application.kwaiuser = me.kwai_user;
        acNewTask a = Robolectric.buildActivity(acNewTask.class).setup().get();
        row(list(a), 0).performClick();
        until(() -> "未查找到该账号信息".equals(ShadowToast.getTextOfLatestToast()));
        // No screen opens for an account without works.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void postATaskWithTheChosenQuantity() {
        me.money = 100;
        acSubscribe a = subscribe(0, 1);
        IndicatorSeekBar bar = seekBar(a);
        // The bar starts at 10, the server's minimum. jian leaves it there, while jia raises it by
        // one.
        assertEquals(10, bar.getProgress()); // the server's minimum
        assertTrue(text(a, R.id.num_textview).startsWith("需要10个赞，"));
        a.findViewById(R.id.jian).performClick();
        assertEquals(10, bar.getProgress());
        a.findViewById(R.id.jia).performClick();
        assertEquals(11, bar.getProgress());
        // 11 likes at 3 energy each cost 33, shown in the money text.
        assertTrue(text(a, R.id.money_textview).contains("33"));
        // 20 likes cost 20 × 3 = 60, so the 100-energy poster keeps 40 after the order succeeds.
        bar.setProgress(20);
        a.findViewById(R.id.button).performClick();
        until(() -> dialogText().startsWith("下单成功"));
        assertEquals(40, server.energy(me.userid));
        assertEquals(1, Tasks.postedBy(server, me.userid).size());
        // The task records the second work, index 1 as passed to subscribe.
        assertEquals(Arrays.asList("5231877640988", server.base + "/images/work_xiaoyu_2.png"), Tasks.work(server, Tasks.postedBy(server, me.userid).get(0)));
        // Confirming the success dialog closes the posting screen.
        confirm();
        assertTrue(a.isFinishing());
    }

    @Test
    public void morePlusThanEnergyOffersASponsorCentred() {
        me.money = 100;
        acSubscribe a = subscribe(0, 0);
        // 100 / 3 rounds down to 33, the largest affordable count. jia cannot pass it and instead
        // shows a dialog naming that limit.
        seekBar(a).setProgress(33); // all that 100 energy buys at 3 each
        a.findViewById(R.id.jia).performClick();
        assertEquals(33, seekBar(a).getProgress());
        assertTrue(dialogText().startsWith("您的100能量最多只能获得33个"));
        TextView content = dialog().getWindow().findViewById(R.id.content);
        // Masking with CENTER checks that both the horizontal and the vertical centring bits are
        // set on the dialog's text.
        assertEquals(Gravity.CENTER, content.getGravity() & Gravity.CENTER);
    }

    @Test
    public void aShortfallOffersATopUp() {
        me.money = 100;
        acSubscribe a = subscribe(0, 0);
        // 50 likes cost 150, which is 50 more than the poster holds. The top-up offer names that
        // gap and a 100-energy pack, and nothing is charged or posted.
        seekBar(a).setProgress(50);
        a.findViewById(R.id.button).performClick();
        TextView top = dialog().findViewById(R.id.top_textview);
        assertTrue(top.getText().toString().startsWith("您的剩余能量不够，还差50能量，您可以赞助支持平台，获得100能量"));
        assertEquals(100, server.energy(me.userid));
        assertTrue(Tasks.postedBy(server, me.userid).isEmpty());
    }

    @Test
    public void aCommentTaskCarriesTheWrittenTexts() {
        // Type 2 is the comment task; its first edit field takes one comment per line.
        acSubscribe a = subscribe(2, 0);
        LinearLayout fields = a.findViewById(R.id.edit_layout);
        EditText texts = (EditText) fields.getChildAt(0);
        assertEquals("评论内容，每行一条", texts.getHint().toString());
        // With the field empty the order is refused, and the energy stays at 1000.
        a.findViewById(R.id.button).performClick();
        until(() -> dialogText().equals("请填写评论内容"));
        confirm();
        assertEquals(1000, server.energy(me.userid));

        // a parameter source fills the fields by their order
        a.sendBroadcast(new Intent("com.taltetix.PARAMETER_RECEIVER").putExtra("data", "k1=风景真美&"));
        // Idling the main looper delivers the broadcast before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("风景真美", texts.getText().toString());
        // A second line makes two comment texts.
        texts.append("\n已关注");
        a.findViewById(R.id.button).performClick();
        until(() -> dialogText().startsWith("下单成功"));
        // The charge is expected as 5 × 8 = 40, leaving 960 of the 1000.
        assertEquals(1000 - 5 * 8, server.energy(me.userid));
        // Work 0 was picked, so the task names WORK and the first work's image.
        assertEquals(Arrays.asList(WORK, server.base + "/images/work_xiaoyu_1.png"), Tasks.work(server, Tasks.postedBy(server, me.userid).get(0)));
    }

    @Test
    public void writeAndPickCommentTextsThatTheNextDoerGets() throws Exception {
        // A five-comment task with one text; its id is kept so it can be pinned later.
        int oid = posted("13", 5, "鼓浪屿真美");
        // The controller is kept so the task list can be stopped and brought back around
        // acCustomize.
        ActivityController<acPhoto> screen = Robolectric.buildActivity(acPhoto.class).setup();
        acPhoto photo = screen.get();
        ListView tasks = photo.findViewById(R.id.listview);
        until(() -> tasks.getAdapter().getCount() == 1);
        // Tapping the task starts acCustomize for a result, carrying the task's current texts.
        tasks.performItemClick(row(tasks, 0), 0, 0);
        // Pausing and stopping the list, as a covering screen would, lets the later restart and
        // resume run the returning path.
        screen.pause().stop();
        Intent opened = shadowOf(photo).getNextStartedActivityForResult().intent;
        acCustomize a = Robolectric.buildActivity(acCustomize.class, opened).setup().get();
        ListView list = a.findViewById(R.id.listview);
        assertEquals("鼓浪屿真美", list.getAdapter().getItem(0));
        // addfenleicomm offers preset groups. Choosing the second leaves five texts, the first of
        // them from that group.
        a.findViewById(R.id.addfenleicomm).performClick();
        ((AlertDialog) dialog()).getListView().performItemClick(null, 1, 1);
        // The choice is applied through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("看着就好吃，口水都流下来了", list.getAdapter().getItem(0));

        a.findViewById(R.id.addcomm).performClick();
        EditText input = dialog().findViewById(R.id.editText);
        // A single character breaks the at-least-three-characters rule, so a toast shows and
        // nothing is added.
        input.setText("好");
        dialog().findViewById(R.id.button).performClick();
        assertEquals("评论内容不得小于3个文字", ShadowToast.getTextOfLatestToast());
        // An eight-character text is accepted and appended, making six.
        input.setText("这个做法我学会了");
        dialog().findViewById(R.id.button).performClick();
        assertEquals(6, list.getAdapter().getCount());

        // Saving finishes the screen with result code 1254 and the texts in customizeCommString,
        // the new one last at index 5.
        a.findViewById(R.id.button).performClick();
        assertTrue(a.isFinishing());
        assertEquals(1254, shadowOf(a).getResultCode());
        String[] texts = shadowOf(a).getResultIntent().getStringArrayExtra("customizeCommString");
        assertEquals("这个做法我学会了", texts[5]);

        // back on the task list, the texts are saved on the server, and the list reloaded after the answer shows them
        shadowOf(photo).receiveResult(opened, 1254, shadowOf(a).getResultIntent());
        screen.restart().resume();
        until(() -> "评论内容已更新".equals(ShadowToast.getTextOfLatestToast()));
        // The list reloads asynchronously. The check taps the task again on each pass, consuming
        // the started intent, until that intent carries all six texts.
        until(() -> {
            tasks.performItemClick(row(tasks, 0), 0, 0);
            return shadowOf(photo).getNextStartedActivityForResult().intent.getStringArrayExtra("customizeCommString").length == 6;
        });

        // another user takes the next comment task (this one, pinned): the card carries one of the new texts
        api("myuser.php", me.token, "id", "setPhotoTop", "oid", "" + oid);
        try {
            loggedIn("doer", 0);
            application.kwaiuser = "";
            acStart launcher = Robolectric.buildActivity(acStart.class).setup().get();
            until(launcher::isFinishing); // the start-up config is read: the launcher opens home
            acHome home = Robolectric.buildActivity(acHome.class).setup().get();
            // The home screen's first fragment holds the type list; the button on row 2 takes a
            // comment task.
            ListView types = home.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.listview);
            row(types, 2).findViewById(R.id.button).performClick();
            // The task card is ready once a showing dialog contains the customize view.
            until(() -> dialog().findViewById(R.id.customize) != null && dialog().isShowing());
            String card = text(dialog().getWindow().getDecorView(), R.id.customize);
            // With its label prefix stripped, the card text must be one of the six saved texts;
            // the failure message shows the card.
            assertTrue(card, Arrays.asList(texts).contains(card.replace("评论内容：", "")));
        } finally {
            Tasks.finish(server, oid); // the pinned task would come first for every later test's doer
        }
    }

    @Test
    public void myPostedTasksAndPinningOne() throws Exception {
        // A like task of 20 with no comment texts.
        posted("11", 20, "");
        acPhoto a = Robolectric.buildActivity(acPhoto.class).setup().get();
        ListView list = a.findViewById(R.id.listview);
        // The list loads asynchronously, so the row is read after one task appears.
        until(() -> list.getAdapter().getCount() == 1);
        View task = row(list, 0);
        assertEquals("点赞任务 × 20", text(task, R.id.title));
        assertEquals("已完成 0/20", text(task, R.id.content));
        // button2 stays hidden for this like task, while on a comment task it opens acCheckComm.
        assertEquals(View.GONE, task.findViewById(R.id.button2).getVisibility());

        // The balance is read first so the pin's charge can be checked as a difference.
        int before = server.energy(me.userid);
        task.findViewById(R.id.button1).performClick();
        // 50 for the pin, then (20 + 5) for each of the 20 unfinished
        assertEquals("需要 50 + 500 = 550能量", ((TextView) dialog().findViewById(R.id.money_textview)).getText().toString());
        dialog().findViewById(R.id.button).performClick();
        // After confirming, the server takes the full 550, and once the list refreshes the row's
        // status ends in the pinned label.
        until(() -> server.energy(me.userid) == before - 550);
        until(() -> ((TextView) row(list, 0).findViewById(R.id.content)).getText().toString().endsWith("已置顶"));
    }

    @Test
    public void aPinCardIsUsedOnceThenPinsAreQuotedInFull() throws Exception {
        posted("11", 20, "");
        posted("11", 20, "");
        // One pin card is given to both the app and the server's user, so both sides agree it
        // exists.
        application.top_num = me.top_num = 1;
        acPhoto a = Robolectric.buildActivity(acPhoto.class).setup().get();
        ListView list = a.findViewById(R.id.listview);
        until(() -> list.getAdapter().getCount() == 2);
        int before = server.energy(me.userid);
        row(list, 0).findViewById(R.id.button1).performClick();
        // The card covers the 50, so only 20 × (20 + 5) = 500 for the unfinished items is asked.
        assertEquals("需要 免费置顶 + 500 = 500能量", ((TextView) dialog().findViewById(R.id.money_textview)).getText().toString());
        // The row object is kept to tell when the list has reloaded.
        Object shown = list.getAdapter().getItem(0);
        dialog().findViewById(R.id.button).performClick();
        until(() -> server.energy(me.userid) == before - 500);
        until(() -> list.getAdapter().getItem(0) != shown); // the list reloaded after the pin
        // With the card used up, the second task's pin is quoted at the full 550.
        row(list, 1).findViewById(R.id.button1).performClick();
        assertEquals("需要 50 + 500 = 550能量", ((TextView) dialog().findViewById(R.id.money_textview)).getText().toString());
    }

    @Test
    public void pinningWithoutEnoughEnergySaysHowMuchIsMissing() throws Exception {
        posted("11", 20, "");
        // Lowered after posting: 550 − 100 = 450 is the shortfall the toast names, and nothing is
        // taken.
        me.money = 100;
        acPhoto a = Robolectric.buildActivity(acPhoto.class).setup().get();
        ListView list = a.findViewById(R.id.listview);
        until(() -> list.getAdapter().getCount() == 1);
        row(list, 0).findViewById(R.id.button1).performClick();
        dialog().findViewById(R.id.button).performClick();
        until(() -> "能量不足，置顶还差450能量".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(100, server.energy(me.userid));
    }

    // a comment task of mine that another user has done
    private int commented() throws Exception {
        int oid = posted("13", 5, "鼓浪屿真美");
        // loggedIn makes the doer current, and its token is used for both task calls.
        StandInServer.User doer = loggedIn("doer", 0);
        // The doer takes the task and then hands it in, so the poster's task has one comment.
        api("order/h_commpay.php", doer.token, "id", "verfiterTask", "oid", "" + oid);
        api("order/h_commpay.php", doer.token, "id", "sendTask", "oid", "" + oid, "t1", "0", "t2", "60");
        // loggedIn left the doer's token in application, so the poster's is put back for the
        // screens that follow.
        application.token = me.token;
        return oid;
    }

    @Test
    public void readTheCommentsAndReportOne() throws Exception {
        commented();

        acPhoto photo = Robolectric.buildActivity(acPhoto.class).setup().get();
        ListView tasks = photo.findViewById(R.id.listview);
        until(() -> tasks.getAdapter().getCount() == 1);
        // On a comment task, button2 opens acCheckComm.
        row(tasks, 0).findViewById(R.id.button2).performClick();
        acCheckComm a = Robolectric.buildActivity(acCheckComm.class, shadowOf(photo).getNextStartedActivity()).setup().get();
        ListView list = a.findViewById(R.id.listview);
        // The list wraps its adapter with extra views, so the comments are counted through the
        // wrapped adapter.
        ListAdapter comments = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        until(() -> comments.getCount() == 1);
        View comment = row(list, 0);
        // The row shows the doer's name followed by a colon, and the text the doer used.
        assertEquals("doer：", text(comment, R.id.username));
        assertEquals("鼓浪屿真美", text(comment, R.id.content));

        int before = server.energy(me.userid);
        // Reporting, once confirmed, returns 8 energy and removes the comment from the adapter.
        comment.findViewById(R.id.btn_ng).performClick();
        confirm();
        until(() -> "举报成功，返还8能量".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 8, server.energy(me.userid));
        assertEquals(0, comments.getCount());
    }

    @Test
    public void aCommentReloadThatFailsStopsTheSpinner() throws Exception {
        // acCheckComm is opened straight from an intent holding the task id, without passing
        // through acPhoto.
        acCheckComm a = Robolectric.buildActivity(acCheckComm.class, new Intent().putExtra("", "" + commented())).setup().get();
        // The first load must finish before requests are sent to the unreachable address.
        until(() -> list(a).getCount() > 1);
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe);
        try (AutoCloseable off = requestsTo("http://127.0.0.1:1")) { // nothing answers there
            swipe.setRefreshing(true); // the user pulls down
            // The pull-down reload fails with a dialog ending in -1); the spinner switched on
            // above must then be off.
            pullToRefresh(a);
            until(() -> dialog() != null && "-1)".equals(dialogText()));
        }
        // This is checked after the block has pointed requests back to the server.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void aTaskWithoutCommentsSaysSo() throws Exception {
        // The task has no comments yet, so the error layout shows its empty-list text instead of
        // rows.
        int oid = posted("13", 5, "鼓浪屿真美");
        acCheckComm a = Robolectric.buildActivity(acCheckComm.class, new Intent().putExtra("", "" + oid)).setup().get();
        until(() -> a.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals("目前没有评论，快去发布任务吧~", text(a, R.id.error_textview));
    }
}
