/*
 * Robolectric tests of acKwaiLogin against StandInServer: a platform id is typed or picked from
 * the saved history, the server looks it up, and the user confirms by a double tap that opens a
 * work in the platform app. Login completes when the screen resumes after that tap, and the login
 * fields on application are then checked against the server's user. Accounts that need a security
 * check go through acKwaiCheckWeb, whose web view is driven by hand here and whose result is
 * passed back to the login screen.
 */
package com.taltetix;

import static com.taltetix.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.taltetix.activity.acKwaiCheckWeb;
import com.taltetix.activity.acKwaiLogin;
import com.taltetix.entity.Entity;
import com.taltetix.utils.application;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class KwaiLoginTest {
    private StandInServer server;

    @Before
    public void setUp() {
        server = StandInServer.start();
        freshStart();
    }

    /**
     * Fills the id field and presses the login button; the tests then look at the dialog or panel
     * this produces.
     */
    private static void type(Activity a, String id) {
        ((EditText) a.findViewById(R.id.editText)).setText(id);
        a.findViewById(R.id.button).performClick();
    }

    private static Entity.lishiKwaiData history(String kwaiuser, String name) {
        Entity.lishiKwaiData d = new Entity.lishiKwaiData();
        d.kwaiuser = kwaiuser;
        d.username = name;
        return d;
    }

    /** Opens the history dialog of a new login screen. */
    private static ListView openHistory() {
        acKwaiLogin a = Robolectric.buildActivity(acKwaiLogin.class).setup().get();
        a.findViewById(R.id.kaiapp).performClick();
        return (ListView) dialog().findViewById(R.id.listview);
    }

    @Test
    public void typedIdLogsInAfterTheDoubleTap() {
        ActivityController<acKwaiLogin> c = Robolectric.buildActivity(acKwaiLogin.class).setup();
        acKwaiLogin a = c.get();
        type(a, "mengchong_doudou");
        // bu2 becomes visible once the lookup has found the account, and its text names the typed
        // id.
        until(() -> a.findViewById(R.id.bu2).getVisibility() == View.VISIBLE);
        assertTrue(text(a, R.id.bu2_textview).contains("mengchong_doudou"));
        a.findViewById(R.id.button2).performClick();
        confirm();
        Intent work = shadowOf(a).getNextStartedActivity();
        // The double tap opens a work in the platform app; only the start of its URI is fixed.
        assertTrue(work.getDataString(), work.getDataString().startsWith("kwai://work/52318"));
        // Resuming the screen after the tap is what finishes the login and closes the screen.
        c.pause().resume(); // back from the double-tap
        until(a::isFinishing);

        StandInServer.User u = server.userByKwai("1296675480");
        assertTrue(application.login);
        assertEquals(String.valueOf(u.userid), application.userid);
        assertEquals(u.token, application.token);
        assertEquals("萌宠豆豆", application.username);
        assertEquals("1296675480", application.lishi_kwaiuser.get(0).kwaiuser);
        // kfqq and jumpUrl are built from the new user's token and userid, so a wrong account
        // would show up here.
        assertEquals("[web]https://api.service.example/html/kf.php?token=" + u.token, application.kfqq);
        assertEquals("https://api.service.example/html/jump_v2.php?s=" + u.userid + "&u=", application.jumpUrl);
    }

    @Test
    public void loginRefusesAnEmptyFieldAnUnknownIdAndAnUnverifiedHistoryAccount() {
        acKwaiLogin a = Robolectric.buildActivity(acKwaiLogin.class).setup().get();
        type(a, "");
        assertEquals("请输入正确的快手账号", dialogText());
        type(a, "nobody_here_42");
        until(() -> dialogText().startsWith("未查找到该快手号信息"));

        // The history entry is saved locally only, and the server rejects it as not yet verified,
        // so the login fails and the first panel, bu1, stays shown.
        application.lishi_kwaiuser.add(history("3380157264", "健身小王"));
        openHistory().performItemClick(null, 0, 0);
        until(() -> dialogText().equals("该快手号还未验证，请先验证快手账号"));
        assertFalse(application.login);
        assertEquals(View.VISIBLE, a.findViewById(R.id.bu1).getVisibility());
    }

    @Test
    public void aLookupThePlatformRefusesFallsBackToKwaiNumber() {
        acKwaiLogin a = Robolectric.buildActivity(acKwaiLogin.class).setup().get();
        // Calling the lookup directly, without fetching a cookie first, takes the fallback path,
        // which must still end with bu2 shown.
        a.requestKwaiUserInfo("xiamen_ahai"); // no cookie fetched first: the platform answers result 2
        until(() -> a.findViewById(R.id.bu2).getVisibility() == View.VISIBLE);
    }

    @Test
    public void quickLoginFromHistoryThenClearingIt() throws Exception {
        application.lishi_kwaiuser.add(history("874215903", "厦门阿海"));
        application.lishi_kwaiuser.add(history("2071846359", "川味老李"));
        ListView rows = openHistory();
        // History rows keep the order in which they were added, so index 0 is the first entry.
        assertEquals("厦门阿海", text(row(rows, 0), R.id.title));
        rows.performItemClick(null, 0, 0);
        until(() -> "10003".equals(application.userid));
        // a second login in the same run fills in its own token
        openHistory().performItemClick(null, 1, 1);
        until(() -> "10002".equals(application.userid));
        assertEquals("[web]https://api.service.example/html/kf.php?token=" + server.findUser(10002).token, application.kfqq);

        acKwaiLogin a = Robolectric.buildActivity(acKwaiLogin.class).setup().get();
        a.findViewById(R.id.kaiapp).performClick();
        // Deleting the history and confirming must clear it both in memory and in private.json,
        // which is read back below.
        dialog().findViewById(R.id.detele).performClick();
        confirm();
        assertTrue(application.lishi_kwaiuser.isEmpty());
        String saved = new String(Files.readAllBytes(new File(a.getFilesDir(), "private.json").toPath()), StandardCharsets.UTF_8);
        assertTrue("cleared on disk too", new Gson().fromJson(saved, Entity.PrivateData.class).lishi_kwaiuser.isEmpty());
        a.findViewById(R.id.kaiapp).performClick();
        // With no history, the button shows a message instead of the list dialog.
        assertEquals("您没有历史账号记录", dialogText());
    }

    @Test
    public void anAccountThatNeedsTheSecurityCheckLogsInThroughIt() throws Exception {
        ActivityController<acKwaiLogin> c = Robolectric.buildActivity(acKwaiLogin.class).setup();
        acKwaiLogin login = c.get();
        type(login, "shouhui_linlin");
        // Instead of a lookup result, this account makes the login screen open acKwaiCheckWeb.
        until(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent check = shadowOf(login).getNextStartedActivity();
        assertEquals(acKwaiCheckWeb.class.getName(), check.getComponent().getClassName());

        acKwaiCheckWeb web = Robolectric.buildActivity(acKwaiCheckWeb.class, check).setup().get();
        WebView view = web.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(view);
        assertEquals("https://www.gifshow.com/fw/user/shouhui_linlin", page.getLastLoadedUrl());
        // the web view's part: the check page, then the page its link opens once the user passes it
        String html = page(server.base + "/fw/user/shouhui_linlin");
        assertTrue(html.contains("安全验证"));
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=\"(/fw/verify/[^\"]+)\"").matcher(html);
        assertTrue(link.find());
        page.getWebViewClient().onPageFinished(view, page.getLastLoadedUrl());
        // The page's HTML is passed as a JSON-quoted string, the form in which a web view returns
        // the result of a script.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(html));
        assertFalse("the check page itself returns nothing", web.isFinishing());
        page.getWebViewClient().onPageFinished(view, link.group(1));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(page(server.base + link.group(1))));
        // The page behind the verify link yields the userId, so the check screen finishes and
        // returns it as its result.
        assertTrue(web.isFinishing());
        assertEquals("965320871", shadowOf(web).getResultIntent().getStringExtra("userId"));

        // The check screen's result is passed back to the login screen as if it had returned from
        // that activity, and the login then continues with the usual double tap.
        shadowOf(login).receiveResult(check, Activity.RESULT_OK, shadowOf(web).getResultIntent());
        until(() -> login.findViewById(R.id.bu2).getVisibility() == View.VISIBLE);
        login.findViewById(R.id.button2).performClick();
        confirm();
        shadowOf(login).getNextStartedActivity(); // the double tap in the platform app
        c.pause().resume();
        until(login::isFinishing);
        assertTrue(application.login);
        assertEquals(String.valueOf(server.userByKwai("965320871").userid), application.userid);
    }

}
