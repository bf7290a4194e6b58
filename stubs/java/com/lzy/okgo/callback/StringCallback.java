// Stand-in for the HTTP client's text callback (StringCallback): success and failure on the main thread.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public abstract class StringCallback {
    // an answer came (any status below 400, redirects included: they are not followed)
    public abstract void onSuccess(Response<String> response);

    // no answer, or an answer with status 400 and above
    public void onError(Response<String> response) {
    }
}
