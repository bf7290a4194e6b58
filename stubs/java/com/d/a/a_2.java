// Stand-in for the HTTP client's entry point (obfuscated name a_2): makes requests, one okhttp client, cancels all.
package com.d.a;

import com.d.a.j.b_2;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class a_2 {
    private static final a_2 instance = new a_2();

    // redirects are not followed: the callers read a 302 themselves
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build();

    public static a_2 a() {
        return instance;
    }

    // a GET request
    public static <T> b_2<T> a(String url) {
        return new b_2<T>(url, false);
    }

    // a POST request
    public static <T> b_2<T> b(String url) {
        return new b_2<T>(url, true);
    }

    public OkHttpClient client() {
        return client;
    }

    // cancels every request under way; their callbacks do not run
    public void j() {
        client.dispatcher().cancelAll();
    }
}
