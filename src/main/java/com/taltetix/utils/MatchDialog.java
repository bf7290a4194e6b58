/*
 * Wraps a non-cancelable styled Dialog that shows a match text, a tip and a cancel button. The
 * setters chain, so a caller can set the texts and the listener before show(). The button only
 * forwards to the listener, which leaves the caller to decide when to call dismiss().
 */
package com.taltetix.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taltetix.R;

/**
 * 匹配任务中的弹窗: what is being matched, a changing tip and a cancel button. Only the cancel button closes
 * it, through the listener.
 */
public class MatchDialog {
    private Dialog dialog;
    private TextView matchView, tipView;
    private Button cancelButton;
    private CancelListener cancelListener;

    /**
     * The dialog and its views are built once here, so show() and dismiss() can be called again on
     * the same instance, and the setters work before or after show().
     */
    public MatchDialog(Context context) {
        dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(R.layout.layout_match_dialog);
        // Back and outside taps do nothing, and with no listener set the cancel button does
        // nothing either, so the dialog stays up until dismiss() is called.
        dialog.setCancelable(false);
        matchView = dialog.findViewById(R.id.match_text);
        tipView = dialog.findViewById(R.id.tip_text);
        cancelButton = dialog.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after construction still takes
                // effect. It receives this wrapper, not the inner Dialog.
                if (cancelListener != null) cancelListener.onCancel(MatchDialog.this);
            }
        });
    }

    public MatchDialog setMatchText(String text) {
        matchView.setText(text);
        return this;
    }

    public MatchDialog setCancelText(String text) {
        cancelButton.setText(text);
        return this;
    }

    public MatchDialog setCancelListener(CancelListener listener) {
        this.cancelListener = listener;
        return this;
    }

    /**
     * Unlike the other setters this one does not chain, and a tip set before show() is wiped by
     * show().
     */
    public void setTipText(String text) {
        tipView.setText(text);
    }

    public void show() {
        tipView.setText("");
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public interface CancelListener {
        void onCancel(MatchDialog dialog);
    }
}
