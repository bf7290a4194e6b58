/*
 * Shows a profile card with an avatar, fan and like counts and two action buttons, using values
 * stored earlier by chained setters. show() creates an AlertDialog, replaces its layout and loads
 * the avatar through Glide. It also binds click handlers that read linkUrl and douyinAccount at
 * the moment of the click. The dialog closes on an outside tap, the back key or the close image.
 * dismiss() needs show() to have run first, because the dialog is created there.
 */
package com.taltetix.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.common.util.AppUtils;
import com.taltetix.R;
import com.taltetix.utils.application;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * 描述:排行弹窗 </p>
 */
public class RankingDialog
{
    private Context context;
    private AlertDialog dialog;
    // 头像
    private String avatarUrl;
    // 粉丝数量
    private String fansNum;
    // 赞数量
    private String zanNum;
    // 跳转链接
    private String linkUrl;
    private String douyinAccount;

    private Button openLinkButton;
    private Button douyinButton;
    private CircleImageView avatarView;
    private TextView fansNumView;
    private TextView zanNumView;
    private ImageView closeButton;

    public RankingDialog(Context context)
    {
        this.context = context;
    }

    public RankingDialog setFansNum(String fansNum)
    {
        this.fansNum = fansNum;
        return this;
    }

    public RankingDialog setZanNum(String zanNum)
    {
        this.zanNum = zanNum;
        return this;
    }

    public RankingDialog setDouyinAccount(String douyinAccount)
    {
        this.douyinAccount = douyinAccount;
        return this;
    }

    public RankingDialog setLinkUrl(String linkUrl)
    {
        this.linkUrl = linkUrl;
        return this;
    }

    public RankingDialog setAvatarUrl(String avatar)
    {
        this.avatarUrl = avatar;
        return this;
    }

    public void show()
    {
        if (context == null) return;

        // context is cast to Activity, so it must be one; while that Activity is finishing nothing
        // is shown.
        if (((Activity) context).isFinishing()) return;

        dialog = new AlertDialog.Builder(context, R.style.dialog).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.getWindow().setDimAmount(0.5f);
        dialog.show();
        // The custom layout is set after show() because AlertDialog installs its own content when
        // first shown; the view lookups below depend on this order.
        dialog.getWindow().setContentView(R.layout.layout_ranking_dialog);

        fansNumView = dialog.getWindow().findViewById(R.id.fans_num);
        zanNumView = dialog.getWindow().findViewById(R.id.zan_num);
        openLinkButton = dialog.getWindow().findViewById(R.id.button1);
        douyinButton = dialog.getWindow().findViewById(R.id.button2);
        avatarView = dialog.getWindow().findViewById(R.id.user_images);
        closeButton = dialog.getWindow().findViewById(R.id.image1);

        // 加载头像
        Glide.with(context).load(avatarUrl).placeholder(R.drawable.ic_user_mr).into(avatarView);

        // The counts are shown as the given strings; a null value leaves the text view empty.
        fansNumView.setText(fansNum);
        zanNumView.setText(zanNum);

        openLinkButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
               // An empty linkUrl shows a toast instead. Otherwise the URL opens through an
               // ACTION_VIEW intent, and any exception from parsing or starting it, such as no app
               // handling the URI, is reported by a toast.
               if(linkUrl.isEmpty()){
                   application.MToast(context,"该用户没有设置账号");
               } else {
                   try {
                       Uri uri = Uri.parse(linkUrl);
                       Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                       context.startActivity(intent);
                   } catch (Exception e) {
                       // 未安装应用
                       application.MToast(context, "无法打开应用，你是否已安装了快手？");
                   }
               }
            }
        });

        douyinButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if (douyinAccount.isEmpty()) {
                    application.MToast(context, "该用户没有设置抖音账号");
                } else {
                    // The account is copied to the clipboard first, then the app with the fixed
                    // package name is launched. getLaunchIntentForPackage returns null when that
                    // package is not installed, and in that case only the copy and the toast
                    // happen.
                    AppUtils.copyToClipboard(context, douyinAccount);
                    application.MToast(context, "抖音账号已复制，请打开抖音关注");
                    // 使用抖音包名
                    PackageManager packageManager = context.getPackageManager();
                    Intent intent = packageManager.getLaunchIntentForPackage("com.ss.android.ugc.aweme");
                    if (intent != null) {
                        context.startActivity(intent);
                    }
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This calls RankingDialog.dismiss, which closes the dialog created in show().
                dismiss();
            }
        });

    }

    public void dismiss()
    {
        dialog.dismiss();
    }
}
