// Stand-in for the download library's task (BaseDownloadTask): setPath, setForceReDownload, setListener,
// start. Downloads on a thread through OkHttp (the stubs.server setting applies) and reports on the
// main looper.
package com.liulishuo.filedownloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BaseDownloadTask {
    private final String url;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String path;
    private boolean forceReDownload;
    private FileDownloadListener listener;

    BaseDownloadTask(String url) {
        this.url = url;
    }

    public BaseDownloadTask setPath(String path) {
        this.path = path;
        return this;
    }

    public BaseDownloadTask setForceReDownload(boolean forceReDownload) {
        this.forceReDownload = forceReDownload;
        return this;
    }

    public BaseDownloadTask setListener(FileDownloadListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Returns nothing here, while the library's start() returns the task id. It also never calls
     * warn, so it starts a second download even when the same one is already running.
     */
    public void start() {
        final File file = new File(path);
        if (!forceReDownload && file.exists()) {
            post(new Runnable() { public void run() { listener.completed(BaseDownloadTask.this); } });
            return;
        }
        post(new Runnable() { public void run() { listener.pending(BaseDownloadTask.this, 0, 0); } });
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder().url(com.lzy.okgo.request.base.Request.target(url)).build();
                try (Response response = new OkHttpClient().newCall(request).execute()) {
                    if (!response.isSuccessful()) throw new java.io.IOException("HTTP " + response.code());
                    final int total = (int) response.body().contentLength();
                    final String etag = response.header("ETag");
                    // isContinue is always false and no range is asked for, so every download
                    // starts from byte 0, whereas the library resumes a broken download.
                    post(new Runnable() { public void run() { listener.connected(BaseDownloadTask.this, etag, false, 0, total); } });
                    file.getParentFile().mkdirs();
                    int soFar = 0;
                    byte[] buf = new byte[8192];
                    // Bytes go straight into path, so a broken download leaves a partial file that
                    // a later start without force reports as completed; the library writes to a
                    // temporary file and renames it when done.
                    try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                            soFar += n;
                            final int done = soFar;
                            post(new Runnable() { public void run() { listener.progress(BaseDownloadTask.this, done, total < 0 ? done : total); } });
                        }
                    }
                    post(new Runnable() { public void run() { listener.completed(BaseDownloadTask.this); } });
                } catch (final Exception e) {
                    post(new Runnable() { public void run() { listener.error(BaseDownloadTask.this, e); } });
                }
            }
        }).start();
    }

    private void post(Runnable r) {
        main.post(r);
    }
}
