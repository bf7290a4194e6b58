/*
 * Shows the community activity list that the app already holds in application.doingData and
 * handles a tap on an entry according to its type. A tap can open a browser or the in-app acWeb
 * page, with the session token appended to the URL when the entry asks for it, start another app
 * or an activity in this package, or launch a RePlugin plugin. A plugin that is missing or older
 * than the entry's version is first downloaded into the cache folder, installed on a worker thread
 * and then launched from uiHandler. The fields pluginName and actName carry the launch target from
 * openDoingContent to that handler across the download.
 */
package com.taltetix.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.model.PluginInfo;
import com.taltetix.R;
import com.taltetix.activity.acWeb;
import com.taltetix.adapter.DoingAdapter;
import com.taltetix.entity.Entity;
import com.taltetix.utils.RePluginLauncher;
import com.taltetix.utils.StatusBarHelper;
import com.taltetix.utils.application;
import com.taltetix.utils.funna;
import com.taltetix.view.LoadingDialog;

/**
 * Inflates its layout in onCreateView, then wires the views, adapter and plugin launcher in
 * onActivityCreated, which must run after the view exists because it calls getView().
 */
public class DoingFragment extends Fragment implements View.OnClickListener{
    /**
     * Kept so StatusBarHelper can reach the title bar views inside the inflated layout.
     */
    private View rootView;

    private funna userHelper = new funna();
    private Gson gson = new Gson();

    private LoadingDialog loadingDialog;
    private LinearLayout rootLayout,errorLayout;
    private TextView errorRefresh,errorTextView;
    private ListView listView;

    private DoingAdapter doingAdapter;
    private RePluginLauncher pluginLauncher;

    /**
     * Written by openDoingContent and read by uiHandler once the install finishes, so a second
     * plugin tap during a download replaces the target that will be launched.
     */
    private String pluginName, actName;

