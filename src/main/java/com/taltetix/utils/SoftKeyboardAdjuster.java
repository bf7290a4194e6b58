/*
 * Watches every global layout of the activity's content view and resizes that view to the visible
 * window height while the keyboard appears open. attach() creates an instance that stays alive
 * through the listener it registers. Each layout pass compares the visible display-frame height
 * with the last one seen. On a change, it sets the content's layout height and requests a new
 * layout.
 */
package com.taltetix.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

//解决输入法导致布局挤压问题
public class SoftKeyboardAdjuster {

    /**
     * Starts at 0, so the first layout pass always counts as a change.
     */
    private int visibleHeight;
    private View contentView;
    private FrameLayout.LayoutParams contentParams;

    public static void attach(Activity activity) {
        new SoftKeyboardAdjuster(activity);
    }

    private SoftKeyboardAdjuster(Activity activity) {
        contentView = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustLayout();
            }
        });
        // Assigned after the listener is registered. The callback only runs in a later layout pass
        // on the UI thread, so this field is set by then.
        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private void adjustLayout() {
        int newVisibleHeight = getVisibleHeight();
        if (newVisibleHeight != visibleHeight) {
            int rootHeight = contentView.getRootView().getHeight();
            int heightDelta = rootHeight - newVisibleHeight;
            // More than a quarter of the root hidden counts as keyboard open. With a root of 2000
            // and visible 1200, delta 800 > 500, so the height becomes 1200; with visible 1950,
            // delta 50, so the height goes back to 2000.
            if (heightDelta > (rootHeight / 4)) {
                // keyboard probably just became visible，shrink，make room for Keyboard
                contentParams.height = rootHeight - heightDelta ;
            } else {
                // keyboard probably just became hidden，'Full',free Keyboard room
                contentParams.height = rootHeight;
            }
            contentView.requestLayout();
            // Recording the new height stops the requestLayout above from triggering the same
            // change again.
            visibleHeight = newVisibleHeight;
        }
    }

    private int getVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }

}
