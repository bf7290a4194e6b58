/*
 * Bottom dialog for choosing how many times, from 1 to maxCount, to take part in item tid, showing
 * the cost count * unitCost and posting the choice to the server. The minus and plus buttons, and
 * a TextWatcher that clamps typed values, keep the count in step with the text field. Submitting
 * signs the request with a ticket hashed from the parameters, a timestamp, a random nonce and the
 * value funna.getUser returns. Redirects and a server retry code lead to a fresh submit. On
 * success the listener is told and the dialog closes.
 */
package com.taltetix.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.taltetix.R;
import com.taltetix.entity.Entity;

public class TreasureDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private View contentView;
    private Dialog dialog;
    private ImageView minusButton;
    private ImageView plusButton;
    private Button submitButton;
    private EditText countEdit;
    private TextView moneyText;
    private ProgressBar progressBar;

    private OnTreasureListener listener;

    /**
     * Creating funna here triggers loading of its native library the first time the class is used.
     */
    private funna nativeTokens = new funna();
    private Gson gson = new Gson();

    private int tid = 0;
    /**
     * Current count. The buttons and the TextWatcher keep it within 1..maxCount, and submit()
     * reads it.
     */
    private int count = 1;
    private int maxCount = 120;
    private int unitCost;

    public TreasureDialog(Context context, int maxCount, int unitCost, int tid) {
        super(context);
        this.context = context;
        this.maxCount = maxCount;
        this.unitCost = unitCost;
        this.tid = tid;
        this.dialog = new Dialog(context, R.style.buttonDialog);
    }

    public TreasureDialog setListener(OnTreasureListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void show() {
        // Fresh views on every show(); count, though, keeps its value from any earlier showing.
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_treasure_add_dialog, null);
        dialog.setContentView(contentView);
        dialog.getWindow().setDimAmount(0.3f);

        minusButton = contentView.findViewById(R.id.jian);
        plusButton = contentView.findViewById(R.id.jia);
        countEdit = contentView.findViewById(R.id.editText);
        submitButton = contentView.findViewById(R.id.button);
        moneyText = contentView.findViewById(R.id.money);
        progressBar = contentView.findViewById(R.id.progress);

        Window win = dialog.getWindow();
        win.setGravity(Gravity.BOTTOM);    //dialog的显示位置
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setAttributes(lp);
        dialog.show();
        // Listeners are attached after show(). The watcher also fires on the setText calls made by
        // the +/- buttons, so the watcher is what refreshes the cost line after them.
        countEdit.setKeyListener(DigitsKeyListener.getInstance("1234567890"));
        countEdit.addTextChangedListener(textWatcher);
        submitButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);

        // Initial cost line. For example, count 1 and unitCost 50 shows 50.
        moneyText.setText("参与" + count + "次需要" + costFor(count) + "能量");
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.jian:
                // Minus stops at 1 and plus stops at maxCount. setSelection moves the caret to the
                // end of the new text.
                if (count > 1) {
                    count--;
                    countEdit.setText(Integer.toString(count));
                    countEdit.setSelection(countEdit.getText().length());
                }
                break;
            case R.id.jia:
                if (count < maxCount) {
                    count++;
                    countEdit.setText(Integer.toString(count));
                    countEdit.setSelection(countEdit.getText().length());
                }
                break;
            case R.id.button:
                // Only emptiness is checked here, since the watcher has already clamped any digits
                // into range and count holds that value.
                if (countEdit.getText().toString().length() < 1) {
                    application.MToast(context, "请输入正确的参与次数");
                } else {
                    // An empty rand makes submit() fall back to the default endpoint.
                    submit("");
                }
                break;
        }
    }

    private void submit(String rand) {
        String token = application.token;
        String timestamp = Long.toString(AppUtils.getTimestamp());
        // A new timestamp and 32-char nonce are made on every call, so each retry is signed
        // afresh.
        String nonce = AppUtils.randomString(false, 32);

        String user = nativeTokens.getUser(context);
        // The ticket input is the fixed action tag followed by tid, count, token, timestamp, nonce
        // and user, with no separators; for example, tid 7 and count 3 contribute "73". The
        // request carries tid, count and token, with timestamp sent as code and nonce as sign, but
        // user is not sent.
        String dataToCipher = "parWrest" + tid + count + token + timestamp + nonce + user;
        String ticket = AppUtils.hash(dataToCipher);

        // The button stays hidden, so it cannot be tapped again, until handleResponse or onError
        // restores it.
        submitButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        String host = application.apiUrl;
        // A rand shorter than 5 chars, including the empty one from the button, selects myuser.php
        // under apiUrl.
        if (rand.length() < 5) {
            rand = "myuser.php";
        }
        host += rand;

        PostRequest request = OkGo.post(host);
        request.params("id", "parWrest");
        request.params("tid", tid);
        request.params("cs", count);
        request.params("token", token);
        request.params("code", timestamp);
        request.params("sign", nonce);
        request.params("ticket", ticket);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // A 302 status resubmits to the default endpoint with new signing values, and the
                // button stays hidden meanwhile.
                if (response.code() == 302) {
                    submit("");
                    return;
                }
                handleResponse(response.body());
            }

            @Override
            public void onError(Response<String> response) {
                submitButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                application.MToast(context, "参与失败，请检查网络连接(" + response.code() + ")");
            }
        });
    }

    /**
     * The button is restored first so every outcome below leaves it usable, unless a retry hides
     * it again.
     */
    public void handleResponse(String response) {
        submitButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        Entity.message treasureData;
        // Unparseable bodies and empty ones both end in the retry toast, since Gson returns null
        // for empty input.
        try {
            treasureData = gson.fromJson(response, Entity.message.class);
        } catch (Exception e) {
            application.MToast(context, "参与失败，请重试一次");
            return;
        }
        if (treasureData == null) {
            application.MToast(context, "参与失败，请重试一次");
            return;
        }

        // msg false means failure. Code 1100 resubmits to the endpoint named by rand minus its
        // first character, and any other code just shows content.
        if (!treasureData.msg) {
            if (treasureData.code == 1100) {
                Log.i("c", "protect");
                submit(treasureData.rand.substring(1));
            } else {
                application.MToast(context, treasureData.content);
            }
            return;
        }

        application.MToast(context, treasureData.content);
        // The success toast shows either way, but onSuccess and the dismiss happen only when a
        // listener is set.
        if (listener != null) {
            listener.onSuccess();
            dismiss();
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty field shows the red hint and leaves count at its last value.
            if (countEdit.getText().toString().length() < 1) {
                moneyText.setText(AppUtils.fromHtml(context, "<font color=#f44336>请输入正确的次数，最小需要参与1次</font>"));
                return;
            }
            // Parsed as a double so digit strings beyond int range still compare. With maxCount
            // 120, "99999999999" is replaced by "120" before Integer.parseInt sees it, and "0"
            // becomes "1".
            if (Double.parseDouble(countEdit.getText().toString()) < 1) {
                countEdit.setText("1");
                countEdit.setSelection(countEdit.getText().length());
            } else if (Double.parseDouble(countEdit.getText().toString()) > maxCount) {
                countEdit.setText(Integer.toString(maxCount));
                countEdit.setSelection(countEdit.getText().length());
            }
            // After a clamp, setText re-entered this watcher. This outer pass then reads the
            // replaced text, so both passes set the same count.
            count = Integer.parseInt(countEdit.getText().toString());
            moneyText.setText("参与" + countEdit.getText().toString() + "次需要" + costFor(count) + "能量");
        }
    };

    /**
     * An int product turned into text; count 3 and unitCost 50 gives "150".
     */
    private String costFor(int count) {
        return "" + (count * unitCost);
    }

    public interface OnTreasureListener {
        void onSuccess();
    }
}
