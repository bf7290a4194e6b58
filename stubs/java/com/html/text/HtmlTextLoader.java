// Stand-in for the rich-text library: renders HTML into a TextView and hands link clicks to the interceptor.
package com.html.text;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.html.text.callback.UrlInterceptor;

public class HtmlTextLoader {
    private final String html;
    private UrlInterceptor interceptor;

    private HtmlTextLoader(String html) {
        this.html = html;
    }

    public static void init(Context context) {
    }

    public static HtmlTextLoader fromHtml(String html) {
        return new HtmlTextLoader(html);
    }

    public HtmlTextLoader interceptor(UrlInterceptor interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    public void into(TextView textView) {
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html));
        for (final URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span), end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new URLSpan(span.getURL()) {
                @Override
                public void onClick(View widget) {
                    if (interceptor == null || !interceptor.intercept(getURL())) super.onClick(widget);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
