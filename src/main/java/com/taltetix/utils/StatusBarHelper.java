/*
 * Helpers for a shared title-bar layout, found through fixed view IDs. applyStatusBarPadding makes
 * the status and navigation bars translucent and, when asked, pushes the status2 bar down by the
 * system status-bar height so it is not drawn under the status bar. applyStatusBarPaddingToView
 * applies the same offset inside a given view and leaves the window flags alone. The other methods
 * set the title text, add a view to the right slot, switch the root background and toggle the exit
 * icon.
 */
package com.taltetix.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltetix.R;

public class StatusBarHelper {
    public static void applyStatusBarPadding(Activity activity, boolean statusbar) {
        // KITKAT is API 19; below that level this method changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//4.4及以上版本
            // 设置透明状态栏和导航栏
            activity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            if (statusbar) {
                LinearLayout status2 = activity.findViewById(R.id.status2);
                status2.setPadding(10, 0, 10, 0);// 状态栏透明时标题栏会被状态栏覆盖，所以这里留出与状态栏等高的上边距
                // Copies the current width and height into new LinearLayout params. It then sets a
                // top margin equal to the status-bar height in pixels and leaves the other margins
                // at zero.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        status2.getLayoutParams());
                layoutParams.setMargins(0, getStatusBarHeight(activity), 0, 0);
                status2.setLayoutParams(layoutParams);
            }
        }
    }

    private static int getStatusBarHeight(Activity activity) {
        // 获得状态栏高度
        int result = 0;
        // Reads the system dimension resource status_bar_height. If it cannot be found, the ID is
        // 0 and the method returns 0, which leaves no top offset.
        int resourceId = activity.getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static void addRightView(Activity activity, View rightView) {
        LinearLayout rightLayout = activity.findViewById(R.id.right_layout);
        rightLayout.addView(rightView);
    }

    public static void setActivityTitle(Activity activity, String title) {
        TextView titleView = activity.findViewById(R.id.title);
        titleView.setText(title);
    }

    public static void setStatusBarBackground(Activity activity, boolean showBg) {
        LinearLayout statusRoot = activity.findViewById(R.id.status_root);
        // true gives a transparent background; false applies the bg_status drawable.
        if (showBg)
            statusRoot.setBackgroundColor(Color.TRANSPARENT);
        else
            statusRoot.setBackgroundResource(R.drawable.bg_status);
    }
    // 在普通View中应用状态栏处理
    public static void applyStatusBarPaddingToView(Activity activity, View view, boolean enableStatusBar) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && enableStatusBar) {
            LinearLayout status2 = view.findViewById(R.id.status2);
            // 状态栏透明时标题栏会被状态栏覆盖，所以这里留出与状态栏等高的上边距
            status2.setPadding(10, 0, 10, 0);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    status2.getLayoutParams());
            layoutParams.setMargins(0, getStatusBarHeight(activity), 0, 0);
            status2.setLayoutParams(layoutParams);
        }
    }

    public static void setExitButtonVisible(View view, int visibility) {
        ImageView back = view.findViewById(R.id.exit);
        TextView title = view.findViewById(R.id.title);
        // When the exit icon is GONE the title gets 10 px of left padding; when it is VISIBLE or
        // INVISIBLE it gets none.
        if (visibility == View.GONE) {
            title.setPadding(10, 0, 0, 0);
        } else {
            title.setPadding(0, 0, 0, 0);
        }
        back.setVisibility(visibility);
    }
    public static void setViewTitle(View view, String title) {
        TextView titleView = view.findViewById(R.id.title);
        titleView.setText(title);
    }
}
