/*
 * Robolectric tests of the account screens, run against a server started fresh for each test. They
 * cover binding a phone number, the refusals that binding makes, and adding, switching to and
 * unbinding a sub-account. Each test logs a user in through loggedIn, drives the screens with
 * clicks and typed text, and polls with until for the asynchronous replies. It then checks both
 * the application fields and the server's user record.
 */
package com.taltetix;

import static com.taltetix.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltetix.activity.acKwaiLogin;
import com.taltetix.activity.acPhone;
import com.taltetix.activity.acSmall;
import com.taltetix.utils.BindPhoneDialog;
import com.taltetix.utils.application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private StandInServer server;

    @Before
    public void setUp() {
        // A new server per test keeps users, tokens and codes from carrying over between tests.
        server = StandInServer.start();
        freshStart();
    }

    /** Logs in as a user of the stand-in server, as a finished login leaves the app. */
    private StandInServer.User loggedIn(StandInServer.User u) {
        // A new token is issued on each call, so the logged-in user holds a token the server
        // knows.
        u.token = server.newToken();
        as(u);
        application.username = u.username;
        application.kwaiuser = u.kwai_user;
        application.phone = u.phone;
        // The login flag is set last, after the account fields that go with it.
        application.login = true;
        return u;
    }

    /**
     * setup() takes the activity through create, start and resume.
     */
    private static acPhone phoneScreen() {
        return Robolectric.buildActivity(acPhone.class).setup().get();
    }

    private static void fill(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void bindAPhone() {
        StandInServer.User u = loggedIn(server.newUser("phone-job"));
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // The bind dialog's button starts acPhone from home, and that started intent is replayed
        // so acPhone gets the same extras.
        new BindPhoneDialog(home).show();
        dialog().findViewById(R.id.button).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        acPhone a = Robolectric.buildActivity(acPhone.class, next).setup().get();

        fill(a, R.id.phone, "13911112222");
        a.findViewById(R.id.getCode).performClick();
        TextView getCode = a.findViewById(R.id.getCode);
        // Sending the code disables the button and shows a waiting label. until polls because the
        // reply arrives asynchronously.
        until(() -> !getCode.isEnabled());
        assertTrue(getCode.getText().toString().startsWith("请稍等"));
        // The code the server made for this number is typed back, so the binding succeeds.
        fill(a, R.id.code, server.smsCode("13911112222"));
        a.findViewById(R.id.button).performClick();
        until(a::isFinishing);
        // Both the app's field and the server's record must hold the bound number.
        assertEquals("13911112222", application.phone);
        assertEquals("13911112222", u.phone);
    }

    @Test
    public void phoneBindingRefusesAShortNumberAndAWrongCode() {
        loggedIn(server.newUser("phone-branch"));
        acPhone a = phoneScreen();
        // Seven digits are refused on the client with a toast.
        fill(a, R.id.phone, "1391111");
        a.findViewById(R.id.getCode).performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());

        fill(a, R.id.phone, "13933334444");
        a.findViewById(R.id.getCode).performClick();
        // Waiting until the server holds a code for this number proves the request was sent.
        until(() -> server.smsCode("13933334444") != null);
        // Types whichever of 000000 and 111111 is not the real code, so the entry is wrong on
        // every run.
        fill(a, R.id.code, "000000".equals(server.smsCode("13933334444")) ? "111111" : "000000");
        a.findViewById(R.id.button).performClick();
        until(() -> dialogText().equals("验证码错误"));
        // A wrong code keeps the screen open and the phone unbound, so application.phone is still
        // "".
        assertFalse(a.isFinishing());
        assertEquals("", application.phone);
    }

    @Test
    public void subAccountsListAddSwitchAndUnbind() {
        // findUser looks up an account the server already holds, by id.
        StandInServer.User main = loggedIn(server.findUser(10001));
        acSmall small = Robolectric.buildActivity(acSmall.class).setup().get();
        // The empty-list layout appears once the server's empty sub-account list has arrived.
        until(() -> small.findViewById(R.id.null_layout).getVisibility() == View.VISIBLE);

        // add one through the login screen in sub-account mode
        small.findViewById(R.id.button).performClick();
        ShadowActivity.IntentForResult add = shadowOf(small).getNextStartedActivityForResult();
        // 911 is the request code acSmall uses to open the login screen in sub-account mode.
        assertEquals(911, add.requestCode);
        ActivityController<acKwaiLogin> c = Robolectric.buildActivity(acKwaiLogin.class, add.intent).setup();
        acKwaiLogin login = c.get();
        fill(login, R.id.editText, "jianshen_xiaowang");
        login.findViewById(R.id.button).performClick();
        // bu2 becoming visible means the name was accepted and the confirm step is offered.
        until(() -> login.findViewById(R.id.bu2).getVisibility() == View.VISIBLE);
        login.findViewById(R.id.button2).performClick();
        confirm();
        c.pause().resume(); // back from the double-tap
        until(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The RESULT_OK is handed to acSmall explicitly, because Robolectric does not pass results
        // between activities.
        shadowOf(small).receiveResult(add.intent, Activity.RESULT_OK, null);
        ListView list = small.findViewById(R.id.listview);
        until(() -> list.getAdapter().getCount() == 1);
        // The server's record of the main user now lists the new sub-account id, which the switch
        // below must select.
        int sub = main.small.get(0);
        assertEquals("健身小王", application.small.get(0).username);

        // switch to it
        small.findViewById(R.id.select_qie).performClick();
        ListView choices = dialog().findViewById(R.id.listview);
        // There are two choices, the main account and the one sub-account, and position 1 is the
        // sub-account.
        assertEquals(2, choices.getAdapter().getCount());
        choices.performItemClick(null, 1, 1);
        assertEquals(sub, application.small_uid);
        assertEquals("健身小王", text(small, R.id.select_username));

        // unbind it: the selection falls back to the main account
        row(list, 0).findViewById(R.id.button).performClick();
        // Confirming the unbind empties the list on the server and in the app.
        confirm();
        until(() -> small.findViewById(R.id.null_layout).getVisibility() == View.VISIBLE);
        assertTrue(main.small.isEmpty());
        // A small_uid of 0 means the main account is selected.
        assertEquals(0, application.small_uid);
    }

    @Test
    public void theMainAccountCannotBeAddedAsASubAccount() {
        loggedIn(server.findUser(10001));
        // The "small" extra of 1 opens the login screen in sub-account mode, which hides kaiapp.
        Intent intent = new Intent().putExtra("small", 1);
        acKwaiLogin login = Robolectric.buildActivity(acKwaiLogin.class, intent).setup().get();
        assertEquals(View.GONE, login.findViewById(R.id.kaiapp).getVisibility());
        fill(login, R.id.editText, "tianmi_xiaoyu");
        login.findViewById(R.id.button).performClick();
        // Entering the main account's own name is refused with a dialog, and the confirm step
        // never appears.
        until(() -> dialogText().equals("不能绑定自己的主账号"));
        assertEquals(View.GONE, login.findViewById(R.id.bu2).getVisibility());
    }
}
