/*
 * Lets the user pick one image, preview it, compress it and post it as a multipart upload for a
 * ranking background. The picker opened by openImagePicker returns through onActivityResult, which
 * sets imagePath. The upload button runs compressImage, whose success callback stores
 * compressedFile and calls uploadImage, and the server's reply ends in handleUploadResponse. A 302
 * reply, or a reply with code 1100, sends the flow back into uploadImage, the latter at a path the
 * server gives. The views alternate between two states: the pick layout alone, or the preview,
 * upload button and reselect link together.
 */
package com.taltetix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;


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
import com.taltetix.entity.Entity;
import com.taltetix.utils.StatusBarHelper;
import com.taltetix.utils.application;
import com.taltetix.utils.funna;
import com.taltetix.view.ConfirmDialog;
import com.taltetix.view.LoadingDialog;

import java.io.File;
import java.util.List;

public class acRankingUpdate extends Activity implements View.OnClickListener {
    private LoadingDialog progressDialog;
    private ImageView previewImage;
    private Button uploadButton;
    private TextView reselectText;
    private LinearLayout updateLayout;
    private funna userUtils = new funna();
    private Gson jsonParser = new Gson();
    private boolean isUploading = false;
    /**
     * Path of the chosen image; empty means nothing is chosen, and both the reselect link and the
     * missing-file branch of uploadImage reset it to empty.
     */
    private String imagePath = "";
    /**
     * Output of the compressor, read by uploadImage; it stays null until the first compression
     * succeeds.
     */
    private File compressedFile;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker's request code with an OK result is handled; a cancelled pick leaves the
        // current state as it is.
        if (requestCode == 1002 && resultCode == RESULT_OK && data != null) {
            List<String> selected = data.getStringArrayListExtra("select_result");
            // The loop leaves the last path in imagePath, and the picker is capped at one
            // selection so that path is the only one; an empty list keeps the previous path.
            for (String path : selected) {
                imagePath = path;
            }

            // The same drawable serves as placeholder and error image, so a path Glide cannot load
            // still shows a picture.
            Glide.with(acRankingUpdate.this)
                    .load(imagePath)
                    .placeholder(R.drawable.ic_user_ranking)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .error(R.drawable.ic_user_ranking)
                    .into(previewImage);

            // Switches to the preview state; the reselect branch of onClick reverses these four
            // calls.
            reselectText.setVisibility(View.VISIBLE);
            uploadButton.setVisibility(View.VISIBLE);
            previewImage.setVisibility(View.VISIBLE);
            updateLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ranking_update);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarHelper.applyStatusBarPadding(this, true);
        StatusBarHelper.setActivityTitle(this, "上传背景图");

        findViewById(R.id.exit_layout).setOnClickListener(this);
        previewImage = findViewById(R.id.yulan_images);
        reselectText = findViewById(R.id.delete);
        uploadButton = findViewById(R.id.button1);
        updateLayout = findViewById(R.id.update_layout);
        uploadButton.setOnClickListener(this);
        updateLayout.setOnClickListener(this);
        reselectText.setOnClickListener(this);
        reselectText.setText(AppUtils.fromHtml(this, "<u><font color=#039BE5>重新选择其他图片</font></u>"));

