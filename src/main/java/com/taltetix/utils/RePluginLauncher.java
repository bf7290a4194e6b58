/*
 * Starts an activity inside a RePlugin plugin, loading the plugin first when its dex has not been
 * extracted. launch() either starts at once, or shows a LoadingDialog and preloads on a worker
 * thread. In the second case the worker messages a Handler, which dismisses the dialog and starts
 * the activity. Both routes handle the outcome the same way: a toast and onFailed on failure, a
 * slide-left transition and onLaunched on success. setPluginName must be called before launch,
 * since the name starts out empty.
 */
package com.taltetix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.qihoo360.replugin.RePlugin;
import com.taltetix.R;
import com.taltetix.view.LoadingDialog;

public class RePluginLauncher {

    private String pluginName = "";
    private Context context;
    /**
     * Saved by launch() so the Handler, which runs after preloading, knows which activity to open.
     */
    private String activityName;
    private LaunchListener listener;
    private LoadingDialog loadingDialog;
    private Intent intent;

    public RePluginLauncher(Context context) {
        this.loadingDialog = new LoadingDialog(context);
        this.context = context;
    }

    public void setPluginName(String pluginName)
    {
        this.pluginName = pluginName;
    }

    public void launch(String activityName) {
        this.activityName = activityName;
        if (RePlugin.isPluginDexExtracted(pluginName)) {
            Intent intent = RePlugin.createIntent(pluginName, activityName);
            boolean started = RePlugin.startActivity(context, intent);
            // startActivity returns false when the plugin activity could not be started. On
            // success the context is cast to Activity for the transition, so a non-Activity
            // context fails there.
            if (!started) {
                application.MToast(context, "载入活动页面失败，频繁出现此提示请联系客服反馈");
                if(listener!=null){
                    listener.onFailed();
                }
            }else{
                ((Activity)context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                if(listener!=null){
                    listener.onLaunched();
                }
            }
        } else {
            // 插件未释放时先在后台预加载，完成后再启动
            loadingDialog.show("请稍等...", false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Whatever preload achieves, the handler runs next and tries to start. A
                    // plugin that still cannot start ends in the failure toast.
                    RePlugin.preload(pluginName);
                    handler.sendEmptyMessage(1);
                }
            }).start();
        }
    }

    /**
     * No Looper is given, so the dialog dismissal and the activity start run on the thread that
     * built the launcher rather than on the preload thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The dialog is dismissed for any message, before the what check.
            loadingDialog.dismiss();
            if (msg.what == 1) {
                Intent intent;
                // Uses the stored intent field when it is set; otherwise it builds an intent from
                // pluginName and the saved activityName.
                if (RePluginLauncher.this.intent != null) {
                    intent = RePluginLauncher.this.intent;
                } else {
                    intent = RePlugin.createIntent(pluginName, activityName);
                }
                boolean started = RePlugin.startActivity(context, intent);
                if (!started) {
                    application.MToast(context, "载入活动页面失败，频繁出现此提示请联系客服反馈");
                    if (listener != null) {
                        listener.onFailed();
                    }
                } else {
                    ((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    if (listener != null) {
                        listener.onLaunched();
                    }
                }
            }
            return false;
        }
    });

    private interface LaunchListener {
        void onLaunched();

        void onFailed();
    }
}
