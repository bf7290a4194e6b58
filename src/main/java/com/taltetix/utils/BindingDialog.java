/*
 * Bottom-anchored dialog that collects a numeric user ID and hands it to an OnBindingListener.
 * show() inflates the layout into an inner Dialog styled with R.style.buttonDialog, and dismiss()
 * closes that inner Dialog, so the window actually used is the inner one, not this object's own.
 * Once the dialog is showing, a short delay on a worker thread is followed by raising the soft
 * keyboard on the UI thread. Tapping the button checks the length and, when a listener is set,
 * passes the text on and closes.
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

public class BindingDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private View contentView;
    /**
     * The window actually displayed. It is built once in the constructor, so repeated show() calls
     * reuse it and only replace its content view.
     */
    private Dialog dialog;
    private Button submitButton;
    private EditText idEdit;
    private OnBindingListener listener;

    public BindingDialog(Context context) {
        super(context);
        this.context = context;
        this.dialog = new Dialog(context, R.style.buttonDialog);
    }

    public BindingDialog setListener(OnBindingListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void show() {
        // The layout is inflated anew on every show(), so idEdit and submitButton always point at
        // the latest views and earlier typed text is not kept.
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_binding_spread_dialog, null);
        dialog.setContentView(contentView);
        dialog.getWindow().setDimAmount(0.3f);

        idEdit = contentView.findViewById(R.id.editText);
        submitButton = contentView.findViewById(R.id.button);
        // The digits-only key listener plus the numeric input type keep the field to 0-9, so the
        // ID passed on never holds signs or separators.
        idEdit.setKeyListener(DigitsKeyListener.getInstance("1234567890"));
        idEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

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
                // Waits 100 ms off the UI thread so the dialog window can take focus first, then
                // runs the toggle on the UI thread through HttpUtils.runOnUiThread.
                // toggleSoftInput flips the keyboard state, so a keyboard that is already open
                // closes instead.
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
                // Fewer than 4 characters is rejected with a toast, so "123" fails while "1234"
                // passes; no upper limit is checked.
                if (idEdit.getText().toString().length() < 4) {
                    application.MToast(context, "用户ID输入错误");
                } else {
                    // With no listener the dialog stays open and the text is dropped. With one,
                    // the listener gets the ID before the dialog closes.
                    if(listener!=null){
                        listener.onSubmit(idEdit.getText().toString());
                        dismiss();
                    }
                }
                break;
        }
    }

    public interface OnBindingListener {
        void onSubmit(String id);
    }
}
