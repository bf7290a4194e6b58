/*
 * Shows HTML text in a styled dialog that neither a back press nor an outside tap can close. The
 * class extends Dialog but shows a separate inner dialog built in the constructor, and dismiss
 * acts on that inner dialog. Closing is left to the exit listener, which receives the inner
 * dialog.
 */
package com.taltetix.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.html.text.HtmlTextLoader;
import com.taltetix.R;

/**
 * 描述:我服务的弹窗文本 </p>
 */
public class ServiceTextDialog extends Dialog
{
    private Context context;
    private Dialog dialog;
    private View contentView;
    private ImageView exitView;
    private TextView messageView;

    private ButtonListener exitListener;

    public ServiceTextDialog setOnExitListener(ButtonListener listener)
    {
        this.exitListener = listener;
        return this;
    }

    public ServiceTextDialog(Context context)
    {
        super(context);
        this.context = context;
        dialog = new Dialog(context, R.style.dialog);
    }

    public void show(String message)
    {
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_service_text, null);
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.getWindow().setDimAmount(0.7f);

        exitView = contentView.findViewById(R.id.exit);
        // HtmlTextLoader renders the message markup into messageView before the dialog appears.
        messageView = contentView.findViewById(R.id.text_view);

        // 加载信息
        HtmlTextLoader.fromHtml(message).into(messageView);

        exitView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no listener set, tapping exit does nothing and the dialog stays open.
                if (exitListener != null) exitListener.onExit(dialog);
            }
        });

        dialog.show();
    }

    @Override
    public void dismiss()
    {
        dialog.dismiss();
    }

    /**
     * 描述:点击回调 </p>
     */
    public interface ButtonListener
    {
        /**
         * 点击
         *
         * @param dialog 弹窗
         */
        public void onExit(Dialog dialog);
    }
}
