// Stand-in for the HTTP client's request base (Request, R its own kind): form, multipart or JSON body, sent by okhttp.
package com.lzy.okgo.request.base;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.utils.HttpUtils;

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
import okhttp3.RequestBody;

@SuppressWarnings("unchecked")
public abstract class Request<T, R extends Request> {
    private static final MediaType JSON = MediaType.parse("application/json;charset=utf-8");

    private final String url;
    private final boolean post;
    private final LinkedHashMap<String, String> params = new LinkedHashMap<>();
    private final LinkedHashMap<String, File> files = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> headers = new LinkedHashMap<>();
    private boolean multipart;
    private String json;

    protected Request(String url, boolean post) {
        this.url = url;
        this.post = post;
    }

    // a form field; a later value for the same key replaces the earlier one
    public R params(String key, String value, boolean... isReplace) {
        // isReplace is ignored, so a key holds only one value; in the library, isReplace false
        // adds the value beside the earlier ones.
        params.put(key, value);
        return (R) this;
    }

    public R params(String key, int value, boolean... isReplace) {
        return params(key, Integer.toString(value));
    }

    // a file part (sent as multipart/form-data)
    public R params(String key, File file) {
        files.put(key, file);
        return (R) this;
    }

    // send as multipart/form-data even without files
    public R isMultipart(boolean multipart) {
        this.multipart = multipart;
        return (R) this;
    }

    // a JSON text as the whole body
    public R upJson(String json) {
        this.json = json;
        return (R) this;
    }

    public R headers(HttpHeaders h) {
        headers.putAll(h.all());
        return (R) this;
    }

    // sends the request; the callback runs on the main thread, and not at all once cancelled
    public void execute(final StringCallback callback) {
        okhttp3.Request request;
        try {
            request = build();
        } catch (IllegalArgumentException e) {
            // a URL that cannot be sent fails like a network error
            deliver(callback, new Response<String>(-1, Headers.of(), "", e), false);
            return;
        }
        Call call = OkGo.getInstance().getOkHttpClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (call.isCanceled()) {
                    return;
                }
                deliver(callback, new Response<String>(-1, Headers.of(), "", e), false);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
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
                deliver(callback, new Response<String>(code, response.headers(), body, error), error == null);
            }
        });
    }

    private static void deliver(final StringCallback callback, final Response<String> response, final boolean ok) {
        HttpUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(response);
                }
            }
        });
    }

    private okhttp3.Request build() {
        HttpUrl target = target(url);
        okhttp3.Request.Builder rb = new okhttp3.Request.Builder();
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
