/*
 * Builds a full-width dialog pinned to the screen bottom with two tappable items and reports a tap
 * as index 0 or 1 together with this wrapper. The listener is read at tap time, so it may be set
 * after construction. A tap does not close the dialog, which leaves dismiss to the listener.
 */
package com.taltetix.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.taltetix.R;

/**
 * 分享解锁: a bottom sheet of two choices, 0 = WeChat moments, 1 = Qzone, handed to the listener.
 */
public class ItemChoiceDialog {
    private Dialog dialog;
    private ItemChoiceListener listener;

    public ItemChoiceDialog(Context context) {
        dialog = new Dialog(context, R.style.buttonDialog);
        dialog.setContentView(R.layout.layout_item_choice_dialog);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        int[] items = {R.id.item0, R.id.item1};
        for (int i = 0; i < items.length; i++) {
            // Copied on each pass so each click handler keeps its own index; the order of items
            // sets which index a view reports.
            final int which = i;
            dialog.findViewById(items[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onChoice(which, ItemChoiceDialog.this);
                }
            });
        }
    }

    public ItemChoiceDialog setItemChoiceListener(ItemChoiceListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public interface ItemChoiceListener {
        void onChoice(int which, ItemChoiceDialog dialog);
    }
}
