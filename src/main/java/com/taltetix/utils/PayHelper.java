/*
 * Builds a signed order string from a payment string and runs it through the Alipay SDK's PayTask
 * on a background thread, then reports the status code back through PayCallback. The signing key
 * text is read once from private.db in the constructor, and whether it has content picks the rsa2
 * flag used for both building and signing. The pay thread posts the raw result map to a Handler,
 * which wraps it in PayResult and passes only resultStatus on. The callback is read when the
 * result arrives, so it must be set before then.
 */
package com.taltetix.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.common.util.AppUtils;
import com.taltetix.utils.alipay.OrderInfoUtil2_0;

import java.util.Map;

public class PayHelper {

    private Context context;
    private String appId = "YOUR_ALIPAY_APP_ID";
    private String privateData = "";
    private PayCallback payCallback;

    public PayHelper(Context context) {
        this.context = context;
        this.privateData = AppUtils.readFile(context, "private.db");
    }

    public void pay(final String payString) {
        // The same rsa2 flag goes to both buildOrderParamMap and getSign so the two calls agree on
        // the signing mode.
        boolean rsa2 = privateData.length() > 0;
        Map<String, String> params = OrderInfoUtil2_0.buildOrderParamMap(appId, payString, rsa2);
        String orderParam = OrderInfoUtil2_0.buildOrderParam(params);

        String sign = OrderInfoUtil2_0.getSign(params, privateData, rsa2);
        // The final order string is the encoded params, then "&", then the sign part exactly as
        // getSign returns it.
        final String orderInfo = orderParam + "&" + sign;

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // context must be an Activity, or this cast throws on the pay thread. payV2 waits
                // for the payment flow to finish, which is why it runs on its own thread; true
                // asks the SDK to show its loading UI.
                PayTask alipay = new PayTask((Activity) context);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());

                // what = 1 is the only code the handler acts on.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Created during field initialization with no Looper argument, so it binds to the Looper of
     * the thread that constructs PayHelper. The callback therefore runs on that thread, not on the
     * pay thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // Only resultStatus reaches the caller. A null or key-less result map gives
                    // null here.
                    if(payCallback!=null) {
                        payCallback.onPayResult(resultStatus);
                    }
                    break;
            }

            return false;
        }
    });


    public void setPayCallback(PayCallback callback) {
        payCallback = callback;
    }

    public interface PayCallback {
        void onPayResult(String payResult);
    }

    class PayResult {
        private String resultStatus;
        private String result;
        private String memo;

        /**
         * Copies only the three known keys and ignores any others. A null map leaves every field
         * null.
         */
        public PayResult(Map<String, String> rawResult) {
            if (rawResult == null) {
                return;
            }

            for (String key : rawResult.keySet()) {
                if (TextUtils.equals(key, "resultStatus")) {
                    resultStatus = rawResult.get(key);
                } else if (TextUtils.equals(key, "result")) {
                    result = rawResult.get(key);
                } else if (TextUtils.equals(key, "memo")) {
                    memo = rawResult.get(key);
                }
            }
        }

        @Override
        public String toString() {
            return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
        }

        /**
         * @return the resultStatus
         */
        public String getResultStatus() {
            return resultStatus;
        }

        /**
         * @return the result
         */
        public String getResult() {
            return result;
        }
    }
}
