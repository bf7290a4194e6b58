/*
 * Shows the task-publishing screen: a list backed by NewTaskAdapter, topped by a banner image
 * taken from the first ad of type 2 in application.adData. Tapping the banner requires a login and
 * then acts on the ad's click_type: it opens a URL in the stock browser or in acWeb, opens a
 * third-party app, opens an activity inside this app, or starts a RePlugin plugin. When the plugin
 * is missing or older than the ad asks for, it is downloaded with FileDownloader and installed on
 * a worker thread. The Handler then launches it on the UI thread using the pluginName and actName
 * saved beforehand.
 */
package com.taltetix.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.common.util.AppUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.model.PluginInfo;
import com.umeng.analytics.MobclickAgent;
import com.taltetix.R;
import com.taltetix.adapter.NewTaskAdapter;
import com.taltetix.entity.Entity;
import com.taltetix.utils.RePluginLauncher;
import com.taltetix.utils.StatusBarHelper;
import com.taltetix.utils.application;
import com.taltetix.view.LoadingDialog;

/**
 * 发布任务页面
 */
public class acNewTask extends Activity {

    private LoadingDialog progressDialog;

    private ListView listView;
    private NewTaskAdapter adapter;
    private ImageView topImage;        // 顶部大图

    /**
     * Stays null when no ad of type 2 exists, and onAdClick then returns without doing anything.
     */
    private Entity.adData currentAd; // 顶部大图的广告数据

    private RePluginLauncher pluginLauncher; // 插件加载器


    /**
     * Set by openPlugin before a download starts and read by the handler once installation
     * finishes, because the download callbacks carry no plugin details.
     */
    private String pluginName;
    private String actName;

    /**
     * Created while the activity is built on the main thread, so it runs on that thread's looper;
     * message 1 from the install thread is therefore handled where the dialog and the launcher may
     * be touched. Returning false lets Handler's own handleMessage run after this callback.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {

            switch (message.what) {
                case 1:
                    progressDialog.dismiss();
                    pluginLauncher.setPluginName(pluginName);
                    pluginLauncher.launch(actName);
                    break;
            }
            return false;
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_new_task);
        // 设置固定竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarHelper.applyStatusBarPadding(this, true);
        StatusBarHelper.setActivityTitle(this, "发布任务");


        findViewById(R.id.exit_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        listView = findViewById(R.id.listview);
        adapter = new NewTaskAdapter(this);

        progressDialog = new LoadingDialog(this, 0.0f);
        pluginLauncher = new RePluginLauncher(this);

        // The header is inflated here but added to the list only when a banner ad is found.
        View header = getLayoutInflater().inflate(R.layout.layout_new_task_topview, null);
        topImage = header.findViewById(R.id.top_images);


        listView.setAdapter(adapter);

        // 加载顶部大图数据到头列表
        if (application.adData != null) {
            // Scans in list order and stops at the first ad_type 2, so later banner ads are
            // ignored.
            for (int i = 0; i < application.adData.size(); i++) {
                if (application.adData.get(i).ad_type == 2) {
                    // 只取第一条大图广告
                    currentAd = application.adData.get(i);
                    Glide.with(acNewTask.this)
                            .load(currentAd.images)
                            .error(R.drawable.ic_images_error)
                            .placeholder(R.drawable.ic_doing_load)
                            .into(new GlideDrawableImageViewTarget(topImage) {
                                @Override
                                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                    super.onResourceReady(resource, glideAnimation);

                                    // 设置为Center裁剪
                                    topImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                }
                            });
                    listView.addHeaderView(header);
                    break;
                }
            }
        } else {
            // 没有大图数据
            topImage.setVisibility(View.GONE);
        }


        // The listener is attached even when no banner was found; onAdClick then sees a null
        // currentAd and does nothing.
        topImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 判断是否登录
                if (!application.login) {
                    application.MToast(acNewTask.this, "请先验证账号");
                } else {
                    onAdClick();
                }
            }
        });


    }


    @Override
    protected void onPause() {
        super.onPause();
        // Umeng session tracking needs onPause and onResume paired on every activity to measure
        // time on the page.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }


    /**
     * 顶部大图的点击
     */
    private void onAdClick() {
        if (currentAd == null) {
            return;
        }

        // Any click_type other than 1 to 5 falls through the switch with no action.
        switch (currentAd.click_type) {
            case 1: //  系统浏览器
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");

                Uri pageUri = currentAd.content.token ?
                        (currentAd.content.url.contains("?") ? Uri.parse(currentAd.content.url + "&token=" + application.token) :
                                Uri.parse(currentAd.content.url + "?token=" + application.token)) :
                        Uri.parse(currentAd.content.url);
                intent.setData(pageUri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Targets the stock browser component by name; if that package or activity is
                // absent, startActivity throws and the catch opens acWeb with the same URL
                // instead.
                intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    application.MToast(this, "无法打开系统浏览器，使用社区内置浏览器打开~");
                    Intent webIntent = new Intent();
                    webIntent.setClass(this, com.taltetix.activity.acWeb.class);

                    Uri webUri = currentAd.content.token ?
                            (currentAd.content.url.contains("?") ? Uri.parse(currentAd.content.url + "&token=" + application.token) :
                                    Uri.parse(currentAd.content.url + "?token=" + application.token)) :
                            Uri.parse(currentAd.content.url);

                    // acWeb receives the URL as a string extra together with the ad's title.
                    webIntent.putExtra("url", String.valueOf(webUri));
                    webIntent.putExtra("title", currentAd.content.title);
                    startActivity(webIntent);
                }
                break;
            case 2: // 社区内置浏览器
                Intent webIntent = new Intent();
                webIntent.setClass(this, com.taltetix.activity.acWeb.class);

                Uri webUri = currentAd.content.token ?
                        (currentAd.content.url.contains("?") ? Uri.parse(currentAd.content.url + "&token=" + application.token) :
                                Uri.parse(currentAd.content.url + "?token=" + application.token)) :
                        Uri.parse(currentAd.content.url);

                webIntent.putExtra("url", String.valueOf(webUri));
                webIntent.putExtra("title", currentAd.content.title);
                startActivity(webIntent);
                break;
            case 3: //  打开第三方应用
                try {
                    // The app is reached only through a VIEW intent on the ad URL; when no
                    // installed app handles it, the exception turns into a toast naming app_name.
                    Uri uri = Uri.parse(currentAd.content.url);
                    Intent appIntent = new Intent("android.intent.action.VIEW", uri);
                    startActivity(appIntent);
                } catch (Exception e) {
                    application.MToast(this, "无法打开" + currentAd.content.app_name + "，你是否安装了" + currentAd.content.app_name + "？");
                }
                break;
            case 4:  // 启动插件
                openPlugin(currentAd.content);
                break;
            case 5:  // 打开内置Activity
                Intent activityIntent = new Intent();
                // The class name is built from the package plus ".activity." and act_name, so
                // act_name "acWeb" resolves to <package>.activity.acWeb; a name with no matching
                // activity is caught and reported as a configuration error.
                activityIntent.setClassName(this, getPackageName() + ".activity." + currentAd.content.act_name);
                try {
                    startActivity(activityIntent);
                } catch (Exception e) {
                    application.MToast(this, "[配置错误]无法打开" + currentAd.content.act_name);
                }
                break;
        }
    }

