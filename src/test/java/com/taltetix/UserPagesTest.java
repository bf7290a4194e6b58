package com.taltetix;

import static com.taltetix.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.taltetix.activity.acHelp;
import com.taltetix.activity.acKwaiLogin;
import com.taltetix.activity.acLive;
import com.taltetix.activity.acLiveLabels;
import com.taltetix.activity.acRecord;
import com.taltetix.activity.acSvip;
import com.taltetix.activity.acSystemSet;
import com.taltetix.activity.acUserTreasure;
import com.taltetix.activity.acWeb;
import com.taltetix.adapter.SimpleUserListAdapter;
import com.taltetix.entity.Entity;
import com.taltetix.utils.TreasureDialog;
import com.taltetix.utils.application;
import com.donkingliang.labels.LabelsView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StandInServer;

/** The user tab's pages: help, the energy record, settings, VIP, live previews, the treasure record (UserFragment starts them by class, no extras). */
@RunWith(RobolectricTestRunner.class)
public class UserPagesTest {
    private StandInServer server;
    private StandInServer.User me;

    @Before
    public void setUp() {
        server = StandInServer.start();
        freshStart();
        // as() sets only the token and userid, so the name, kwai user and login flag are set here
        // by hand.
        me = as(newUser(server, "小页"));
        application.username = me.username;
        application.kwaiuser = me.kwai_user;
        application.login = true;
    }

    private static String toast() {
        // String.valueOf turns "no toast yet" (null) into "null", so the equals checks inside
        // until never throw.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readHelpAndContactSupport() {
        acHelp help = Robolectric.buildActivity(acHelp.class).setup().get();
        until(() -> rows(list(help)) == 4);
        assertEquals("如何查看自己的快手号？", rowText(list(help), 0, R.id.title));
        ListView l = list(help);
        // The answer starts collapsed; row() builds the view again after the click, so it shows
        // the adapter's new state.
        assertEquals(View.GONE, row(l, 1).findViewById(R.id.content).getVisibility());
        l.performItemClick(null, 1, 1);
        View answer = row(l, 1).findViewById(R.id.content);
        assertEquals(View.VISIBLE, answer.getVisibility());
        assertTrue(((TextView) answer).getText().toString().startsWith("在“任务”页领取"));

        help.findViewById(R.id.button1).performClick();
        // With the [web] prefix, the help button opens acWeb with the rest of kfqq as its url
        // extra.
        Intent web = nextStarted();
        assertEquals(acWeb.class.getName(), web.getComponent().getClassName());
        assertEquals("https://api.service.example/html/kf.php?token={token}", web.getStringExtra("url"));

        // "[intent]": the rest is opened by the system
        application.kfqq = "[intent]mqqwpa://im/chat?uin=10001";
        help.findViewById(R.id.button1).performClick();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("mqqwpa://im/chat?uin=10001", view.getDataString());
    }

    @Test
    public void energyRecordPagedAndRefreshed() throws Exception {
        // Credits take the server's lock, as newUser does. Thirty-five entries of -5 make one full
        // page and a partial one.
        synchronized (server) {
            for (int i = 1; i <= 35; i++) server.credit(me, -5, "发布任务", "任务" + i);
        }
        acRecord record = Robolectric.buildActivity(acRecord.class).setup().get();
        // The first page is 30 rows, newest first, so entry 35 is row 0 and 35 = 30 + 5 are left
        // for the second page.
        until(() -> rows(list(record)) == 30);
        assertEquals("任务35", rowText(list(record), 0, R.id.content));
        assertEquals("-5", rowText(list(record), 0, R.id.money));

        // The footer coming into view loads the next page and appends to it: the last of the 35
        // rows is entry 1.
        scrollToEnd(list(record));
        until(() -> rows(list(record)) == 35);
        assertEquals("任务1", rowText(list(record), 34, R.id.content));

        // nothing after the last page: the rows stay
        scrollToEnd(list(record));
        // The third load finds nothing, so only the toast shows and the 35 rows stay.
        until(() -> "暂无记录".equals(toast()));
        assertEquals(35, rows(list(record)));

        synchronized (server) {
            server.credit(me, 20, "每日签到", "分享到微信好友签到");
        }
        // A refresh reloads from the first page, so the list drops back to 30 rows, not 36, with
        // the new +20 entry on top and its amount signed.
        pullToRefresh(record);
        until(() -> rows(list(record)) == 30);
        assertEquals("分享到微信好友签到", rowText(list(record), 0, R.id.content));
        assertEquals("+20", rowText(list(record), 0, R.id.money));
    }

