/*
 * Base web screen. Subclasses override pageFinished, which the WebViewClient calls after each page
 * load, to react to the page; acKwaiCheckWeb does this. The title bar starts from the "title"
 * extra and follows the page's own title only when that extra is null or empty. Back steps through
 * the WebView's history before closing the screen.
 */
package com.taltetix.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taltetix.R;
import com.taltetix.utils.StatusBarHelper;

/**
 * Shows the page of the extra "url" under the title bar, titled by the extra "title" (the page's
 * own title when that is empty). Links of other schemes than http and https go to the app that
 * answers them.
 */
public class acWeb extends Activity {

    private WebView webView;
    /**
     * Kept so onReceivedTitle can tell whether a title given by the caller should win.
     */
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        StatusBarHelper.applyStatusBarPadding(this, true);
        title = getIntent().getStringExtra("title");
        StatusBarHelper.setActivityTitle(this, title == null ? "" : title);
        findViewById(R.id.exit_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load web links itself.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    return false;
                }
                try {
                    // Any other scheme is handed to the system as a view intent. True is returned
                    // either way, so the WebView never tries to load such a link.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    // no app answers this link: stay on the page
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pageFinished(view, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                // With a null or empty extra, each new page title replaces the bar's text.
                if (title == null || title.isEmpty()) {
                    StatusBarHelper.setActivityTitle(acWeb.this, pageTitle);
                }
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    /**
     * Called once a page has loaded.
     */
    protected void pageFinished(WebView view, String url) {
    }

    @Override
    public void onBackPressed() {
        // Back goes through the page history first; only on the first page does it close the
        // screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
