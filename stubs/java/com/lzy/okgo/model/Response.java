// Stand-in for the HTTP client's response (Response): status code, headers, body, error.
package com.lzy.okgo.model;

import okhttp3.Headers;

public class Response<T> {
    private final int code;
    private final Headers headers;
    private final T body;
    private final Throwable error;

    public Response(int code, Headers headers, T body, Throwable error) {
        this.code = code;
        this.headers = headers;
        this.body = body;
        this.error = error;
    }

    // HTTP status code; -1 when no answer came (network error)
    public int code() {
        return code;
    }

    // the answer's headers (empty when no answer came)
    public Headers headers() {
        return headers;
    }

    // the answer's body ("" when no answer came)
    public T body() {
        return body;
    }

    // why the request failed (null on success)
    public Throwable getException() {
        return error;
    }
}
