/*
 * Lets the user upload a payment QR image for one of two list rows and marks that row as set once
 * the server accepts it. Tapping a row opens a confirm dialog with an HTML tip, and confirming
 * opens the image picker. The picker result arrives in onActivityResult, compressImage shrinks the
 * file into the app cache folder, uploadImage posts it as multipart with signed parameters, and
 * handleUploadResponse parses the reply. Between these asynchronous steps, selectedPath, imageFile
 * and paymentType hand data along, and one loadingDialog stays up from the start of compression to
 * the end of the upload.
 */
package com.taltetix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;


import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.jaiky.imagespickers.ImageConfig;
import com.jaiky.imagespickers.ImageLoader;
import com.jaiky.imagespickers.ImageSelector;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.umeng.analytics.MobclickAgent;
import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;
import com.taltetix.R;
import com.taltetix.adapter.SystemSetAdapter;
import com.taltetix.entity.Entity;
import com.taltetix.utils.StatusBarHelper;
import com.taltetix.utils.application;
import com.taltetix.utils.funna;
import com.taltetix.view.ConfirmDialog;
import com.taltetix.view.LoadingDialog;

import java.io.File;
import java.util.ArrayList;

public class acRmbImages extends Activity {

    //相关对象
    private File imageFile;
    private ListView listView;
    private LoadingDialog loadingDialog;
    /**
     * Row indices 0 and 1 serve as the subtitle index in updateSubTitle and as the "type" value
     * sent in the upload.
     */
    private SystemSetAdapter paymentAdapter;
    /**
     * Only used for getUser(this), which forms the last part of the upload ticket hash.
     */
    private funna userHelper = new funna();
    private Gson jsonParser = new Gson();

