// Stand-in for the HTTP client's response (obfuscated name d): status code, headers, body, error.
package com.d.a.i;

import okhttp3.Headers;

public class d<T> {
    private final int code;
    private final Headers headers;
    private final T body;
    private final Throwable error;

    public d(int code, Headers headers, T body, Throwable error) {
        this.code = code;
        this.headers = headers;
        this.body = body;
        this.error = error;
    }

    // HTTP status code; -1 when no answer came (network error)
    public int a() {
        return code;
    }

    // the answer's headers (empty when no answer came)
    public Headers b() {
        return headers;
    }

    // the answer's body ("" when no answer came)
    public T c() {
        return body;
    }

    // why the request failed (null on success)
    public Throwable d() {
        return error;
    }
}