    @Test
    public void energyRecordRefusedKeepsRowsOrCloses() throws Exception {
        synchronized (server) {
            // Thirty-one entries make sure a second page exists to be requested.
            for (int i = 1; i <= 31; i++) server.credit(me, -1, "置顶", "置顶" + i);
        }
        acRecord record = Robolectric.buildActivity(acRecord.class).setup().get();
        until(() -> rows(list(record)) == 30);
        // A token newUser never issued, so the next request is refused with the login-expired
        // message.
        application.token = "expired";
        scrollToEnd(list(record));
        until(() -> "登录已失效，请重新登录".equals(toast()));
        // A refused page load only toasts: the rows stay and the page stays open.
        assertEquals(30, rows(list(record)));
        assertFalse(record.isFinishing());

        pullToRefresh(record);
        // A refused refresh shows a confirm dialog instead, still keeping the rows, and confirming
        // it finishes the page.
        until(() -> dialog() != null && dialogText().equals("登录已失效，请重新登录"));
        assertEquals(30, rows(list(record)));
        confirm();
        assertTrue(record.isFinishing());
    }

    @Test
    public void settingsRows() {
        application.gg_text = "【公告】五一期间充值额外赠送10%能量";
        Entity.share link = new Entity.share();
        link.url = "https://api.service.example/html/download.php";
        // The settings page reads the notice text, the first share link and lishi_kwaiuser from
        // these statics.
        application.share_data = Arrays.asList(link);
        application.lishi_kwaiuser = new ArrayList<>();
        acSystemSet set = Robolectric.buildActivity(acSystemSet.class).setup().get();
        ListView l = list(set);
        // Row 0 shows the username with the kwai user in full-width parentheses.
        assertEquals("小页（" + me.kwai_user + "）", rowText(list(set), 0, R.id.sub_title));

        l.performItemClick(null, 0, 0);
        assertEquals(acKwaiLogin.class.getName(), nextStarted().getComponent().getClassName());

        // Row 1 opens a dialog showing gg_text; its exit button dismisses it.
        l.performItemClick(null, 1, 1);
        TextView notice = dialog().findViewById(R.id.text_view);
        assertEquals("【公告】五一期间充值额外赠送10%能量", notice.getText().toString());
        dialog().findViewById(R.id.exit).performClick();
        assertFalse(dialog().isShowing());

        // Row 2 queues one download of share_data's first link, saved under the link's last path
        // segment.
        l.performItemClick(null, 2, 2);
        DownloadManager downloads = (DownloadManager) set.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(link.url, shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        assertEquals("download.php", shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getLastPathSegment());
    }

    @Test
    public void vipLevelsAndPrivileges() throws Exception {
        // Each index is a level's threshold. An exp of 320 lies between 300 (VIP2) and 800 (VIP3),
        // hence "320/800" and 800 - 320 = 480 still needed.
        application.userExp = Arrays.asList(0, 100, 300, 800, 1500, 3000, 6000, 12000, 30000);
        // The privilege list comes from the server's svip_privile_arr answer, parsed from its data
        // field.
        application.svipPrivileArrs = Arrays.asList(new Gson().fromJson(api("myuser.php", me.token, "id", "svip_privile_arr").get("data"), Entity.SvipPrivileArrlist[].class));
        application.svip_exp = 320;
        acSvip vip = Robolectric.buildActivity(acSvip.class).setup().get();
        assertEquals("320/800   [ 还需要480点经验升级 ]", text(vip, R.id.vip_exp));
        assertEquals(R.drawable.ic_vip_2, shadowOf(((ImageView) vip.findViewById(R.id.vip_logo)).getDrawable()).getCreatedFromResId());
        // Nine rows, one per threshold, and the current level's row is marked in its title.
        assertEquals(9, rows(list(vip)));
        assertEquals("VIP2（当前等级）", rowText(list(vip), 2, R.id.title));
        assertEquals("所需经验：300", rowText(list(vip), 2, R.id.sub_title));
        assertEquals("每天分享一次后才能发布任务", rowText(list(vip), 1, R.id.aaa));
        assertEquals("免分享，随时发布任务", rowText(list(vip), 2, R.id.aaa));

        // the top level has no next threshold
        application.svip_exp = 30000;
        acSvip top = Robolectric.buildActivity(acSvip.class).setup().get();
        assertEquals("30000/--   您已升到顶级，享受最高特权", text(top, R.id.vip_exp));
        assertEquals("VIP8（当前等级）", rowText(list(top), 8, R.id.title));
    }

    @Test
    public void livePreviewsByLabel() {
        acLive live = Robolectric.buildActivity(acLive.class).setup().get();
        until(() -> rows(list(live)) == 2);
        ListView l = list(live);
        Button cooking = row(l, 0).findViewById(R.id.button1);
        assertEquals("川味老李", rowText(list(live), 0, R.id.username));
        assertFalse(cooking.isEnabled());
        assertEquals("今天20:00开播", cooking.getText().toString());
        Button pets = row(l, 1).findViewById(R.id.button1);
        assertTrue(pets.isEnabled());
        pets.performClick();
        assertEquals("kwai://profile/1296675480", nextStarted().getDataString());

        live.findViewById(R.id.select_label).performClick();
        // The label picker is started for a result, so the test builds acLiveLabels from that very
        // intent.
        Intent pick = shadowOf(live).getNextStartedActivityForResult().intent;
        acLiveLabels labels = Robolectric.buildActivity(acLiveLabels.class, pick).setup().get();
        LabelsView view = labels.findViewById(R.id.labels);
        TextView food = null;
        for (int i = 0; i < view.getChildCount(); i++)
            if (((TextView) view.getChildAt(i)).getText().toString().equals("美食制作")) food = (TextView) view.getChildAt(i);
        food.performClick();
        assertTrue(labels.isFinishing());
        // Picking a label finishes the picker with result code 12301; its result intent is handed
        // back to the live page, which filters to the one matching preview.
        assertEquals(12301, shadowOf(labels).getResultCode());
        shadowOf(live).receiveResult(pick, 12301, shadowOf(labels).getResultIntent());
        until(() -> rows(list(live)) == 1);
        assertEquals("川味老李", rowText(list(live), 0, R.id.username));
        assertEquals("标签：美食制作", text(live, R.id.select_label));

        // A label with no previews empties the list and toasts.
        shadowOf(live).receiveResult(pick, 12301, new Intent().putExtra("labeltext", "吃播"));
        until(() -> "暂无直播预告".equals(toast()));
        assertEquals(0, rows(list(live)));
    }

    @Test
    public void treasureRecordAndWinner() throws Exception {
        synchronized (server) {
            // The 200 credited pays for the goes taken below.
            server.credit(me, 200, "充值", "测试充值");
        }
        assertTrue(api("myuser.php", me.token, "id", "parWrest", "tid", "1", "cs", "1").get("msg").getAsBoolean());
        JsonObject taken = api("myuser.php", me.token, "id", "parWrest", "tid", "2", "cs", "10");
        // When round 2 is already partly taken, the refusal's digits are the goes left, e.g. a
        // refusal naming 3 goes gives "3", and taking those completes the round.
        if (!taken.get("msg").getAsBoolean()) { // others took part in this round already: take what is left
            String left = taken.get("content").getAsString().replaceAll("\\D", "");
            taken = api("myuser.php", me.token, "id", "parWrest", "tid", "2", "cs", left);
        }
        String drawn = taken.get("content").getAsString();
        // A completed round answers with the draw: either the win message for this user or the
        // winner's name after the last colon marker.
        String winner = drawn.endsWith("恭喜你中奖了！") ? me.username : drawn.replaceFirst(".*中奖用户：", "");

        acUserTreasure treasure = Robolectric.buildActivity(acUserTreasure.class).setup().get();
        // Two record rows: the drawn round 2 first, then round 1 still waiting.
        until(() -> rows(list(treasure)) == 2);
        assertTrue(rowText(list(treasure), 0, R.id.title).endsWith("置顶能量宝箱"));
        assertEquals(winner.equals(me.username) ? "已中奖" : "未中奖", rowText(list(treasure), 0, R.id.status));
        assertEquals("等待开奖中", rowText(list(treasure), 1, R.id.status));

        list(treasure).performItemClick(null, 0, 0);
        assertEquals("该期宝箱获奖用户：" + winner, dialogText());
        confirm();
        list(treasure).performItemClick(null, 1, 1);
        // A waiting round opens no dialog, so the latest dialog is still the confirmed, dismissed
        // one.
        assertFalse(dialog().isShowing());
    }

    /** Typing a count beyond the chest's goes, even one longer than an int, takes the most there are. */
    @Test
    public void treasureCountTypedPastTheMostIsCapped() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // With 10 per go, 120 goes cost 120 × 10 = 1200, which is what the money line must show.
        new TreasureDialog(page, 120, 10, 1).show();
        EditText count = dialog().findViewById(R.id.editText);
        // 99999999999 is past the int maximum of 2147483647, yet the field must be replaced by the
        // most, 120, rather than fail to parse.
        count.setText("99999999999");
        assertEquals("120", count.getText().toString());
        assertEquals("参与120次需要1200能量", text(dialog().getWindow().getDecorView(), R.id.money));
    }

    /** UserFragment adds the inviter row to its tool list after the adapter is made, then refreshes. */
    @Test
    public void toolRowAddedLaterShowsWithoutNotice() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> icons = new ArrayList<>(Arrays.asList(R.drawable.ic_set_account, R.drawable.ic_set_notice));
        List<String> titles = new ArrayList<>(Arrays.asList("联系客服", "软件设置"));
        // The adapter is given these list objects; items are added to them only after it is made.
        SimpleUserListAdapter tools = new SimpleUserListAdapter(home, icons, titles);
        icons.add(R.drawable.ic_set_download);
        titles.add("绑定上级ID，领取300能量！");
        tools.refresh();
        // After refresh the adapter sees the third entry, so getView(2) shows the added title,
        // with its notice mark hidden.
        View row = tools.getView(2, null, new ListView(home));
        assertEquals("绑定上级ID，领取300能量！", text(row, R.id.title));
        assertEquals(View.GONE, row.findViewById(R.id.notice).getVisibility());
    }
}
