// Stand-in for the download library's listener (FileDownloadListener), called on the main looper.
package com.liulishuo.filedownloader;

/**
 * The library's listener also has started, blockComplete and retry hooks; this one has none of
 * them.
 */
public abstract class FileDownloadListener {
    protected abstract void pending(BaseDownloadTask task, int soFarBytes, int totalBytes);

    protected abstract void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes);

    protected abstract void progress(BaseDownloadTask task, int soFarBytes, int totalBytes);

    protected abstract void paused(BaseDownloadTask task, int soFarBytes, int totalBytes);

    protected abstract void completed(BaseDownloadTask task);

    protected abstract void warn(BaseDownloadTask task);

    protected abstract void error(BaseDownloadTask task, Throwable e);
}
