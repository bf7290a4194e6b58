/*
 * Watches each loaded page of the check for the profile link and turns it into the screen's
 * result. acWeb calls pageFinished after every page load. Here the page's markup is read through
 * JavaScript, unquoted, and searched with PROFILE. The first match closes the screen with its
 * userId, and pages without a match leave it open so the user can go on.
 */
package com.taltetix.activity;

import android.content.Intent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONArray;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The platform's security check (started by acKwaiLogin for result 8007 with extras url and
 * title). The user passes the check in the page; once a page holding the profile's open-app link
 * has loaded, the screen returns RESULT_OK with the extra "userId" read from that link.
 */
public class acKwaiCheckWeb extends acWeb {

    private static final Pattern PROFILE = Pattern.compile("data-role=\"open-app\" data-scheme-url=\"kwai://profile/(.*?)\" data-position=\"top-user\"");

    @Override
    protected void pageFinished(WebView view, String url) {
        view.evaluateJavascript("document.documentElement.outerHTML", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                String page;
                try {
                    // the value comes as a JSON string
                    page = new JSONArray("[" + value + "]").getString(0);
                } catch (Exception e) {
                    // A value that isn't valid JSON gives no page text, so this load is ignored
                    // and the screen waits for the next one.
                    return;
                }
                Matcher matcher = PROFILE.matcher(page);
                if (matcher.find()) {
                    Intent data = new Intent();
                    data.putExtra("userId", matcher.group(1));
                    // The result is set before finish so the caller receives RESULT_OK together
                    // with the userId extra.
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
    }
}