    /**
     * 启动插件
     */
    private void openPlugin(Entity.doingContentJson content) {

        // 检测插件是否存在
        // 如果不存在或版本较旧则下载插件
        // 加载插件中的Act
        String cachePath = AppUtils.getBasePath(acNewTask.this) + "cache/" + AppUtils.hash(content.plugin_name + content.version);

        // 检测是否存在，不存在就下载
        PluginInfo info = RePlugin.getPluginInfo(content.plugin_name);
        pluginName = content.plugin_name;
        actName = content.act_name;

        // A plugin is downloaded when it is not installed at all, or when it is older than the ad
        // requires: installed 3 against ad version 4 downloads, while installed 4 or 5 launches at
        // once.
        if (info == null) {
            // 第一次下载
            downloadPlugin(content.url, cachePath);
        } else if (info.getVersion() < content.version) {
            // 版本更新
            downloadPlugin(content.url, cachePath);
        } else {
            // 直接加载
            pluginLauncher.setPluginName(content.plugin_name);
            pluginLauncher.launch(content.act_name);
        }
    }


    /**
     * 下载插件
     */
    private void downloadPlugin(String url, final String path) {
        // The dialog is not cancelable and stays up until the install finishes, the download fails
        // or the activity stops.
        progressDialog.show("请稍等，0%", false);
        FileDownloader.getImpl()
                .create(url)
                .setPath(path)
                .setForceReDownload(true)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {
                        progressDialog.setMessage("请稍等，0%");
                    }

                    @Override
                    protected void connected(BaseDownloadTask baseDownloadTask, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                        progressDialog.setMessage("请稍等，0%");
                    }

                    @Override
                    protected void progress(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {
                        // 刷新进度条
                        progressDialog.setMessage(totalBytes > 0 ? "请稍等，" + (int) ((double) soFarBytes / totalBytes * 100) + "%" : "请稍等...");
                    }

                    @Override
                    protected void paused(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    protected void completed(BaseDownloadTask baseDownloadTask) {
                        // 安装并启动插件
                        progressDialog.setMessage("请稍等...");
                        // Installation runs off the main thread. The message is sent only after
                        // RePlugin.install returns, so the launch finds the installed plugin, and
                        // the downloaded file is deleted after that.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                RePlugin.install(path);
                                handler.sendEmptyMessage(1);
                                AppUtils.deleteFile(path);
                            }
                        }).start();
                    }

                    @Override
                    protected void warn(BaseDownloadTask baseDownloadTask) {

                    }

                    @Override
                    protected void error(BaseDownloadTask baseDownloadTask, Throwable throwable) {
                        // A failed download closes the dialog and shows an alert; no launch
                        // follows, because message 1 is never sent.
                        progressDialog.dismiss();
                        application.alert(acNewTask.this, "由于网络原因，无法打开页面，请检查网络连接是否正常", false);
                    }
                })
                .start();
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Closes the dialog when the page leaves the screen; the download itself goes on, and its
        // callbacks may later update or close the dialog again.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
