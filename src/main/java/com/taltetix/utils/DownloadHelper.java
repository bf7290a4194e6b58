/*
 * Queues a URL with the system DownloadManager and saves the file into the app's own external
 * Downloads directory.
 */
package com.taltetix.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

public class DownloadHelper {
    public static void downloadFile(Context context, String url) {
        // 将String转换为Uri
        Uri uri = Uri.parse(url);
        
        // 创建DownloadManager.Request with the Uri
        DownloadManager.Request request = new DownloadManager.Request(uri);
        
        // 设置通知栏和下载列表中可见
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);

        // 设置下载文件保存的路径
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, null, null));

        // 获取DownloadManager并开始下载任务
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);
    }
}
