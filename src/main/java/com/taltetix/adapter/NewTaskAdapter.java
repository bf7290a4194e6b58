/*
 * Lists the task types that can be posted and leads the user from a choice to the posting screen.
 * The constructor flattens application.sortData once, keeping the items whose v is not 0. Tapping
 * a row calls loadWorks, which shows a loading dialog and posts a signed request for the logged-in
 * account's works. pickWork then offers their captions in a dialog, and choosing one opens
 * acSubscribe with the task type and the work in its extras.
 */
package com.taltetix.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.taltetix.R;
import com.taltetix.activity.acSubscribe;
import com.taltetix.entity.Entity;
import com.taltetix.utils.application;
import com.taltetix.utils.funna;
import com.taltetix.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 可发布的任务类型（application.sortData 中 v 不为 0 的项），点击选择自己的作品后开始发布
 */
public class NewTaskAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Entity.sortDataList> items = new ArrayList<>();
    private funna funna = new funna();
    private Gson jsonParser = new Gson();

    /**
     * The list is built once here, so later changes to application.sortData don't reach an
     * existing adapter.
     */
    public NewTaskAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // A null sortData leaves the list empty.
        if (application.sortData != null) {
            for (Entity.sortData sort : application.sortData) {
                for (Entity.sortDataList item : sort.data) {
                    // Groups are merged in order. For example, groups [a(v=1), b(v=0)] and
                    // [c(v=2)] give the items a and c.
                    if (item.v != 0) items.add(item);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) view = inflater.inflate(R.layout.layout_new_task_item, null);
        final Entity.sortDataList item = items.get(position);
        Glide.with(context).load(item.images).placeholder(R.drawable.ic_images_load).error(R.drawable.ic_images_error)
                .into((ImageView) view.findViewById(R.id.images));
        ((TextView) view.findViewById(R.id.title)).setText(item.name);
        ((TextView) view.findViewById(R.id.price)).setText(item.h_price);
        // The item is captured per bind, so a recycled row starts the flow for the type it shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadWorks(item);
            }
        });
        return view;
    }

    /** 读取登录账号的作品，选择一个后开始发布 */
    private void loadWorks(final Entity.sortDataList item) {
        // The dialog is dismissed first in both callbacks, so it never stays open after the
        // request ends.
        final LoadingDialog loadingDialog = new LoadingDialog(context);
        loadingDialog.show(null, true);
        String token = application.token;
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        // The ticket hashes the action name, kwaiuser, token, code, sign and user in that order.
        // The same kwaiuser is sent as kwai_user.
        String ticket = AppUtils.hash("getKwaiPhoto" + application.kwaiuser + token + code + sign + funna.getUser(context));
        OkGo.<String>post(application.apiUrl + "listapi.php")
                .params("id", "getKwaiPhoto")
                .params("kwai_user", application.kwaiuser)
                .params("token", token)
                .params("code", code)
                .params("sign", sign)
                .params("ticket", ticket)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        loadingDialog.dismiss();
                        Entity.kwaiPhoto works;
                        try {
                            works = jsonParser.fromJson(response.body(), Entity.kwaiPhoto.class);
                        } catch (Exception e) {
                            works = null;
                        }
                        // Three cases end here. An unparsable body shows "读取作品失败". A server
                        // refusal or an empty works list shows the server's content text.
                        if (works == null || !works.msg || works.data.isEmpty()) {
                            application.MToast(context, works == null ? "读取作品失败" : works.content);
                            return;
                        }
                        pickWork(item, works.data);
                    }

                    @Override
                    public void onError(Response<String> response) {
                        loadingDialog.dismiss();
                        application.MToast(context, "读取作品失败，请检查网络连接(" + response.code() + ")");
                    }
                });
    }

    private void pickWork(final Entity.sortDataList item, final List<Entity.kwaiPhotoData> works) {
        // Captions keep the order the server returned, so the dialog's index which maps straight
        // back into works.
        String[] captions = new String[works.size()];
        for (int i = 0; i < captions.length; i++) captions[i] = works.get(i).caption;
        new AlertDialog.Builder(context)
                .setTitle("选择要推广的作品")
                .setItems(captions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, acSubscribe.class);
                        // sid is the task type's id and title its name. photoId and photoImages
                        // identify the chosen work for acSubscribe.
                        intent.putExtra("sid", item.id);
                        intent.putExtra("title", item.name);
                        intent.putExtra("photoId", works.get(which).photo_id);
                        intent.putExtra("photoImages", works.get(which).photo_image);
                        context.startActivity(intent);
                    }
                }).show();
    }
}
