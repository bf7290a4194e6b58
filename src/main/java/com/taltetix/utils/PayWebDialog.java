/*
 * Loads the page given to setUrl in a WebView inside the styled inner dialog, with a looping
 * loading animation. Links that start with http stay in the WebView. Any other scheme is handed to
 * the system as an ACTION_VIEW intent so a matching app can open it, and the failure message goes
 * to application.MToast. setUrl must come before show, which inflates a fresh layout on each call.
 */
package com.taltetix.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taltetix.R;

/**
 * A waiting dialog that loads the H5 pay page in its WebView; the page's jump into a pay app
 * (a link that is not http) is started as an intent. show and dismiss act on the wrapped styled
 * Dialog, as in LoadingDialog.
 */
public class PayWebDialog extends Dialog {
    private Context context;
    private Dialog dialog;
    private String url;

    public PayWebDialog(Context context) {
        super(context);
        this.context = context;
        dialog = new Dialog(context, R.style.dialog);
    }

    public PayWebDialog setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * cancelable decides whether Back closes the dialog; outside taps never do. dimAmount sets how
     * dark the window behind gets, from 0 (none) to 1 (black).
     */
    public void show(boolean cancelable, float dimAmount) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.layout_pay_web, null);
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(cancelable);
        dialog.getWindow().setDimAmount(dimAmount);

        WebView webView = contentView.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                if (link.startsWith("http")) {
                    return false;
                }
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (Exception e) {
                    application.MToast(context, "启动支付失败，检查你是否安装了对应的支付客户端");
                }
                // Returning true tells the WebView not to load the link itself, whether or not the
                // intent started.
                return true;
            }
        });
        // The client is set before loading, so the page's first non-http redirect is already
        // caught.
        webView.loadUrl(url);

        ((AnimationDrawable) contentView.findViewById(R.id.image).getBackground()).start();
        dialog.show();
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }
}
