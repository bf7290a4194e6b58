/*
 * Builds and shows a styled confirm dialog from values that chained setters store, each setter
 * returning this. Nothing is created until show(). It builds an AlertDialog, swaps in a custom
 * layout, fills the title, content and buttons from the stored fields, and wires both buttons to
 * the single ButtonClickListener. Setters called after show() do not change a dialog already on
 * screen. Neither button closes the dialog on its own; the listener receives the dialog and
 * decides.
 */
package com.taltetix.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taltetix.R;

public class ConfirmDialog
{
    private Context context;

    private TextView titleView;
    private TextView contentView;

    // 弹窗
    private AlertDialog dialog;

    // 标题
    private String title;
    // 内容
    private String content;
    // 是否使用富文本内容
    private boolean useSpannedContent = false;
    /**
     * When cancelText stays null the cancel button is hidden, and when confirmText stays null the
     * confirm button shows a fixed default label.
     */
    private String cancelText;
    private String confirmText;


    /**
     * No setter assigns these, so both stay false and show() makes the dialog ignore outside
     * touches and the back key.
     */
    private boolean canceledOnTouchOutside;
    private boolean cancelable;
    // 按钮监听器
    private ButtonClickListener buttonClickListener;
    // 富文本内容
    private Spanned spannedContent;
    // 标题
    private Spanned spannedTitle;
    // 内容对齐方式，1为左对齐，2为居中
    private int gravity = 2;
    private Button cancelButton;
    private Button confirmButton;


    public ConfirmDialog(Context context)
    {
        this.context = context;
    }

    public ConfirmDialog setTitle(String title)
    {
        this.title = title;
        return this;
    }

    /**
     * setContent and setSpannedContent share the useSpannedContent flag, so whichever is called
     * last decides what show() displays.
     */
    public ConfirmDialog setSpannedContent(Spanned spanned)
    {
        this.spannedContent = spanned;
        useSpannedContent = true;

        return this;
    }

    public ConfirmDialog setContent(String content)
    {
        this.content = content;
        useSpannedContent = false;

        return this;
    }

    /**
     * 1 left-aligns and 2 centers the content; any other value leaves the layout's own gravity in
     * place.
     */
    public ConfirmDialog setGravity(int gravity)
    {
        this.gravity = gravity;
        return this;
    }

    public ConfirmDialog setCancelText(String cancel)
    {
        this.cancelText = cancel;
        return this;
    }

    public ConfirmDialog setConfirmText(String confirm)
    {
        this.confirmText = confirm;
        return this;
    }

    public ConfirmDialog setOnButtonClickListener(ButtonClickListener listener)
    {
        this.buttonClickListener = listener;
        return this;
    }


    public void show()
    {
        if (context == null) return;

        // context is cast to Activity, so it must be one; while that Activity is finishing nothing
        // is shown.
        if (((Activity) context).isFinishing()) return;

        dialog = new AlertDialog.Builder(context, R.style.dialog).create();
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.setCancelable(cancelable);
        dialog.getWindow().setDimAmount(0.3f);
        dialog.show();
        // AlertDialog installs its own layout when first shown, so the custom layout is set on the
        // window after show() to replace it; the findViewById calls below depend on this order.
        dialog.getWindow().setContentView(R.layout.layout_alert_dialog);

        titleView = dialog.getWindow().findViewById(R.id.title);
        contentView = dialog.getWindow().findViewById(R.id.content);
        cancelButton = dialog.getWindow().findViewById(R.id.cancel);
        confirmButton = dialog.getWindow().findViewById(R.id.confirm);

        // 标题
        if (title == null)
        {
            // A plain title takes priority over spannedTitle; with neither set, the title view is
            // hidden.
            if (spannedTitle == null)
            {
                titleView.setVisibility(View.GONE);
            }
            else
            {
                titleView.setText(spannedTitle);
            }
        }
        else
        {
            titleView.setText(title);
        }

        // 内容
        if (!useSpannedContent) contentView.setText(content);
        else contentView.setText(spannedContent);

        // 内容对齐方式
        if (gravity == 1)
        {
            contentView.setGravity(Gravity.LEFT);
        }
        else if (gravity == 2)
        {
            contentView.setGravity(Gravity.CENTER);
        }

        // 取消按钮
        if (cancelText == null)
        {
            // 设置为消失
            cancelButton.setVisibility(View.GONE);
            // 背景
            confirmButton.setBackgroundResource(R.drawable.bg_dialog_button_left_right_corn);
        }
        else
        {
            // Visibility is set explicitly here; with no cancel text the other branch hides this
            // button and gives the confirm button a different background, since it is then alone
            // in the row.
            cancelButton.setText(cancelText);
            cancelButton.setVisibility(View.VISIBLE);
        }

        // 确定按钮
        confirmButton.setText(confirmText == null ? "确认" : confirmText);
        //让TextView支持超文本
        contentView.setMovementMethod(LinkMovementMethod.getInstance());

        // 取消按钮
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Neither click handler dismisses anything, so the listener must call dismiss on
                // the dialog it receives or the dialog stays open.
                if (buttonClickListener != null)
                {
                    buttonClickListener.onButtonClick(0, dialog);
                }
            }
        });

        // 确定按钮
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (buttonClickListener != null)
                {
                    buttonClickListener.onButtonClick(1, dialog);
                }
            }
        });

    }

    // 按钮监听器
    public interface ButtonClickListener
    {
        /**
         * 点击
         *
         * @param type   按钮的类型，取消为0，确定为1
         * @param dialog 弹窗
         */
        void onButtonClick(int type, AlertDialog dialog);
    }
}