    // Message 1 is sent once the downloaded plugin has been installed
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                loadingDialog.dismiss();
                pluginLauncher.setPluginName(pluginName);
                pluginLauncher.launch(actName);
            }
            // Returning false leaves the message to the Handler's own handleMessage, which does
            // nothing here.
            return false;
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_doing, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setStatusBarPadding();
        StatusBarHelper.setExitButtonVisible(rootView, View.GONE);
        StatusBarHelper.setViewTitle(rootView, "社区活动");

        // The views are looked up before the adapter and click listener are set up because the tap
        // handler and showError use them.
        listView = getView().findViewById(R.id.listview);
        rootLayout = getView().findViewById(R.id.root_layout);
        errorLayout = getView().findViewById(R.id.error_layout);
        errorRefresh = getView().findViewById(R.id.error_refresh);
        errorTextView = getView().findViewById(R.id.error_textview);

        errorRefresh.setOnClickListener(this);

        loadingDialog = new LoadingDialog(getActivity(),0);

        doingAdapter = new DoingAdapter(getActivity(),listView);
        pluginLauncher = new RePluginLauncher(getActivity());

        doingAdapter.setOnDoingClickListener(new DoingAdapter.OnDoingClickListener() {
            @Override
            public void onDoingClick(Entity.doingData data) {
                // Every tap is refused until the user is logged in, whatever the entry type.
                if (!application.login) {
                    application.MToast(getActivity(), "老铁，请先登录账号~");
                    return;
                }
                // An entry whose end_time is the string "0" ignores taps; a null end_time would
                // throw here.
                if (data.end_time.equals("0")) {
                    return;
                }
                // A type other than 1 to 5 falls through the switch and does nothing.
                switch (data.type)
                {
                    case 1:
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri uri = null;
                        if (data.content.url.contains("?"))
                        {
                            uri = Uri.parse(data.content.url + (data.content.token ? "&token=" + application.token:""));
                        }
                        else
                        {
                            uri = Uri.parse(data.content.url + (data.content.token ? "?token=" + application.token:""));
                        }

                        intent.setData(uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Names one browser component explicitly, so on a device without that
                        // package startActivity throws and the catch below opens the same URL in
                        // acWeb instead.
                        intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");

                        try {
                            DoingFragment.this.startActivity(intent);
                        }
                        catch (Exception ex) {
                            application.MToast(getActivity(), "无法打开系统浏览器，使用社区内置浏览器打开活动~");
                            Intent webIntent = new Intent();
                            webIntent.setClass(getActivity(), acWeb.class);
                            if (data.content.url.contains("?"))
                            {
                                webIntent.putExtra("url", data.content.url + (data.content.token ? "&token=" + application.token:""));
                            }
                            else
                            {
                                webIntent.putExtra("url", data.content.url + (data.content.token ? "?token=" + application.token:""));
                            }
                            webIntent.putExtra("title", data.content.title);
                            DoingFragment.this.startActivity(webIntent);
                        }
                        break;
                    case 2:
                        intent = new Intent();
                        intent.setClass(getActivity(), acWeb.class);
                        if (data.content.url.contains("?"))
                        {
                            intent.putExtra("url", data.content.url + (data.content.token ? "&token=" + application.token:""));
                        }
                        else
                        {
                            intent.putExtra("url", data.content.url + (data.content.token ? "?token=" + application.token:""));
                        }
                        intent.putExtra("title", data.content.title);
                        DoingFragment.this.startActivity(intent);
                        break;
                    // The URL is passed as-is with no token, so another installed app can handle
                    // it; if no app can, the exception becomes a toast naming app_name.
                    case 3:
                        try {
                            uri = Uri.parse(data.content.url);
                            intent = new Intent(Intent.ACTION_VIEW,uri);
                            DoingFragment.this.startActivity(intent);
                        }
                        catch (Exception ex)
                        {
                            application.MToast(getActivity(), "无法打开" + data.content.app_name + "，你是否安装了" + data.content.app_name + "？");
                        }
                        break;
                    case 4:
                        openDoingContent(data.content);
                        break;
                    case 5:
                        intent = new Intent();
                        // Builds the class name as the app package plus ".activity." plus
                        // act_name, so act_name must be a simple class name in that subpackage; a
                        // wrong name only shows the toast.
                        intent.setClassName(getActivity(), getActivity().getPackageName() + ".activity." + data.content.act_name);

                        try {
                            DoingFragment.this.startActivity(intent);
                        }
                        catch (Exception ex)
                        {
                            application.MToast(getActivity(), "[配置错误]无法打开" + data.content.act_name);
                        }
                        break;
                }
            }
        });

        // The adapter is attached before loadData fills it, so items added in showDoingList show
        // up in the list.
        listView.setAdapter(doingAdapter);
        loadData();
    }

    private void setStatusBarPadding() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            LinearLayout statusbar = getView().findViewById(R.id.status2);
            // Only on KitKat and later is the bar pushed down by the status bar height, so the
            // title is not drawn under the status bar.
            statusbar.setPadding(10, 0, 10, 0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    statusbar.getLayoutParams());
            lp.setMargins(0, getStatusBarHeight(), 0, 0);
            statusbar.setLayoutParams(lp);
        }
    }

    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getActivity().getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system has no such dimen, and the margin then stays 0.
        if (resourceId > 0) {
            result = getActivity().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void loadData()
    {
        showDoingList();
    }

    private void showDoingList()
    {
        // Null and empty data both show the same message with the refresh link hidden.
        if (application.doingData == null)
        {
            showError("当前暂无活动，持续关注吧",false);
            return ;
        }
        if (application.doingData.size() < 1)
        {
            showError("当前暂无活动，持续关注吧",false);
            return ;
        }

        // Items are appended to whatever the adapter already holds; nothing here clears it first.
        for (int i = 0;i < application.doingData.size();i++)
        {
            doingAdapter.addItem(application.doingData.get(i));
        }

        errorLayout.setVisibility(View.GONE);
        rootLayout.setVisibility(View.VISIBLE);
    }

    private void showError(String errMsg, boolean refresh) {
        errorTextView.setText(errMsg);
        errorLayout.setVisibility(View.VISIBLE);
        rootLayout.setVisibility(View.GONE);
        // The refresh link text is reset on every call, and its visibility follows the refresh
        // flag.
        errorRefresh.setText(AppUtils.fromHtml(getActivity(),
                "<u><font color=#039BE5>刷新试试</font></u>"));
        if (refresh)
            errorRefresh.setVisibility(View.VISIBLE);
        else
            errorRefresh.setVisibility(View.GONE);
    }

    // Launches the plugin, downloading it first when it is missing or outdated
    private void openDoingContent(Entity.doingContentJson json) {
        // The file name hashes the plugin name together with the entry version, so each version
        // downloads to its own path.
        String path = AppUtils.getBasePath(getActivity()) + "cache/" + AppUtils.hash(json.plugin_name + json.version);
        PluginInfo pluginInfo = RePlugin.getPluginInfo(json.plugin_name);
        pluginName = json.plugin_name;
        actName = json.act_name;
        if (pluginInfo != null) {
            // Only an older installed version triggers a download; an equal or newer one is
            // launched directly.
            if (pluginInfo.getVersion() < json.version)
            {
                downloadPlugin(json.url, path);
            }
            else
            {
                pluginLauncher.setPluginName(json.plugin_name);
                pluginLauncher.launch(json.act_name);
            }
        }
        else {
            downloadPlugin(json.url, path);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.error_refresh) {
            errorLayout.setVisibility(View.GONE);
            // The error layout is hidden first so that a list that now has data is not left behind
            // the error view.
            loadData();
        }
    }

    private void downloadPlugin(String url, final String path) {
        // Not cancellable, so the user waits on the dialog until either completed or error runs.
        loadingDialog.show("请稍等，0%", false);
        FileDownloader.getImpl().create(url)
                .setPath(path)
                .setForceReDownload(true)
                .setListener(new FileDownloadListener() {

                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        loadingDialog.setMessage("请稍等，0%");
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        // The byte counts are turned into doubles so the division does not round
                        // down to 0; for example, 512 of 2048 bytes shows 25%. When the server
                        // gives no length, totalBytes is not positive and no percentage is shown.
                        loadingDialog.setMessage(totalBytes > 0 ? "请稍等，" + (int) (((double) soFarBytes / (double) totalBytes) * 100) + "%" : "请稍等...");
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                        loadingDialog.setMessage("请稍等，0%");
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        // The dialog stays up here; uiHandler dismisses it after the install.
                        loadingDialog.setMessage("请稍等...");
                        // Install off the UI thread, then remove the downloaded file
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                RePlugin.install(path);
                                // The launch is posted before the file is deleted, and the message
                                // is sent whether or not the install worked; the launch then
                                // relies on what RePlugin actually installed.
                                uiHandler.sendEmptyMessage(1);
                                AppUtils.deleteFile(path);
                            }
                        }).start();
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {

                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        // The dialog is closed before the alert so the alert is not stuck behind
                        // it.
                        loadingDialog.dismiss();
                        application.alert(DoingFragment.this.getActivity(), "由于网络原因，无法打开活动页，请检查网络连接是否正常", false);
                    }
                })
                .start();
    }
}
