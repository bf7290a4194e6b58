/*
 * Presents a bottom sheet listing WeChat, Alipay and QQ wallet. Tapping a row builds a signed
 * request to the server's pay/payapi.php and hands it on according to the mode the server
 * configured for that method: an in-app web dialog, a web activity or, for Alipay only, an order
 * request followed by a native payment through PayHelper. Callers chain setMoney (required,
 * because show returns early without it) and optionally setTopText, setAttr, setNlb and
 * setListener before show. The paid flag links the row tap to the dismiss listener, so closing the
 * sheet without starting a payment reports onPayFailed.
 */
package com.taltetix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.taltetix.R;
import com.taltetix.activity.acWeb;
import com.taltetix.adapter.PayAdapter;
import com.taltetix.entity.Entity;
import com.taltetix.view.ConfirmDialog;
import com.taltetix.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class PayDialog extends Dialog{
    private View contentView;
    /**
     * The window that is actually displayed; show() uses this inner dialog and never calls
     * super.show().
     */
    private Dialog payDialog;
    private ListView listView;
    private Context context;
    private PayAdapter payAdapter;
    /**
     * The three lists run in parallel: index i in each describes the same row, so an addition must
     * go into all three in the same position.
     */
    private List<Integer> iconIds;
    private List<String> payNames;
    private List<String> payTypes;
    private Spanned topText;
    private TextView hintView;
    private TextView topTextView;
    private LinearLayout topLayout;
    /**
     * nlb starts as "0" and is reset to "0" on every dismiss, while attr and money are not reset
     * and carry over to later show calls.
     */
    private String money,nlb = "0",attr= "";
    private PayListener listener;
    private LoadingDialog progressDialog;
    /**
     * Set when a row is tapped and cleared by show and by the maintenance branches; the dismiss
     * listener reports failure only while it is false.
     */
    private boolean paid = false;
    /**
     * Used for the H5 mode; dismissing the sheet does not close it, and dismissWait is the way to
     * close it.
     */
    private PayWebDialog waitDialog;
    private funna userHelper = new funna();
    private Gson gson = new Gson();
    //提供回调操作
    public interface PayListener{
        //正在支付
        public abstract void onPaying();
        //支付成功
        public abstract void onPaySuccess();
        //支付失败
        public abstract void onPayFailed();
    }
    //设置回调
    public PayDialog setListener(PayListener listener){
        this.listener = listener;
        return this;
    }
    /**
     * Fills the parallel lists in one order (WeChat, Alipay, QQ wallet), which becomes the row
     * order in the sheet.
     */
    public PayDialog(Context context) {
        super(context);
        this.context = context;
        payDialog = new Dialog(context, R.style.buttonDialog);
        iconIds = new ArrayList<>();
        payNames = new ArrayList<>();
        payTypes = new ArrayList<>();

        iconIds.add(R.drawable.ic_wxpay);
        iconIds.add(R.drawable.ic_alipay);
        iconIds.add(R.drawable.ic_qqpay);

        payNames.add("微信");
        payNames.add("支付宝");
        payNames.add("QQ钱包");

        payTypes.add("wxpay");
        payTypes.add("alipay");
        payTypes.add("qqpay");
        progressDialog = new LoadingDialog(this.context);
        waitDialog=new PayWebDialog(this.context);
    }
    public void dismissWait(){
        waitDialog.dismiss();
    }
    @Override
    public void show() {
        // Without an amount there is nothing to sign, so no sheet is shown.
        if(money == null){
            return;
        }
        paid = false;
        // The layout and the adapter are created fresh on each show, so rows are not added twice
        // when the dialog is shown again.
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_paydialogs,null);
        payDialog.setContentView(contentView);
        payDialog.getWindow().setDimAmount(0.3f);
        Window window = payDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams p = window.getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(p);
        payDialog.show();

        payAdapter = new PayAdapter(context);
        listView = contentView.findViewById(R.id.listview);
        topLayout = contentView.findViewById(R.id.top_layout);
        topTextView = contentView.findViewById(R.id.top_textview);
        hintView = contentView.findViewById(R.id.a);
        //绑定适配器
        listView.setAdapter(payAdapter);
        //添加数据
        for(int i = 0;i<iconIds.size();i++){
            payAdapter.addItem(iconIds.get(i),payNames.get(i),payTypes.get(i));
        }
        //监听点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Set before dispatch so that the pay methods' own payDialog.dismiss() calls do
                // not trigger onPayFailed. The maintenance branches set it back to false, so
                // closing the sheet afterwards still counts as a failure.
                paid=true;
                if(payTypes.get(position).equals("alipay"))
                    payAlipay(payTypes.get(position));
                else if(payTypes.get(position).equals("wxpay"))
                    payWechat(payTypes.get(position));
                else if(payTypes.get(position).equals("qqpay"))
                    payQq(payTypes.get(position));
            }
        });
        //关闭事件
        payDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener!=null&&!paid)
                    listener.onPayFailed();
                // Clearing topText means the banner must be set again before the next show.
                topText = null;

                nlb = "0";
                // hintView is the view from the current inflation, so the hint that was hidden for
                // a top text becomes visible again.
                hintView.setVisibility(View.VISIBLE);
                payDialog.dismiss();
            }
        });
        // A length above 1 is required, so a one-character text such as "x" is treated as no text
        // and the hint stays visible.
        if(topText != null && topText.length()>1){
            topLayout.setVisibility(View.VISIBLE);
            topTextView.setText(topText);
            hintView.setVisibility(View.GONE);
        }
    }

    //设置列表顶部文字
    public PayDialog setTopText(Spanned topText){
        this.topText = topText;
        return this;
    }
    //设置费用
    public PayDialog setMoney(String money){
        this.money = money;
        return this;
    }
    public PayDialog setAttr(String attr){
        this.attr = attr;
        return this;
    }
    public PayDialog setNlb(String nlb){
        this.nlb = nlb;
        return this;
    }
    /**
     * The ticket hashes "h5", type, channel, nlb, money, attr, token, code, sign and the user
     * value in exactly that order. The query string lists money before nlb, but only the order in
     * the hash input matters for the ticket.
     */
    private void payWechat(String type){

        String channel = application.channel;

        String token = application.token;
        // code is the current timestamp and sign is 32 random characters, so every request
        // produces a different ticket even for identical payment fields.
        String code  = Long.toString(AppUtils.getTimestamp());
        String sign  = AppUtils.randomString(false, 32);
        String ticket =AppUtils.hash("h5" + type + channel + nlb + money + attr
                +token + code + sign+ userHelper.getUser( context));
        String url = application.apiUrl + "pay/payapi.php";

        url += "?id=h5";
        url += "&type="+type;
        url += "&channel="+channel;
        url += "&money="+money;
        url += "&nlb="+nlb;
        url += "&attr="+attr;

        url += "&token="+token;
        url += "&code="+code;
        url += "&sign="+sign;
        url += "&ticket="+ticket;

        //开始支付
        if(application.wxpay_str.status==0){
            paid=false;
            showMessage("微信支付暂时维护中，请先使用其他支付方式",false);
            return;
        }else if(application.wxpay_str.type.equals("H5")){
            //微信H5支付
            waitDialog.setUrl( url).show(true,0.3f);
            if( listener != null){
                listener.onPaying();
            }
            payDialog.dismiss();
        }else if(application.wxpay_str.type.equals("WEB")){
            //网页支付
            Intent intent  = new Intent();
            intent.setClass( context,acWeb.class);
            intent.putExtra("url",url);
            intent.putExtra("title","正在发起支付,请不要关闭..");
            context.startActivity(intent);
            if( listener != null){
                listener.onPaying();
            }
            payDialog.dismiss();

        }else if(application.wxpay_str.type.equals("APP")){
            application.MToast( context,"未集成微信APP支付");
        }else{
            application.MToast( context,"未知的微信支付方式[" + application.wxpay_str.type + "]");
        }
    }
    /**
     * Signs and builds the same URL as payWechat but switches on alipay_str, and its APP mode
     * continues through requestOrder for a native payment.
     */
    private void payAlipay(String type){
        String channel = application.channel;

        String token = application.token;
        String code  = Long.toString(AppUtils.getTimestamp());
        String sign  = AppUtils.randomString(false, 32);
        String ticket=AppUtils.hash("h5" + type + channel + nlb +money + attr+token + code + sign
                + userHelper.getUser( context));
        String url = application.apiUrl + "pay/payapi.php";

        url += "?id=h5";
        url += "&type="+type;
        url += "&channel="+channel;
        url += "&money="+money;

        url += "&attr="+attr;
        url += "&nlb="+nlb;

        url += "&token="+token;
        url += "&code="+code;
        url += "&sign="+sign;
        url += "&ticket="+ticket;

        //开始支付
        if(application.alipay_str.status==0){
            paid=false;
            showMessage("支付宝支付暂时维护中，请先使用其他支付方式",false);
            return;
        }else if(application.alipay_str.type.equals("H5")){
            //支付宝H5支付
            waitDialog.setUrl(url).show(true,0.3f);
            if( listener != null){
                listener.onPaying();
            }
            payDialog.dismiss();
        }else if(application.alipay_str.type.equals("WEB")){
            //网页支付
            Intent intent  = new Intent();
            intent.setClass( context,acWeb.class);
            intent.putExtra("url",url);
            intent.putExtra("title","正在发起支付,请不要关闭..");
            context.startActivity(intent);
            if( listener != null){
                listener.onPaying();
            }
            payDialog.dismiss();

        }else if(application.alipay_str.type.equals("APP")){
            // An empty rand makes requestOrder post to the default pay/payapi.php?id=get_order
            // path.
            requestOrder(type,"");
        }else{
            application.MToast( context,"未知的支付宝支付方式[" + application.alipay_str.type+"]");
        }
    }
    /**
     * Mirrors payWechat with qqpay_str as the switch; APP mode is not supported for this method.
     */
    private void payQq(String type){
        String channel = application.channel;

        String token = application.token;
        String code  = Long.toString(AppUtils.getTimestamp());
        String sign  = AppUtils.randomString(false, 32);
        String ticket=AppUtils.hash("h5" + type + channel + nlb +money + attr+token + code + sign
                + userHelper.getUser( context));
        String url = application.apiUrl + "pay/payapi.php";

        url += "?id=h5";
        url += "&type="+type;
        url += "&channel="+channel;
        url += "&money="+money;

        url += "&attr="+attr;
        url += "&nlb="+nlb;

        url += "&token="+token;
        url += "&code="+code;
        url += "&sign="+sign;
        url += "&ticket="+ticket;

        //开始支付
        if(application.qqpay_str.status==0){
            paid=false;
            showMessage("QQ钱包支付暂时维护中，请先使用其他支付方式",false);
            return;
        }else if(application.qqpay_str.type.equals("H5")){
            //QQ钱包H5支付
            waitDialog.setUrl(url).show(true,0.3f);
            if( listener != null){
                listener.onPaying();
            }
            payDialog.dismiss();
        }else if(application.qqpay_str.type.equals("WEB")){
            //网页支付
            Intent intent  = new Intent();
            intent.setClass( context,acWeb.class);
            intent.putExtra("url",url);
            intent.putExtra("title","正在发起支付,请不要关闭..");
            context.startActivity(intent);
            if( listener!= null){
                listener.onPaying();
            }
            payDialog.dismiss();

        }else if(application.qqpay_str.type.equals("APP")){
            application.MToast( context,"未集成QQ钱包APP支付");
        }else{
            application.MToast( context,"未知的QQ钱包支付方式[" + application.qqpay_str.type + "]");
        }
    }

    /**
     * Posts a get_order request whose ticket input starts with "get_order" instead of "h5". A rand
     * shorter than 5 characters selects the default path; a longer one is used as the path
     * relative to apiUrl. For example, "" gives apiUrl + "pay/payapi.php?id=get_order".
     */
    private void requestOrder(final String type,String  rand){
        final String money = this.money;

        String channel = application.channel;

        String id = "get_order";

        String token = application.token;
        String code  = Long.toString(AppUtils.getTimestamp());
        String sign  = AppUtils.randomString(false, 32);
        final String ticket = AppUtils.hash(id+type + channel + nlb+ money + attr + token + code + sign+ userHelper.getUser( context));
        final String url = rand.length()<5 ? "pay/payapi.php?id="+id : rand;

        OkGo.<String>post(  application.apiUrl + url)
                .params("type",type)
                .params("channel",channel)
                .params("money",money)
                .params("nlb",nlb)
                .params("attr",attr)
                .params("token",token)
                .params("code",code)
                .params("sign",sign)
                .params("ticket",ticket)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // A 302 response is retried on the default path, with a new timestamp, new
                        // random sign and new ticket.
                        if(response.code()==302){
                            requestOrder(type,"");
                            return;
                        }
                        // Only alipay responses are processed, and payAlipay is the only caller of
                        // this method.
                        if(type.equals("alipay")) {
                            handleAlipayOrder(response.body());
                        }else if(type.equals("wxpay")){

                        }else if(type.equals("qqpay")){

                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        progressDialog.dismiss();
                        application.MToast( context,"访问失败，"+ response.getException());
                    }
                });
        // The loading dialog is shown after the request is queued; it is dismissed in onError and
        // in handleAlipayOrder.
        progressDialog.show(null,false);
    }
    /**
     * Parses the get_order reply. A parse error or an empty result shows a retry prompt. When msg
     * is true, a non-empty order_id starts the Alipay payment. When msg is false, code 1100
     * reissues the request on a path taken from rand, and any other code shows the server's
     * content.
     */
    private void handleAlipayOrder(String response){
        progressDialog.dismiss();
        Entity.get_order order = null;

        try {
            order = gson.fromJson(response, Entity.get_order.class);
        }catch (Exception e){
            showMessage("网络好像不太通畅，获取订单信息失败",false);
            return;
        }
        if(order == null){
            showMessage("网络好像不太通畅，获取订单信息失败",false);
            return;
        }
        if(order.msg){
            if(order.order_id == null || order.order_id.equals("")){

                showMessage("获取订单信息出错，请重试一次", false);

            }else{
                PayHelper payHelper = new PayHelper( context);
                Entity.alipayData alipayData = new Entity.alipayData();
                // nlb "1" labels the order with the new-user gift subject; any other value uses
                // the generic purchase subject.
                alipayData.subject = nlb.equals("1") ? "新用户礼包" : "购买商品";
                alipayData.out_trade_no= order.order_id;
                // The amount is normalised through double, so a money value of "10" is sent as
                // "10.0".
                alipayData.total_amount= Double.toString (Double.parseDouble(money));

                payHelper.setPayCallback(new PayHelper.PayCallback() {
                    @Override
                    public void onPayResult(String result) {
                        progressDialog.dismiss();
                        // Results 9000 and 8000 both report success, 4000 reports failure and adds
                        // a prompt about the client app, and any other value reports failure.
                        if(result.equals("9000")){
                            if(listener != null){
                                listener.onPaySuccess();
                            }
                        }else if(result.equals("8000")){
                            if(listener != null){
                                listener.onPaySuccess();
                            }
                        }else if(result.equals("4000")){
                            if(listener != null){
                                listener.onPayFailed();
                            }
                            showMessage( "支付失败，请检查你是否安装了支付宝客户端？",false);
                        }else if(listener != null){
                            listener.onPayFailed();
                        }
                        // The sheet closes after every result; paid is already true, so this close
                        // adds no second failure callback.
                        payDialog.dismiss();
                    }
                });
                // The result callback is set before pay is called, and onPaying fires before the
                // payment starts.
                if(listener != null) {
                    listener.onPaying();
                }
                payHelper.pay(gson.toJson(alipayData));
            }

        }else{
            if(order.code==1100){
                Log.i("c", "protect");
                // The first character of rand is dropped and the rest becomes the path if it is 5
                // or more characters long; the retried request then signs again with fresh values.
                requestOrder("alipay",order.rand.substring(1));
                return;
            }
            showMessage(order.content,false);
        }
    }
    /**
     * When canFinish is true, confirming also finishes the host Activity; every call in this class
     * passes false.
     */
    private void showMessage(String content,final boolean canFinish){
        ConfirmDialog dialog = new ConfirmDialog( context);
        dialog.setTitle("提示")
                .setContent(content)
                .setConfirmText("确定")
                .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick(int which,AlertDialog dialog) {
                        dialog.dismiss();
                        if(canFinish){
                            ((Activity) context).finish();
                        }
                    }
                }).show();
    }
}
