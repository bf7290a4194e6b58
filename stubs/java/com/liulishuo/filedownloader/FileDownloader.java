// Stand-in for the download library's entry point (FileDownloader): getImpl() the instance, create(url) a new task.
package com.liulishuo.filedownloader;

public class FileDownloader {
    private static final FileDownloader instance = new FileDownloader();

    /**
     * Needs no setup call first, unlike the library.
     */
    public static FileDownloader getImpl() {
        return instance;
    }

    public BaseDownloadTask create(String url) {
        return new BaseDownloadTask(url);
    }
}
