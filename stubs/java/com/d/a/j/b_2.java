// Stand-in for the HTTP client's request (obfuscated name b_2): form, multipart or JSON body, sent by okhttp.
package com.d.a.j;

import com.d.a.i.a_2;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class b_2<T> {
    private static final MediaType JSON = MediaType.parse("application/json;charset=utf-8");

    private final String url;
    private final boolean post;
    private final LinkedHashMap<String, String> params = new LinkedHashMap<>();
    private final LinkedHashMap<String, File> files = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> headers = new LinkedHashMap<>();
    private boolean multipart;
    private String json;

    public b_2(String url, boolean post) {
        this.url = url;
        this.post = post;
    }

    // a form field; a later value for the same key replaces the earlier one
    public b_2<T> a(String key, String value, boolean... replace) {
        params.put(key, value);
        return this;
    }

    public b_2<T> a(String key, int value, boolean... replace) {
        return a(key, Integer.toString(value));
    }

    // a file part (sent as multipart/form-data)
    public b_2<T> a(String key, File file) {
        files.put(key, file);
        return this;
    }

    // send as multipart/form-data even without files
    public b_2<T> a(boolean multipart) {
        this.multipart = multipart;
        return this;
    }

    // a JSON text as the whole body
    public b_2<T> a(String json) {
        this.json = json;
        return this;
    }

    public b_2<T> a(a_2 h) {
        headers.putAll(h.all());
        return this;
    }

    // sends the request; the callback runs on the main thread, and not at all once cancelled
    public void a(final com.d.a.c.d callback) {
        Request request;
        try {
            request = build();
        } catch (IllegalArgumentException e) {
            // a URL that cannot be sent fails like a network error
            deliver(callback, new com.d.a.i.d<String>(-1, Headers.of(), "", e), false);
            return;
        }
        Call call = com.d.a.a_2.a().client().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (call.isCanceled()) {
                    return;
                }
                deliver(callback, new com.d.a.i.d<String>(-1, Headers.of(), "", e), false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body;
                try {
                    body = response.body() == null ? "" : response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                } finally {
                    response.close();
                }
                if (call.isCanceled()) {
                    return;
                }
                int code = response.code();
                IOException error = code < 400 ? null : new IOException("HTTP " + code);
                deliver(callback, new com.d.a.i.d<String>(code, response.headers(), body, error), error == null);
            }
        });
    }

    private static void deliver(final com.d.a.c.d callback, final com.d.a.i.d<String> response, final boolean ok) {
        com.d.a.k.b_2.a(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    callback.c(response);
                } else {
                    callback.b(response);
                }
            }
        });
    }

    private Request build() {
        HttpUrl target = target(url);
        Request.Builder rb = new Request.Builder();
        for (Map.Entry<String, String> h : headers.entrySet()) {
            rb.header(h.getKey(), h.getValue());
        }
        if (!post) {
            HttpUrl.Builder ub = target.newBuilder();
            for (Map.Entry<String, String> p : params.entrySet()) {
                ub.addQueryParameter(p.getKey(), p.getValue());
            }
            return rb.url(ub.build()).get().build();
        }
        RequestBody body;
        if (json != null) {
            body = RequestBody.create(JSON, json);
        } else if (!files.isEmpty() || (multipart && !params.isEmpty())) {
            MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> p : params.entrySet()) {
                mb.addFormDataPart(p.getKey(), p.getValue() == null ? "" : p.getValue());
            }
            for (Map.Entry<String, File> f : files.entrySet()) {
                String type = URLConnection.guessContentTypeFromName(f.getValue().getName());
                MediaType media = MediaType.parse(type == null ? "application/octet-stream" : type);
                mb.addFormDataPart(f.getKey(), f.getValue().getName(), RequestBody.create(media, f.getValue()));
            }
            body = mb.build();
        } else {
            FormBody.Builder fb = new FormBody.Builder();
            for (Map.Entry<String, String> p : params.entrySet()) {
                fb.add(p.getKey(), p.getValue() == null ? "" : p.getValue());
            }
            body = fb.build();
        }
        return rb.url(target).post(body).build();
    }

    // With the system property stubs.server set (e.g. http://127.0.0.1:8080), the request goes
    // there instead of to the URL's scheme, host and port; path and query stay as written.
    public static HttpUrl target(String url) {
        HttpUrl parsed = HttpUrl.get(url);
        String server = System.getProperty("stubs.server");
        if (server == null || server.isEmpty()) {
            return parsed;
        }
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        String query = parsed.encodedQuery();
        return HttpUrl.get(server + parsed.encodedPath() + (query == null ? "" : "?" + query));
    }
}
