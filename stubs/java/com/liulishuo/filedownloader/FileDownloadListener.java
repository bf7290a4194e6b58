// Stand-in for the download library's listener (FileDownloadListener), called on the main looper.
package com.liulishuo.filedownloader;

public abstract class FileDownloadListener {
    /** pending */
    protected abstract void a(BaseDownloadTask task, int soFarBytes, int totalBytes);

    /** connected */
    protected abstract void a(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes);

    /** progress */
    protected abstract void b(BaseDownloadTask task, int soFarBytes, int totalBytes);

    /** paused */
    protected abstract void c(BaseDownloadTask task, int soFarBytes, int totalBytes);

    /** completed */
    protected abstract void c(BaseDownloadTask task);

    /** warn */
    protected abstract void d(BaseDownloadTask task);

    /** error */
    protected abstract void a(BaseDownloadTask task, Throwable e);
}
