package com.taltetix.utils.shape;

import android.view.View;

/**
 * Callback for a click on one view; receives the clicked view.
 */
public interface ViewClickListener
{
    /**
     * 回调视图
     *
     * @param v 视图
     */
    void onViewClick(View v);
}
