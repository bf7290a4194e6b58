package com.taltetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.taltetix.entity.Entity;
import com.taltetix.utils.application;
import com.taltetix.view.footerListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import stubserver.StandInServer;

/** Shared steps of the screen tests: the stand-in server's users and requests, waiting for its answers, reading screens, lists and dialogs. */
final class Screens {
    /**
     * Polls done on the test thread for up to five seconds. It drains the main looper before each
     * check, so work posted to the UI thread runs first, and it sleeps 10 ms between checks so
     * background threads can progress. A condition that is already true returns after one idle. A
     * timeout or an interrupt becomes an AssertionError, which fails the test.
     */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * Robolectric's latest-created dialog, which may already be dismissed, or null when none was
     * made; the helpers below dereference it, so they need one to exist.
     */
    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the latest confirm dialog. */
    static String dialogText() {
        // A dialog without a R.id.content view gives "" rather than failing.
        TextView content = dialog().getWindow().findViewById(R.id.content);
        return content == null ? "" : content.getText().toString();
    }

    static void confirm() {
        // The latest dialog must have a R.id.confirm view, or this throws a NullPointerException.
        dialog().getWindow().findViewById(R.id.confirm).performClick();
        // The one idle lets work posted by the click run before the caller asserts, e.g. an
        // activity finishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the launcher sets before any screen runs (the start-up config), with nobody logged in. */
    static void freshStart() {
        // The {token} placeholder is left in place; readHelpAndContactSupport expects the help
        // button to pass this address through unchanged after the [web] prefix.
        application.kfqq = "[web]https://api.service.example/html/kf.php?token={token}";
        application.app_str = new Entity.appstr();
        application.app_str.jump_url = "https://api.service.example/html/jump_v2.php?s={userid}&u=";
        application.lishi_kwaiuser = new ArrayList<>();
        // small is emptied in place and small_uid zeroed, so nothing from an earlier test stays in
        // them.
        application.small.clear();
        application.small_uid = 0;
        // An empty token and login false mean nobody is logged in until as() sets the token and
        // the test sets login.
        application.token = "";
        application.login = false;
    }

    /** A new user of the stand-in server, with a token. */
    static StandInServer.User newUser(StandInServer server, String name) {
        // Takes the server's lock, as the tests do around server.credit, so the user is created,
        // named and given a token in one step.
        synchronized (server) {
            // The nanoTime suffix gives each call a different argument.
            StandInServer.User u = server.newUser("t" + System.nanoTime());
            u.username = name;
            u.token = server.newToken();
            return u;
        }
    }

    /** The app's requests go out as this user. */
    static StandInServer.User as(StandInServer.User u) {
        // Only the token and userid are set here; username, kwaiuser and login are left to the
        // caller, as UserPagesTest.setUp sets them.
        application.token = u.token;
        application.userid = String.valueOf(u.userid);
        return u;
    }

    /** A form posted to the stand-in server with this token, as the app posts it. */
    static JsonObject api(String path, String token, String... form) throws Exception {
        // form is read as name, value pairs after the token: api("myuser.php", t, "id",
        // "parWrest", "tid", "1") posts token=t&id=parWrest&tid=1. Only the values are
        // URL-encoded. An odd-length form throws at its last name.
        StringBuilder body = new StringBuilder("token=" + token);
        for (int i = 0; i < form.length; i += 2) body.append('&').append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        // The address is the property's current value, then "/", then path, so requestsTo also
        // redirects these calls.
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("stubs.server") + "/" + path).openConnection();
        // Asking for output turns the HttpURLConnection request into a POST.
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The whole reply is parsed as one JSON object; an HTTP error status makes getInputStream
        // throw IOException.
        return new Gson().fromJson(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8), JsonObject.class);
    }

    /** What a web view given this address shows: the page, fetched from the stand-in server. */
    static String page(String url) throws Exception {
        // Every occurrence of application.apiUrl becomes the server base plus "/", e.g. apiUrl +
        // "html/kf.php" becomes base + "/html/kf.php"; an address without apiUrl is fetched
        // unchanged.
        try (InputStream in = new URL(url.replace(application.apiUrl, System.getProperty("stubs.server") + "/")).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The page that the pay dialog's web view loads. */
    static String h5Page() throws Exception {
        WebView web = dialog().findViewById(R.id.webview);
        // getLastLoadedUrl is the address of the last loadUrl call on that web view, which page
        // then fetches.
        return page(shadowOf(web).getLastLoadedUrl());
    }

    static Intent nextStarted() {
        // Consumes and returns the next started intent, or null when there is none. It does not
        // wait, so it is used right after a click that starts a screen synchronously.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next screen started, once one is. */
    static Intent started() {
        // peek does not consume the intent, so the nextStarted call after it returns that same
        // intent.
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return nextStarted();
    }

    static String text(View v, int id) {
        // Throws ClassCastException when id is not a TextView.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static <T extends ListView> T list(Activity a) {
        // The generic type lets a caller take the list as a footerListView without a cast, as in
        // scrollToEnd(list(record)); a wrong type fails at the caller's assignment.
        return a.findViewById(R.id.listview);
    }

    /** A row as the list shows it. */
    static View row(ListView list, int position) {
        // Builds a fresh view from the adapter with no view to reuse, so it shows the adapter's
        // current data rather than what is laid out. position counts header rows.
        return list.getAdapter().getView(position, null, list);
    }

    /** The rows of a list, without its header and footer. */
    static int rows(ListView list) {
        // getCount includes header and footer views, e.g. 30 data rows, no header and one footer
        // give 31 - 0 - 1 = 30.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** A row's text view, as the list shows it (null when hidden). */
    static String rowText(ListView list, int row, int id) {
        // row is a data index; adding the header count turns it into an adapter position, and
        // footers need no offset because they come last.
        TextView t = row(list, row + list.getHeaderViewsCount()).findViewById(id);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    /** The user scrolls the list down to its footer, as the framework reports it. */
    static void scrollToEnd(footerListView list) {
        // Calls the list's scroll callback directly with first visible 1, visible count - 1 and
        // total count, so first + visible equals total and the last item (the footer) counts as in
        // view, e.g. 31 items give onScroll(list, 1, 30, 31).
        list.onScroll(list, 1, list.getCount() - 1, list.getCount());
    }

    static void pullToRefresh(Activity a) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener, so it is read by
        // reflection and onRefresh is called directly, without any pull gesture.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(a.findViewById(R.id.swipe))).onRefresh();
    }

    /** Taps an item of the latest dialog's list (share channels, pay ways, menus). */
    static void pick(int item) {
        ListView list = dialog().findViewById(R.id.listview);
        // No row view is passed; the position and the id both get item.
        list.performItemClick(null, item, item);
    }

    /** Until closed, the app's requests go to this address in place of the stand-in server. */
    static AutoCloseable requestsTo(String base) {
        String server = System.getProperty("stubs.server");
        // Every later read of stubs.server, by api, page or the app, sees base until the returned
        // closer puts the saved value back, so this belongs in a try-with-resources.
        System.setProperty("stubs.server", base);
        return () -> System.setProperty("stubs.server", server);
    }

    static String clipboard() {
        Context app = RuntimeEnvironment.getApplication();
        // Reads the first item of the primary clip; an empty clipboard makes getPrimaryClip give
        // null and this throws.
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }
}
