/*
 * Shows a bottom sheet that states the energy cost of pinning a work to the top and, when its
 * button is pressed, posts a setPhotoTop request for workId, reporting the outcome through
 * TopListener. The cost is remaining (workLimit minus completedCount) times extraMoney plus a
 * per-remaining service fee, with commTopMoney added unless the user holds a top card. While the
 * request runs the button is hidden and a progress bar shown; every error path swaps them back so
 * the user can try again.
 */
package com.taltetix.utils;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.taltetix.R;
import com.taltetix.entity.Entity;

public class TopDialog extends Dialog {
    /**
     * The window that is actually displayed; show and dismiss are overridden to act on it and not
     * on this Dialog itself.
     */
    private Dialog dialog;
    private int workId;
    private int workLimit;
    private int extraMoney;
    private int completedCount;
    private int remaining;
    private TextView contentTextView;
    private TextView moneyTextView;
    private TextView topNumTextView;
    private LinearLayout topNumLayout;
    private ProgressBar progressBar;
    private Button actionButton;
    private View dialogView;
    private Context context;
    private TopListener listener;
    private funna userHelper = new funna();
    private Gson gson = new Gson();
    //提供回调
    public interface TopListener{
        public abstract void onTopSuccess();
        public abstract void onTopFailed(String shortfall);
    }
    //设置监听
    public TopDialog setListener(TopListener listener){
        this.listener = listener;
        return this;
    }
    public TopDialog(Context context, int workLimit, int completedCount, int extraMoney, int workId) {
        super(context);
        this.context = context;
        this.workLimit = workLimit;
        this.completedCount = completedCount;
        this.extraMoney = extraMoney;
        this.workId = workId;


        // A new inner dialog is created once per instance, while show inflates a new layout each
        // time.
        dialog = new Dialog(context, R.style.buttonDialog);

    }
    @Override
    public void show() {
        dialogView = LayoutInflater.from(context).inflate(R.layout.layout_photo_top_dialog,null);
        dialog.setContentView(dialogView);
        dialog.getWindow().setDimAmount(0.3f);

        contentTextView = dialogView.findViewById(R.id.content_textview);
        moneyTextView = dialogView.findViewById(R.id.money_textview);
        topNumTextView = dialogView.findViewById(R.id.top_num_textview);
        topNumLayout = dialogView.findViewById(R.id.top_num_layout);
        actionButton = dialogView.findViewById(R.id.button);
        progressBar = dialogView.findViewById(R.id.progress);

        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams p = window.getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(p);
        dialog.show();
        //发送置顶请求
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // Hiding the button stops repeat taps from sending duplicate requests while
                    // one is in flight.
                    progressBar.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.GONE);
                    submitTop("");
            }
        });
        //计算次数
        remaining = workLimit-completedCount;
        //显示置顶卡数量
        if(application.top_num<1){
            // With fewer than one card, the card line is hidden and the full base fee is charged
            // in the cost text.
            topNumLayout.setVisibility(View.GONE);
        }else{
            topNumLayout.setVisibility(View.VISIBLE);
            topNumTextView.setText(AppUtils.fromHtml(context,"你有"+application.top_num+"张置顶卡,本次减免"+application.fansData.commTopMoney+"能量"));
        }
        //显示稿件完成数量
        contentTextView.setText("您的作品已完成"+completedCount+"次，剩余"+remaining+"次未完成");
        //显示费用
        if(application.top_num<1){
            // commTopMoney must parse as an integer here. With commTopMoney "5", remaining 3,
            // extraMoney 2 and service fee "1", computeTopCost gives 2*3+3*1 = 9 and the text
            // reads "5 + 9 = 14".
            moneyTextView.setText(AppUtils.fromHtml(context,"需要 <b><font color=#039BE5>"+application.fansData.commTopMoney + " + " +computeTopCost(remaining,extraMoney)+" = "+Integer.toString(Integer.parseInt(application.fansData.commTopMoney) + Integer.parseInt(computeTopCost(remaining,extraMoney)))+"</b></font>能量"));
        }else{
            // With a card the base fee is replaced by the free label, so the total equals the
            // computed cost alone.
            moneyTextView.setText(AppUtils.fromHtml(context,"需要 <b><font color=#039BE5>"+"免费置顶 + " +computeTopCost(remaining,extraMoney)+" = "+Integer.parseInt(computeTopCost(remaining,extraMoney))+"</b></font>能量"));
        }

    }
    /**
     * The ticket hashes "setPhotoTop", workId, token, code, sign and the user value in that order.
     * protect selects the path: shorter than 5 characters uses myuser.php, and anything longer is
     * used as given.
     */
    private void submitTop(String protect){
        String token = application.token;
        String code  = Long.toString(AppUtils.getTimestamp());
        String sign  = AppUtils.randomString(false, 32);
        String ticket =AppUtils.hash("setPhotoTop" + this.workId+
                 token+ code + sign + userHelper.getUser( context));

        String url = protect.length() < 5 ? "myuser.php" : protect;
        OkGo.<String>post( application.apiUrl + url)
                .params("id" ,"setPhotoTop")
                .params("oid",this.workId)
                .params("token" , token)
                .params("code" , code)
                .params("sign" , sign)
                .params("ticket" , ticket)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // A 302 response is retried on the default path with fresh signing values,
                        // and the progress bar stays visible.
                        if(response.code() == 302){
                            submitTop("");
                            return;
                        }
                        handleResponse( response.body());
                    }

                    @Override
                    public void onError(Response<String> response) {
                        application.MToast( context, "提交请求失败，请检查网络连接(" + response.code()
                                + ")");
                        progressBar.setVisibility(View.GONE);
                        actionButton.setVisibility(View.VISIBLE);
                    }
                });

    }
    /**
     * Public so a reply can be fed in directly. Parse errors, an empty result and ordinary
     * refusals restore the button; code 1100 retries; code 8000 hands message.cha to onTopFailed
     * and closes without a toast; success notifies and closes.
     */
    public void handleResponse(String response){
        Entity.message message = null;
        try{
            message = gson.fromJson(response, Entity.message.class);
        }catch (Exception e){
            application.MToast( context, "提交请求失败，请稍后再试");
            progressBar.setVisibility(View.GONE);
            actionButton.setVisibility(View.VISIBLE);
            return;
        }
        if (message == null) {
            application.MToast( context, "提交请求失败-2，请稍后再试");
            progressBar.setVisibility(View.GONE);
            actionButton.setVisibility(View.VISIBLE);
            return;
        }
        if(!message.msg){
            if(message.code == 1100){
                Log.i("c", "protect");
                // As in PayDialog, the first character of rand is dropped before it is used as the
                // retry path.
                submitTop( message.rand.substring(1));
                return;
            }
            if(message.code == 8000){
                if(listener!=null)listener.onTopFailed(message.cha);
                dismiss();
                return;
            }
            application.MToast( context, message.content);
            progressBar.setVisibility(View.GONE);
            actionButton.setVisibility(View.VISIBLE);
        }else{
            //成功
            if (listener!=null)listener.onTopSuccess();
            // The listener is notified before the toast and the close, so it runs while the sheet
            // is still open.
            application.MToast( context, message.content);
            dismiss();
        }
    }
    @Override
    public void dismiss() {
        // Closes only the inner dialog, which is the one show displays.
        dialog.dismiss();
    }
    /**
     * Each remaining completion costs extraMoney plus commTopServiceMoney; remaining 0 gives "0",
     * and a completedCount above workLimit makes the result negative.
     */
    public String computeTopCost(int remaining, int extraMoney){
        int result = 0;

        result += extraMoney *
                remaining + remaining * Integer.parseInt(application.fansData.commTopServiceMoney);
        return Integer.toString(result);
    }
}
