/*
 * Collects a numeric user ID in a bottom sheet and hands it to a listener. show() inflates the
 * input layout into an inner styled dialog, limits the field to digits and registers this object
 * as the button's click handler. After a short delay on a background thread it toggles the soft
 * keyboard on the UI thread. onClick accepts the text only when it has at least four characters
 * and a listener is set, and then closes the inner dialog.
 */
package com.taltetix.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.lzy.okgo.utils.HttpUtils;
import com.taltetix.R;

public class UserIdInputDialog extends Dialog implements View.OnClickListener {

    private Button confirmButton;
    private EditText userIdInput;
    private Dialog dialog;
    private Context context;
    private View contentView;
    private UserIdListener listener;

    public UserIdInputDialog(Context context) {
        super(context);
        this.context = context;
        dialog = new Dialog(context, R.style.buttonDialog);
    }
    
    public UserIdInputDialog setUserIdListener(UserIdListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void show() {
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_proxy_under_edit, null);
        dialog.setContentView(contentView);
        dialog.getWindow().setDimAmount(0.3f);
        
        userIdInput = contentView.findViewById(R.id.editText);
        confirmButton = contentView.findViewById(R.id.button);
        // Limits typed characters to 0 through 9; the number input type asks for a numeric
        // keyboard.
        userIdInput.setKeyListener(DigitsKeyListener.getInstance("1234567890"));
        userIdInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        dialog.show();
        
        confirmButton.setOnClickListener(this);
        
        // 延迟弹出软键盘
        new Thread(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(100L);
                HttpUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                });
            }
        }).start();
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button) {
            // Only the length is checked: "123" is rejected with a toast while "1234" passes. With
            // no listener, a valid entry does nothing and the dialog stays open.
            if (userIdInput.getText().toString().length() < 4) {
                application.MToast(context, "用户ID输入错误");
            } else {
                if (listener != null) {
                    listener.onUserIdEntered(userIdInput.getText().toString());
                    dismiss();
                }
            }
        }
    }

    public interface UserIdListener {
        void onUserIdEntered(String userId);
    }
}
