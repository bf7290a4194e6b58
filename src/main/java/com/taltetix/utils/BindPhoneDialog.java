/*
 * Prompts the user to bind a phone. show() inflates a small layout into an inner styled dialog
 * that back press or an outside touch can cancel, and its button opens the acPhone activity and
 * closes the prompt.
 */
package com.taltetix.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.taltetix.R;
import com.taltetix.activity.acPhone;

public class BindPhoneDialog extends Dialog{
    private Context context;
    private Dialog dialog;
    private View contentView;
    public BindPhoneDialog(Context context) {
        super(context);
        this.context = context;
        dialog = new Dialog(context, R.style.dialog);
    }
    @Override
    public void show(){
        // The layout is inflated anew on each show(), so the click listener below is attached to
        // fresh views every time.
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_user_bdphone, null);
        dialog.setContentView(contentView);
        dialog.getWindow().setDimAmount(0.5f);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        Button button = contentView.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, acPhone.class);
                context.startActivity(intent);
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