        // One loader instance is reused for both the compress and the upload messages; onStop and
        // the callbacks dismiss it.
        progressDialog = new LoadingDialog(this, 0.3f);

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

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.exit_layout:
                finish();
                break;
            case R.id.update_layout:
                openImagePicker();
                break;
            case R.id.delete:
                // With imagePath cleared and the button hidden again, no upload can start until a
                // new image is picked.
                imagePath = "";
                reselectText.setVisibility(View.GONE);
                uploadButton.setVisibility(View.GONE);
                previewImage.setVisibility(View.GONE);
                updateLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.button1:
                compressImage();
                break;
        }
    }

    /*
     * 压缩图片
     */
    public void compressImage() {

        Luban.with(this)
                .load(imagePath)
                .ignoreBy(100)
                .setTargetDir(AppUtils.getBasePath(this) + "cache/")
                .filter(new CompressionPredicate() {
                    @Override
                    public boolean apply(String imgPath) {
                        // Empty paths and paths ending in .gif, in any letter case, are excluded
                        // from compression.
                        return !TextUtils.isEmpty(imgPath) && !imgPath.toLowerCase().endsWith(".gif");
                    }
                })
                .setCompressListener(new OnCompressListener() {

                    @Override
                    public void onStart() {
                        // Shown before any work starts; the error callback has to dismiss it
                        // because no upload follows.
                        progressDialog.show("准备上传..", false);
                    }

                    @Override
                    public void onSuccess(File file) {
                        // The file is kept in a field rather than passed on, so every retry
                        // through uploadImage reuses it without compressing again.
                        compressedFile = file;
                        // An empty rand selects the default update.php endpoint.
                        uploadImage("");
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                        application.MToast(acRankingUpdate.this, "图片压缩失败，请重试");
                    }
                }).launch();
    }

    /*
     * 上传图片
     */
    public void uploadImage(String rand) {

        // The compressed file can be gone from the cache by the time of a retry; in that case the
        // screen returns to the pick state instead of posting.
        if (!AppUtils.fileExists(compressedFile.toString())) {
            progressDialog.dismiss();
            showAlert("图片丢失，请重新选择图片，如频繁出现本提示，请联系客服处理", false);
            imagePath = "";
            reselectText.setVisibility(View.GONE);
            uploadButton.setVisibility(View.GONE);
            previewImage.setVisibility(View.GONE);
            updateLayout.setVisibility(View.VISIBLE);
            return;
        }

        // Shown again here because retries enter uploadImage directly, after handleUploadResponse
        // has already dismissed the loader.
        progressDialog.show("上传中..", false);

        String urlPart;

        String id = "ranking";
        String token = application.token;

        // code is the current timestamp and sign is 32 random characters, so every call, each
        // retry included, sends a new pair and a new ticket.
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);

        // The ticket hashes id, token, code, sign and the getUser value concatenated in exactly
        // this order; changing the order or any field changes the hash.
        String ticket = AppUtils.hash(id + token + code + sign + userUtils.getUser(acRankingUpdate.this));

        // A server-given path is used only if it has at least 5 characters; an empty rand, or one
        // of 4 characters, falls back to update.php.
        if (rand.length() < 5) {
            urlPart = "update.php";
        } else {
            urlPart = rand;
        }
        PostRequest<String> request = OkGo
                .<String>post(application.apiUrl + urlPart)
                .isMultipart(true)
                .params("images", compressedFile)
                .params("id", id)
                .params("token", token)
                .params("code", code)
                .params("sign", sign)
                .params("ticket", ticket);

        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // A 302 delivered as success restarts the upload at the default endpoint with a
                // fresh code, sign and ticket; nothing limits how often this repeats.
                if (response.code() == 302) {
                    uploadImage("");
                } else {
                    handleUploadResponse(response.body());
                }
            }

            @Override
            public void onError(Response<String> response) {
                // the upload failed: the loader, which can't be cancelled, goes
                progressDialog.dismiss();
                application.MToast(acRankingUpdate.this, "上传失败，请检查网络连接(" + response.code() + ")");
            }
        });
    }

    /**
     * Dismisses the loader first, so every outcome leaves it closed, including the silent return
     * when the JSON can't be parsed or parses to null.
     */
    public void handleUploadResponse(String responseText) {
        progressDialog.dismiss();
        Entity.message message = null;
        try {
            message = jsonParser.fromJson(responseText, Entity.message.class);
        } catch (Exception e) {
        }
        if (message == null) {
            return;
        }

        if (!message.msg) {
            // Code 1100 carries a new path in rand: its first character is dropped and the upload
            // is retried there. For example, a rand of "#up2.php" becomes "up2.php", 7 characters,
            // so uploadImage posts to it; a remainder under 5 characters goes to update.php
            // instead.
            if (message.code == 1100) {
                Log.i("c", "protect");
                uploadImage(message.rand.substring(1));
            } else {
                // Any other failure shows the server's content and keeps the screen open for
                // another try.
                showAlert(message.content, false);
            }
        } else {
            // Confirming this alert finishes the activity; rankingSetData.images in the shared
            // application state is set at the same time.
            showAlert("图片已上传，请等待审核。审核通过后自动显示（未通过审核前不会影响原有的背景图）", true);
            application.rankingSetData.images = "111";
        }
    }

    /*
      * 选择图片
      */
    public void openImagePicker() {
        // mutiSelectMaxSize(1) limits the pick to one image, and onActivityResult relies on that.
        ImageSelector.open(acRankingUpdate.this,
                new ImageConfig.Builder(new GlideImageLoader())
                        .steepToolBarColor(getResources().getColor(R.color.themeColor))
                        .titleBgColor(getResources().getColor(R.color.themeColor))
                        .titleSubmitTextColor(getResources().getColor(R.color.white))
                        .titleTextColor(getResources().getColor(R.color.white))
                        .mutiSelectMaxSize(1)
                        .filePath(AppUtils.getBasePath(acRankingUpdate.this) + "cache/")
                        .build());
    }

    /**
     * Adapter that the picker calls to draw its thumbnails through Glide.
     */
    public class GlideImageLoader implements ImageLoader {

        @Override
        public void displayImage(Context context, String path, ImageView imageview) {
            Glide.with(context).load(path).error(R.drawable.global_img_default).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageview);
        }
    }

    /**
     * Single-button dialog; when finish is true, confirming also closes the activity.
     */
    public void showAlert(String msg, final boolean finish) {
        new ConfirmDialog(this)
                .setTitle("提示")
                .setContent(msg)
                .setConfirmText("确定")
                .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, AlertDialog dialog) {
                        dialog.dismiss();
                        if (finish) {
                            finish();
                        }
                    }
                })
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every pending OkGo request, so callbacks that touch this activity's views do not
        // run after it is gone.
        OkGo.getInstance().cancelAll();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the loader when the screen leaves view, so it is not left showing behind another
        // activity.
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }
}
