package com.taltetix;

import static com.taltetix.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.jaiky.imagespickers.ImagePickActivity;
import com.taltetix.activity.acRanking;
import com.taltetix.activity.acRankingSet;
import com.taltetix.activity.acRankingUpdate;
import com.taltetix.adapter.RankingAdapter;
import com.taltetix.entity.Entity;
import com.taltetix.utils.application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.Ranking;
import stubserver.StandInServer;

/** The ranking board: the list, a user's card, getting on it, the coloured card, one's profile, the No.1's background. */
@RunWith(RobolectricTestRunner.class)
public class RankingsTest {
    private final Gson gson = new Gson();
    /**
     * The application context whose content resolver serves the picked images.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void start() throws Exception {
        // The server must be running before the user is created and the config is read from it.
        server = StandInServer.start();
        freshStart();
        user(0);
        // what the start sets: the config's ranking prices and the pay packs
        application.fansData = gson.fromJson(api("myuser.php", application.token, "id", "appConfig").get("fansData"), Entity.fansData.class);
        application.payData = Arrays.asList(gson.fromJson(api("listapi.php", application.token, "id", "getPayList").get("data"), Entity.pay_list_data[].class));
        // Cleared so the settings screen reads nothing left from an earlier test.
        application.rankingSetData = null;
    }

    private StandInServer.User user(int money) {
        StandInServer.User u = newUser(server, "新人");
        // Every user is created as 新人; appending the id keeps names apart, since row usernames are
        // compared with server pages.
        u.username += u.userid;
        u.money = money;
        // The returned object is the one tests change money on to set that user's energy.
        return as(u);
    }

    /** The app signed in as the board's No.1. */
    private void asTheTopUser() throws Exception {
        // The No.1 is the first entry of page 0. A new token is made for it because the test never
        // signed that user in.
        StandInServer.User u = server.findUser(page(0).get(0).getAsJsonObject().get("userid").getAsInt());
        u.token = server.newToken();
        as(u);
    }

    private StandInServer.User member() throws Exception {
        // 300 energy is exactly the getting-on price seen in gettingOnTheBoardSpendsItsPrice, so a
        // member starts with none left.
        StandInServer.User u = user(300);
        api("myuser.php", application.token, "id", "KTranking");
        return u;
    }

    private JsonArray page(int end) throws Exception {
        JsonObject r = api("listapi.php", application.token, "id", "getRanking", "end", "" + end);
        // A null data field becomes an empty array, so callers can size a page past the end.
        return r.get("data").isJsonNull() ? new JsonArray() : r.getAsJsonArray("data");
    }

    private static acRanking board() {
        acRanking a = Robolectric.buildActivity(acRanking.class).setup().get();
        // The swipe layout turns visible once the first page has loaded.
        until(() -> a.findViewById(R.id.swipe).getVisibility() == View.VISIBLE);
        return a;
    }

    private static RankingAdapter rows(Activity a) {
        // The list has a header holding the No.1, so rows come from the wrapped adapter and index
        // 0 is No.2.
        return (RankingAdapter) ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter();
    }

    private static Entity.Rankinglist row(Activity a, int i) {
        return (Entity.Rankinglist) rows(a).getItem(i);
    }

    /** From the board's button to the settings screen. */
    private static ActivityController<acRankingSet> settings() {
        board().findViewById(R.id.sys_btn).performClick();
        // The board's button starts acRankingSet, whose intent is taken from the started
        // activities.
        return Robolectric.buildActivity(acRankingSet.class, nextStarted()).setup();
    }

    private static boolean loaderShowing() {
        // The loader dialog is told apart by its image view; isShowing skips dismissed dialogs
        // still in the shown list.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(R.id.image) != null) return true;
        return false;
    }

