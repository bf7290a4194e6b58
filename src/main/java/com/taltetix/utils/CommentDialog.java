/*
 * Bottom-anchored dialog that collects free comment text and hands it to an OnCommentListener. It
 * follows the same flow as the binding dialog: an inner Dialog styled with R.style.buttonDialog is
 * filled and shown by show() and closed by dismiss(), and the keyboard is raised after a short
 * delay. The button enforces a minimum length before the text goes to the listener.
 */
package com.taltetix.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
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

public class CommentDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private View contentView;
    private Dialog dialog;
    private Button submitButton;
    private EditText inputEdit;
    private OnCommentListener listener;

    public CommentDialog(Context context) {
        super(context);
        this.context = context;
        this.dialog = new Dialog(context, R.style.buttonDialog);
    }

    public CommentDialog setListener(OnCommentListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void show() {
        // The layout is inflated on every show(), so the field starts empty each time and the
        // member views refer to the newest layout.
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_customize_add_dialog, null);
        dialog.setContentView(contentView);
        dialog.getWindow().setDimAmount(0.3f);

        // No key listener or input type is set here, so any characters, including line breaks the
        // layout allows, reach the listener.
        inputEdit = contentView.findViewById(R.id.editText);
        submitButton = contentView.findViewById(R.id.button);

        Window win = dialog.getWindow();
        win.setGravity(Gravity.BOTTOM);    //dialog的显示位置
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setAttributes(lp);
        dialog.show();
        submitButton.setOnClickListener(this);
        //自动弹出输入框
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The 100 ms pause lets the dialog window take focus before the keyboard toggle,
                // which is posted back to the UI thread. A keyboard that is already open would be
                // closed by the toggle.
                SystemClock.sleep(100);
                HttpUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager)
                                context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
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
        switch (v.getId()) {
            case R.id.button:
                // Counts the UTF-16 chars of the untrimmed text, so "ab" is rejected, "abc"
                // passes, and three spaces also pass.
                if (inputEdit.getText().toString().length() < 3) {
                    application.MToast(context, "评论内容不得小于3个文字");
                } else {
                    // The text is delivered before dismiss(). With no listener set, nothing is
                    // delivered and the dialog stays up.
                    if(listener!=null) {
                        listener.onSubmit(inputEdit.getText().toString());
                        dismiss();
                    }
                }
                break;
        }
    }

    public interface OnCommentListener {
        void onSubmit(String content);
    }
}
