/*
 * Shows a loading dialog and, when its handler receives a message with what equal to 1, closes the
 * dialog and starts an activity in the "loginplugin" plugin through RePlugin. On success it plays
 * the push-left transition and calls onLaunched; on failure it shows a toast and calls
 * onLaunchFailed. The context must be an Activity, because the success path casts it.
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

public class LoginLauncher {
    private LoadingDialog progressDialog;
    private String routePath;
    private Context context;
    private Intent pluginIntent;
    private LaunchListener listener;

    public LoginLauncher(Context context) {
        progressDialog = new LoadingDialog(context);
        this.context = context;

    }
    private interface LaunchListener{
        public abstract void onLaunched();
        public abstract void onLaunchFailed();
    }

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The dialog is dismissed for every message, including ones whose what is not 1.
            progressDialog.dismiss();
            if(msg.what == 1){
                // A prepared pluginIntent takes priority; routePath is used only when no intent
                // was stored.
                Intent intent = pluginIntent!=null ? pluginIntent : RePlugin.createIntent("loginplugin", routePath);
                boolean started = RePlugin.startActivity(context,intent);
                if (!started) {
                    application.MToast( context,"载入页面失败，频繁出现此提示请联系客服反馈");
                    if(listener != null)listener.onLaunchFailed();
                }else{
                    ((Activity)context).overridePendingTransition(
                            R.anim.push_left_in,
                            R.anim.push_left_out);
                    if(listener != null)listener.onLaunched();
                }
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });
}
