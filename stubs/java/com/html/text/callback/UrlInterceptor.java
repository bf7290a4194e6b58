// Stand-in for the rich-text library's link interceptor: answers true when it handled the link.
package com.html.text.callback;

public interface UrlInterceptor {
    boolean intercept(String url);
}