    /**
     * Written by onActivityResult and read by compressImage; reset to "" when the compressed file
     * cannot be found.
     */
    private String selectedPath = "";//临时当前图片的路径
    //提示文本
    private String wechatTip;
    private String alipayTip;
    /**
     * Set when a row's dialog is confirmed and read later by uploadImage and handleUploadResponse,
     * so it must hold the row that started the current upload.
     */
    private int paymentType = 0;//列表位置：0微信 1支付宝

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rmb_images);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarHelper.applyStatusBarPadding(this, true);
        StatusBarHelper.setActivityTitle(this, "提现账户设置");

        // 初始化组件
        loadingDialog = new LoadingDialog(this, 0.0F);

        // 返回按钮
        findViewById(R.id.exit_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 初始化列表
        listView = findViewById(R.id.listview);
        paymentAdapter = new SystemSetAdapter(this);
        listView.setAdapter(paymentAdapter);

        // 添加收款码选项
        initPaymentItems();
    }


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    //图片选择器回调
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code, or without RESULT_OK, are ignored and leave
        // selectedPath unchanged.
        if (requestCode == 1002 && resultCode == RESULT_OK) {
            if (data != null) {
                ArrayList<String> results = data.getStringArrayListExtra("select_result");
                // Only the last path survives: for ["a.jpg", "b.jpg"] selectedPath ends as
                // "b.jpg". The picker is capped at one image, so normally there is a single entry.
                for (String path : results) {
                    selectedPath = path;//选择了几张图片便有几项，保留最后一项
                }
                compressImage();//压缩图片
            }
        }
    }

    /**
     * Builds the two tip texts, installs the row click handler, adds both rows and sets their
     * subtitles from the cached application.daili_rmb_images.
     */
    private void initPaymentItems() {
        //提示内容
        wechatTip = "<font color=#f44336>1、打开微信，右上角选择“收付款”<br/>" +
                "2、选择“二维码收款”<br/>3、保存收款码<br/>4、返回软件并上传，设置完成</font> <br/>[<a href=weixin://>点此打开微信</a>]<br/><br/>" + "（收款码请勿设置金额，否则无法提现）";
        alipayTip = "<font color=#f44336>1、打开支付宝主页，顶部点击“收钱”<br/>" +
                "2、点击保存图片<br/>3、返回软件并上传，设置完成</font> <br/>[<a href=alipayqr://>点此打开支付宝</a>]<br/><br/>" + "（收款码请勿设置金额，否则无法提现）";

        //列表点击处理
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                switch (position) {
                    case 0: {
                        //微信
                        new ConfirmDialog(acRmbImages.this)
                                .setGravity(1)
                                .setCancelText("取消")
                                .setConfirmText("上传收款码")
                                .setTitle("上传收款码")
                                .setSpannedContent(AppUtils.fromHtml(acRmbImages.this, wechatTip))
                                .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                                    @Override
                                    public void onButtonClick(int which, AlertDialog dialog) {
                                        dialog.dismiss();
                                        // Only which == 1 starts the picker; any other button just
                                        // closes the dialog. Setting paymentType after opening the
                                        // picker still works, because the picked image only
                                        // arrives later through onActivityResult.
                                        if (which == 1) {
                                            openImagePicker();
                                            paymentType = position;
                                        }
                                    }
                                })
                                .show();
                        break;
                    }
                    case 1: {
                        //支付宝
                        new ConfirmDialog(acRmbImages.this)
                                .setGravity(1)
                                .setCancelText("取消")
                                .setConfirmText("上传收款码")
                                .setTitle("上传收款码")
                                .setSpannedContent(AppUtils.fromHtml(acRmbImages.this, alipayTip))
                                .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                                    @Override
                                    public void onButtonClick(int which, AlertDialog dialog) {
                                        dialog.dismiss();
                                        if (which == 1) {
                                            openImagePicker();
                                            paymentType = position;
                                        }
                                    }
                                })
                                .show();
                        break;
                    }
                }
            }
        });

        // 添加列表项
        paymentAdapter.addItem(R.drawable.ic_wxpay, "微信收款码", "", 1);
        // Insertion order fixes the indices: the first row is index 0, matching switch case 0 and
        // data.get(0) below.
        paymentAdapter.addItem(R.drawable.ic_alipay, "支付宝收款码", "", 0);

        //显示设置状态
        if (application.daili_rmb_images != null) {
            // An empty images string shows "未设置" and anything else shows "已设置". This branch reads
            // data entries 0 and 1, so the cached list needs at least two items.
            paymentAdapter.updateSubTitle(0, application.daili_rmb_images.data.get(0).images.equals("") ? "未设置" : "已设置");
            paymentAdapter.updateSubTitle(1, application.daili_rmb_images.data.get(1).images.equals("") ? "未设置" : "已设置");
        } else {
            paymentAdapter.updateSubTitle(0, "未设置");
            paymentAdapter.updateSubTitle(1, "未设置");
        }
    }

    /**
     * 压缩图片，跳过 gif
     */
    public void compressImage() {
        // Luban reads selectedPath. ignoreBy(100) leaves files of 100 KB or less uncompressed, and
        // the filter excludes empty paths and GIFs case-insensitively, so "A.GIF" is skipped.
        // Output goes to the same cache folder the picker uses.
        Luban.with(this).load(selectedPath)
                .ignoreBy(100)
                .setTargetDir(AppUtils.getBasePath(this) + "cache/")
                .filter(new CompressionPredicate() {
                    @Override
                    public boolean apply(String s) {
                        return !TextUtils.isEmpty(s) && !s.toLowerCase().endsWith(".gif");
                    }
                })
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                        // The loader opened here stays up through the upload; uploadImage only
                        // changes its message.
                        loadingDialog.show("准备上传..", false);
                    }

                    @Override
                    public void onSuccess(File file) {
                        // The compressed file is kept in a field so uploadImage can check it and
                        // attach it.
                        imageFile = file;
                        uploadImage();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure selectedPath is kept, but the user must pick the row again to
                        // retry.
                        loadingDialog.dismiss();
                        application.MToast(acRmbImages.this, "图片压缩失败，请重试");
                    }
                }).launch();
    }

    /**
     * 上传图片
     */
    public void uploadImage() {
        // If the compressed file fails this check, the loader goes and selectedPath is cleared, so
        // the user has to pick again.
        if (!AppUtils.fileExists(imageFile.toString())) {
            loadingDialog.dismiss();
            showAlertDialog("图片丢失，请重新选择图片，如频繁出现本提示，请联系客服处理", false);
            selectedPath = "";
            return;
        }
        // This updates the dialog shown in compressImage's onStart instead of opening a new one.
        loadingDialog.setMessage("上传中..");


        String token = application.token;
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        String id = "rmb_images";
        // The hash input is the plain concatenation in this order, e.g. "rmb_images" + 1 + token +
        // code + sign + user for the second row. code is the current timestamp and sign is 32
        // random characters, so each upload gets a different ticket.
        String ticket = AppUtils.hash(id + paymentType + token + code + sign + userHelper.getUser(this));

        // Multipart request to apiUrl + "update.php", with the compressed file under "images" and
        // paymentType as "type".
        PostRequest<String> postRequest = OkGo.<String>post(application.apiUrl + "update.php")
                .isMultipart(true)
                .params("images", imageFile)
                .params("id", id)
                .params("type", paymentType)
                .params("token", token)
                .params("code", code)
                .params("sign", sign)
                .params("ticket", ticket);
        postRequest.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // The handler dismisses the loader, so the success path does not dismiss it here.
                handleUploadResponse(response.body());
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // The activity stays open after a network error, so the user can retry from the
                // list.
                loadingDialog.dismiss();
                showAlertDialog("网络不稳定，图片上传失败", false);
            }
        });
    }

    /**
     * 处理图片上传响应
     */
    public void handleUploadResponse(String response) {
        // Dismissing first means every parse branch below ends with the loader closed.
        loadingDialog.dismiss();

        //解析响应
        Entity.message message;
        try {
            // Malformed JSON throws and is caught below; Gson returns null for an empty body,
            // which is handled separately.
            message = jsonParser.fromJson(response, Entity.message.class);
        } catch (Exception e) {
            showAlertDialog("解析返回结果失败，请稍后重试一次", false);
            return;
        }

        if (message == null) {
            showAlertDialog("解析返回结果失败(-1)，请稍后重试一次", false);
        } else {
            // When msg is false, the server's content text is shown. On success the row subtitle
            // turns to "已设置" and the dialog closes the activity once confirmed.
            if (!message.msg) {
                showAlertDialog(message.content, false);
            } else {
                showAlertDialog("收款码图片上传成功", true);
                paymentAdapter.updateSubTitle(paymentType, "已设置");

            }
        }
    }

    /**
     * Single-selection picker that uses GlideImageLoader for thumbnails and themed title colours;
     * its result comes back through onActivityResult.
     */
    public void openImagePicker() {
        //打开图片选择器，结果在 onActivityResult 中处理
        ImageSelector.open(this,
                new ImageConfig.Builder(new GlideImageLoader())
                        .steepToolBarColor(getResources().getColor(R.color.themeColor))
                        .titleBgColor(getResources().getColor(R.color.themeColor))
                        .titleSubmitTextColor(getResources().getColor(R.color.white))
                        .titleTextColor(getResources().getColor(R.color.white))
                        .mutiSelectMaxSize(1)
                        .filePath(AppUtils.getBasePath(this) + "cache/")
                        .build()
        );
    }

    /**
     * 弹出信息框
     */
    public void showAlertDialog(String tips, final boolean isFinish) {
        // With isFinish true, pressing the button also finishes the activity; otherwise only the
        // dialog closes.
        new ConfirmDialog(this)
                .setTitle("提示")
                .setContent(tips)
                .setConfirmText("确定")
                .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, AlertDialog dialog) {
                        dialog.dismiss();
                        if (isFinish) {
                            finish();
                        }
                    }
                })
                .show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes a loader left open by a compression or upload that is still running when the
        // screen stops.
        if (loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    /**
     * Adapter that lets the picker draw thumbnails with Glide, showing a default image while each
     * one loads; DiskCacheStrategy.SOURCE caches the original image data on disk.
     */
    public class GlideImageLoader implements ImageLoader {
        @Override
        public void displayImage(Context context, String path, ImageView imageView) {
            Glide.with(context)
                    .load(path)
                    .placeholder(R.drawable.global_img_default)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(imageView);
        }

    }
}