    /** On the settings screen: the background row, the system's picker answering with the image. */
    private acRankingUpdate pick(acRankingSet set, byte[] image) {
        // back_images_kt opens acRankingUpdate, and update_layout there starts the image picker
        // for a result.
        set.findViewById(R.id.back_images_kt).performClick();
        acRankingUpdate update = Robolectric.buildActivity(acRankingUpdate.class, shadowOf(set).getNextStartedActivity()).setup().get();
        update.findViewById(R.id.update_layout).performClick();
        ShadowActivity.IntentForResult toPicker = shadowOf(update).getNextStartedActivityForResult();
        assertEquals(1002, toPicker.requestCode);
        ImagePickActivity picker = Robolectric.buildActivity(ImagePickActivity.class, toPicker.intent).setup().get();
        ShadowActivity.IntentForResult toSystem = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, toSystem.intent.getAction());
        // A new content Uri for each call gets the bytes registered, so every pick reads its own
        // image.
        Uri uri = Uri.parse("content://gallery/images/" + System.nanoTime());
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));
        // The picker gets the system's answer and finishes; its result code and intent are then
        // passed on to acRankingUpdate.
        shadowOf(picker).receiveResult(toSystem.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(picker.isFinishing());
        shadowOf(update).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // button1, the upload, shows once an image is held.
        assertEquals(View.VISIBLE, update.findViewById(R.id.button1).getVisibility());
        return update;
    }

    private static byte[] photo(int side) {
        Bitmap b = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        // Seeded random opaque pixels make runs repeatable and compress poorly, so the PNG is
        // large and a smaller upload shows the image was compressed.
        Random r = new Random(1);
        for (int x = 0; x < side; x++) for (int y = 0; y < side; y++) b.setPixel(x, y, 0xFF000000 | r.nextInt(0xFFFFFF));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void theBoardShowsTheTopUserAsItsHeader() throws Exception {
        acRanking a = board();
        // Compared with the server's page 0, whose first entry is the No.1 in the header.
        JsonArray expected = page(0);
        JsonObject top = expected.get(0).getAsJsonObject();
        // Position 0 of the outer adapter is that header.
        View header = list(a).getAdapter().getView(0, null, list(a));
        assertEquals(top.get("fans_num").getAsString(), text(header, R.id.fans_num));
        assertEquals(top.get("zan_num").getAsString(), text(header, R.id.zan_num));
        // The rows hold the rest of the page, starting at rank 2.
        assertEquals(expected.size() - 1, rows(a).getCount());
        assertEquals(2, row(a, 0).mc);
        assertEquals(expected.get(1).getAsJsonObject().get("username").getAsString(), row(a, 0).username);
        // The current user is not on the board, so the button offers getting on.
        assertEquals("上榜", text(a, R.id.sys_btn));

        // The header's button opens a VIEW intent whose data is the No.1's gif_userid.
        header.findViewById(R.id.button1).performClick();
        Intent profile = nextStarted();
        assertEquals(Intent.ACTION_VIEW, profile.getAction());
        assertEquals(top.get("gif_userid").getAsString(), profile.getDataString());
    }

    /**
     * Counts answered requests. JUnit builds a new test instance for each method, so each test
     * starts at 0.
     */
    private final AtomicInteger answered = new AtomicInteger();

    /** Until closed, a server of the test's own answers every request with this body. */
    private AutoCloseable answering(String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for requestsTo.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request gets status 200 and the exact body length, and is counted after the
        // exchange closes.
        http.createContext("/", x -> { byte[] b = body.getBytes(); x.sendResponseHeaders(200, b.length); x.getResponseBody().write(b); x.close(); answered.incrementAndGet(); });
        http.start();
        AutoCloseable to = requestsTo("http://127.0.0.1:" + http.getAddress().getPort());
        // Closing points requests back first, then stops the server.
        return () -> { to.close(); http.stop(0); };
    }

    @Test
    public void anEmptyBoardShowsTheErrorLayout() throws Exception {
        // A successful answer with an empty data list.
        try (AutoCloseable empty = answering("{\"msg\":true,\"data\":[]}")) {
            acRanking a = Robolectric.buildActivity(acRanking.class).setup().get();
            until(() -> a.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE);
            assertEquals(0, rows(a).getCount());
        }
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        while (page(30).size() == 0) member();
        // Members were added until a second page exists, so the first page fills 29 rows beside
        // the No.1 header.
        acRanking a = board();
        int first = rows(a).getCount();
        assertEquals(29, first);
        ListView l = list(a);
        // Scrolls half a screen at a time, at most 30 times, until the last row is visible, which
        // makes the board load the next page.
        for (int i = 0; i < 30 && l.getLastVisiblePosition() < l.getCount() - 1; i++) l.scrollListBy(l.getHeight() / 2);
        until(() -> rows(a).getCount() > first);
        // The first new row is rank 31, since the first page covered ranks 1 to 30.
        assertEquals(31, row(a, first).mc);
        assertEquals(page(30).size(), rows(a).getCount() - first);
    }

    @Test
    public void pullingDownReloadsTheBoardWithItsNewNumberOne() throws Exception {
        StandInServer.User me = user(300);
        acRanking a = board();
        int count = rows(a).getCount();
        assertEquals("上榜", text(a, R.id.sys_btn));
        // The user gets on the board and gains 100000 fans, becoming No.1 on the server while the
        // screen still shows the old board.
        api("myuser.php", application.token, "id", "KTranking");
        Ranking.addFans(server, me.userid, 100000);

        pullToRefresh(a);
        // The button reads 设置 once the reload sees the user on the board.
        until(() -> text(a, R.id.sys_btn).equals("设置"));
        // The old No.1 moves into the rows, adding one row, capped at 29 by the page size.
        assertEquals(Math.min(count + 1, 29), rows(a).getCount());
        assertEquals(2, row(a, 0).mc);
        assertEquals(page(0).get(0).getAsJsonObject().get("fans_num").getAsString(), text(a, R.id.fans_num));
        assertEquals(String.valueOf(me.userid), page(0).get(0).getAsJsonObject().get("userid").getAsString());
        // The user sits in the header and in no row.
        for (int i = 0; i < rows(a).getCount(); i++) assertNotEquals(String.valueOf(me.userid), row(a, i).userid);
    }

    @Test
    public void tappingARowShowsThatUsersCard() throws Exception {
        acRanking a = board();
        Entity.Rankinglist second = row(a, 0);
        // Position 1 is the first row, No.2, because position 0 is the header.
        list(a).performItemClick(null, 1, 1);
        Dialog card = dialog();
        assertEquals(second.fans_num, text(card.getWindow().getDecorView(), R.id.fans_num));
        assertEquals(second.zan_num, text(card.getWindow().getDecorView(), R.id.zan_num));

        // button1 opens the user's gif_userid; button2 copies dou_userid to the clipboard and
        // shows a toast.
        card.getWindow().findViewById(R.id.button1).performClick();
        assertEquals(second.gif_userid, nextStarted().getDataString());
        card.getWindow().findViewById(R.id.button2).performClick();
        assertEquals(second.dou_userid, clipboard());
        assertEquals("抖音账号已复制，请打开抖音关注", ShadowToast.getTextOfLatestToast());

        // the header is no row: tapping it opens no card
        list(a).performItemClick(null, 0, 0);
        // The header tap leaves the same card as the latest dialog.
        assertSame(card, dialog());
    }

    @Test
    public void gettingOnTheBoardSpendsItsPrice() throws Exception {
        StandInServer.User u = user(500);
        acRanking a = board();
        a.findViewById(R.id.sys_btn).performClick();
        // The board finishes as it opens the settings screen.
        assertTrue(a.isFinishing());
        acRankingSet set = Robolectric.buildActivity(acRankingSet.class, nextStarted()).setup().get();
        // A user not on the board sees the error layout and a button quoting the 300 price.
        assertEquals(View.VISIBLE, set.findViewById(R.id.error_layout).getVisibility());
        assertEquals("确认开通，300能量", text(set, R.id.button1));

        set.findViewById(R.id.button1).performClick();
        until(() -> dialogText().equals("开通成功"));
        confirm();
        assertTrue(set.isFinishing());
        // 500 − 300 = 200 energy is left, and the server's is_hotpay turns 1.
        assertEquals(200, server.energy(u.userid));
        assertEquals(1, api("listapi.php", application.token, "id", "getRanking", "end", "0").get("is_hotpay").getAsInt());
    }

    @Test
    public void theColouredCardSpendsItsPrice() throws Exception {
        StandInServer.User u = member();
        // The member spent its 300 getting on, so 250 is set for the 200-energy card.
        u.money = 250;
        acRankingSet set = settings().get();
        // A member sees the settings rather than the error layout.
        assertEquals(View.GONE, set.findViewById(R.id.error_layout).getVisibility());
        assertEquals("点击开通", text(set, R.id.is_color_textview));

        set.findViewById(R.id.is_color_kt).performClick();
        assertTrue(dialogText().contains("需要200能量"));
        confirm();
        until(() -> dialogText().equals("开通成功"));
        assertEquals("已开通", text(set, R.id.is_color_textview));
        // 250 − 200 = 50 is left.
        assertEquals(50, server.energy(u.userid));
    }

    @Test
    public void shortEnergyOffersTheSmallestPackThatCoversIt() throws Exception {
        StandInServer.User u = user(120);
        acRankingSet set = settings().get();
        set.findViewById(R.id.button1).performClick();
        until(() -> dialog().findViewById(R.id.top_textview) != null);
        String offer = text(dialog().getWindow().getDecorView(), R.id.top_textview);
        // 120 energy against the 300 price leaves 180 short. The offer names the smallest pack
        // that covers it, and the energy stays 120.
        assertTrue(offer, offer.contains("还差180能量") && offer.contains("获得600能量，赞助6元"));
        assertEquals(120, server.energy(u.userid));
    }

    @Test
    public void refreshingOnesProfileTakesThePlatformsNameAndAvatar() throws Exception {
        StandInServer.User u = member();
        u.kwai_user = "3380157264";
        acRankingSet set = settings().get();
        // button4 syncs the profile; the name shows on screen, and name and avatar are kept in
        // application.rankingSetData.
        set.findViewById(R.id.button4).performClick();
        until(() -> dialogText().equals("资料已同步"));
        assertEquals("健身小王", text(set, R.id.username));
        assertEquals("健身小王", application.rankingSetData.username);
        assertTrue(application.rankingSetData.port_image.endsWith("/images/avatar_xiaowang.png"));
    }

    @Test
    public void theTopUserUploadsACompressedBackground() throws Exception {
        asTheTopUser();
        ActivityController<acRankingSet> set = settings();
        // A 400-pixel noisy image, large enough that compression clearly shrinks it.
        byte[] image = photo(400);
        acRankingUpdate update = pick(set.get(), image);
        update.findViewById(R.id.button1).performClick();
        until(() -> dialogText().startsWith("图片已上传"));
        confirm();
        assertTrue(update.isFinishing());

        // The stored background is fetched from the URL the board lists. It must be smaller than
        // the picked image and start with the two asserted bytes, so it was re-encoded rather than
        // copied.
        String url = page(0).get(0).getAsJsonObject().get("images").getAsString();
        try (InputStream in = new URL(url).openStream()) {
            byte[] sent = in.readAllBytes();
            assertTrue(sent.length < image.length);
            assertEquals((byte) 0xFF, sent[0]);
            assertEquals((byte) 0xD8, sent[1]);
        }
        // Pausing and resuming makes the settings screen reread the background state.
        set.pause().resume();
        assertEquals("已上传", text(set.get(), R.id.back_images_textview));
    }

    @Test
    public void onlyTheTopUserMaySetTheBackground() throws Exception {
        member();
        acRankingSet set = settings().get();
        // A member below No.1 gets a refusal dialog, and no screen opens.
        set.findViewById(R.id.back_images_kt).performClick();
        assertEquals("你的排名不是No.1，不能设置专属背景图", dialogText());
        assertNull(shadowOf(set).getNextStartedActivity());
    }

    @Test
    public void anEmptyBackgroundShowsAsNotUploaded() throws Exception {
        member();
        ActivityController<acRankingSet> set = settings();
        application.rankingSetData.images = "";
        // rankingSetData is edited directly, and the resume rereads it.
        set.pause().resume();
        assertEquals("未上传", text(set.get(), R.id.back_images_textview));
    }

    @Test
    public void aPickedImageGoneBeforeTheUploadSendsNothing() throws Exception {
        asTheTopUser();
        acRankingUpdate update = pick(settings().get(), photo(8));
        // The picked image is kept in the files dir's cache folder. Deleting it before the upload
        // must end in the lost-image dialog, with no loader and the pick row still shown.
        for (File f : new File(update.getFilesDir(), "cache").listFiles()) f.delete();
        update.findViewById(R.id.button1).performClick();
        until(() -> dialogText().startsWith("图片丢失"));
        assertFalse(loaderShowing());
        assertEquals(View.VISIBLE, update.findViewById(R.id.update_layout).getVisibility());
    }

    @Test
    public void anUploadThatFailsOrIsAnsweredWithAnErrorPageEndsItsLoader() throws Exception {
        asTheTopUser();
        acRankingUpdate update = pick(settings().get(), photo(8));
        // A 502 HTML page is answered once; the loader must end even though the body is not a
        // normal reply.
        try (AutoCloseable gateway = answering("<html>502 Bad Gateway</html>")) {
            update.findViewById(R.id.button1).performClick();
            until(() -> answered.get() == 1 && !loaderShowing());
        }
        try (AutoCloseable off = requestsTo("http://127.0.0.1:1")) { // nothing answers there
            // The second try reaches nobody, and the failure is reported with -1 in a toast.
            update.findViewById(R.id.button1).performClick();
            until(() -> "上传失败，请检查网络连接(-1)".equals(ShadowToast.getTextOfLatestToast()));
        }
        assertFalse(loaderShowing());
    }

    @Test
    public void aPictureThatCannotBeReadIsNotUploaded() throws Exception {
        asTheTopUser();
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device: no bitmap from bytes that are no image
        // 200 KiB of seeded random bytes in no image format.
        byte[] noise = new byte[200 * 1024];
        new Random(2).nextBytes(noise);
        acRankingUpdate update = pick(settings().get(), noise);
        update.findViewById(R.id.button1).performClick();
        // The failure shows as a toast before any upload, and no loader is left.
        until(() -> "图片压缩失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(loaderShowing());
    }
}
