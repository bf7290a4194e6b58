// Stand-in for the download library's entry point (FileDownloader): a() the instance, a(url) a new task.
package com.liulishuo.filedownloader;

public class FileDownloader {
    private static final FileDownloader instance = new FileDownloader();

    public static FileDownloader a() {
        return instance;
    }

    public BaseDownloadTask a(String url) {
        return new BaseDownloadTask(url);
    }
}
