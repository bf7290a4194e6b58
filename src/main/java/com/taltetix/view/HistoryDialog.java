/*
 * Shows a bottom-anchored list of saved account names and reports a tapped one to
 * OnAccountSelectedListener. The class extends Dialog but does its work on a separate Dialog built
 * in the constructor. show and dismiss are overridden to act on that inner dialog, so callers must
 * go through these overrides. Each show() inflates a fresh layout and adapter. The clear link
 * opens a ConfirmDialog; on confirm it empties the stored account list, persists it and closes
 * this dialog.
 */
package com.taltetix.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.common.util.AppUtils;
import com.taltetix.R;
import com.taltetix.adapter.HistoryAccountAdapter;
import com.taltetix.utils.application;

/**
 * 描述:历史账号弹窗 </p>
 */
public class HistoryDialog extends Dialog
{
    private Dialog dialog;
    private View contentView;
    private Context context;
    private ListView listView;
    private TextView clearButton;
    private HistoryAccountAdapter historyAdapter;

    private OnAccountSelectedListener listener;

    public HistoryDialog setOnAccountSelectedListener(OnAccountSelectedListener listener)
    {
        this.listener = listener;
        return this;
    }

    public HistoryDialog(Context context)
    {
        super(context);
        this.context = context;

        // The styled dialog created here is the one that appears; the superclass dialog from
        // super(context) is not the one shown by show().
        dialog = new Dialog(context, R.style.buttonDialog);
    }

    @Override
    public void show()
    {
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_lishi_dialog, null);
        dialog.setContentView(contentView);
        dialog.getWindow().setDimAmount(0.3f);

        listView = contentView.findViewById(R.id.listview);
        clearButton = contentView.findViewById(R.id.detele);

        // Gravity, width and height are applied to the window before show(), so the dialog opens
        // as a full-width sheet at the bottom, only as tall as its content.
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);

        // 尺寸
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        dialog.show();

        // The enter animation runs on the content view after show(), once the view is attached.
        contentView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.dialog_bottom_animation_in));

        // The adapter maps a row position to its account name through getAccount, which the item
        // click below uses.
        historyAdapter = new HistoryAccountAdapter(context);
        listView.setAdapter(historyAdapter);

        clearButton.setText(AppUtils.fromHtml(context, "<u><font color=#F44336>清空</font></u>"));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The listener gets this HistoryDialog, not the inner dialog, so it can close the
                // sheet through the overridden dismiss.
                if (listener != null)
                    listener.onAccountSelected(historyAdapter.getAccount(position), HistoryDialog.this);
            }
        });


        clearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // ConfirmDialog casts its context to Activity, so this dialog must be created with
                // one.
                new ConfirmDialog(context).
                        setTitle("清空历史账号").
                        setContent("清除历史账号后，重新登录需要再次验证，你确定要继续吗？").
                        setConfirmText("确定").setCancelText("取消").
                        setOnButtonClickListener(new ConfirmDialog.ButtonClickListener()
                        {
                            @Override
                            public void onButtonClick(int type, AlertDialog dialog)
                            {
                                // This dialog parameter shadows the inner-dialog field, so here
                                // only the confirmation closes, for either button.
                                dialog.dismiss();

                                if (type == 1)
                                {
                                    // Only confirm (type 1) clears application.lishi_kwaiuser and
                                    // calls SavePrivateData to store the emptied list; the
                                    // following dismiss() resolves to this class's override and
                                    // closes the sheet.
                                    application.lishi_kwaiuser.clear();
                                    application.SavePrivateData(context);

                                    dismiss();
                                }
                            }
                        }).show();
            }
        });
    }

    @Override
    public void dismiss()
    {
        dialog.dismiss();
    }

    /**
     * 描述:用户选中回调 </p>
     */
    public interface OnAccountSelectedListener
    {
        /**
         * 选中
         *
         * @param account 用户名
         * @param dialog  弹窗
         */
        public void onAccountSelected(String account, HistoryDialog dialog);
    }
}
