/*
 * Lists the tasks the user has posted and lets them edit a task's comment texts, open its comment
 * list or pin it. refreshData posts a signed getSvipPhoto request and showRows swaps in the new
 * rows. A row click opens acCustomize through the activity with the row index as request code, so
 * the host activity must pass its result to handleActivityResult, which uploads the texts and
 * reloads. rows and the adapter hold the same order, so a position from either indexes the other.
 */
package com.taltetix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.common.util.AppUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.taltetix.R;
import com.taltetix.activity.acCheckComm;
import com.taltetix.activity.acCustomize;
import com.taltetix.adapter.SvipPhotoAdapter;
import com.taltetix.entity.Entity;
import com.taltetix.utils.TopDialog;
import com.taltetix.utils.application;
import com.taltetix.utils.funna;
import com.taltetix.view.LoadingDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 我发布的任务：进度、置顶、查看评论、评论内容
 */
public class PhotoFragment extends Fragment implements SvipPhotoAdapter.PhotoActionListener {

    private ListView listView;
    private TextView emptyText;
    private SvipPhotoAdapter adapter;
    private LoadingDialog loadingDialog;
    /**
     * Replaced wholesale by each successful load; positions from the list view and from the
     * adapter's callbacks index into it.
     */
    private List<Entity.svipPhotolist> rows = new ArrayList<>();
    private funna userHelper = new funna();
    private Gson jsonParser = new Gson();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photo, container, false);
        listView = rootView.findViewById(R.id.listview);
        emptyText = rootView.findViewById(R.id.error_textview);
        loadingDialog = new LoadingDialog(getActivity());
        adapter = new SvipPhotoAdapter(getActivity());
        adapter.setListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row with an empty sq_order ignores clicks; the customize list goes to
                // acCustomize as a String[] extra.
                if (rows.get(position).sq_order.isEmpty()) return;
                Intent intent = new Intent(getActivity(), acCustomize.class);
                intent.putExtra("customizeCommString", rows.get(position).customize.toArray(new String[0]));
                // Started from the activity, so the result reaches the activity's
                // onActivityResult, not this fragment's; the row index travels as the request
                // code.
                getActivity().startActivityForResult(intent, position);
            }
        });
        refreshData();
        return rootView;
    }

    /** 重新读取列表（回到页面时） */
    public void refreshData() {
        // Returns before onCreateView has built the adapter, so an early call does nothing.
        if (adapter == null) return;
        String token = application.token;
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        // The ticket hashes the action, token, timestamp code, random sign and current user in
        // that order; changing any value or the order yields a different ticket.
        String ticket = AppUtils.hash("getSvipPhoto" + token + code + sign + userHelper.getUser(getActivity()));
        OkGo.<String>post(application.apiUrl + "listapi.php")
                .params("id", "getSvipPhoto")
                .params("token", token)
                .params("code", code)
                .params("sign", sign)
                .params("ticket", ticket)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // Dismissed on every outcome, whether or not reloadData showed it.
                        loadingDialog.dismiss();
                        showRows(response.body());
                    }

                    @Override
                    public void onError(Response<String> response) {
                        loadingDialog.dismiss();
                        application.MToast(getActivity(), "读取任务失败，请检查网络连接(" + response.code() + ")");
                    }
                });
    }

    /** 带加载框重新读取列表 */
    public void reloadData() {
        if (adapter == null) return;
        // Shows the loading dialog first; refreshData's callbacks dismiss it.
        loadingDialog.show(null, true);
        refreshData();
    }

    /** acCustomize 返回的评论内容（requestCode 为行号）提交到服务器，成功后重新读取列表 */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result code of 1254 with data is handled; the size check drops a result whose row
        // index no longer exists after the list was reloaded.
        if (resultCode != 1254 || data == null || requestCode >= rows.size()) return;
        String oid = rows.get(requestCode).id;
        // The returned texts are sent as one JSON array string, and that same string goes into the
        // ticket.
        String customize = jsonParser.toJson(Arrays.asList(data.getStringArrayExtra("customizeCommString")));
        String token = application.token;
        String code = Long.toString(AppUtils.getTimestamp());
        String sign = AppUtils.randomString(false, 32);
        String ticket = AppUtils.hash("upCustomize" + oid + customize + token + code + sign + userHelper.getUser(getActivity()));
        OkGo.<String>post(application.apiUrl + "order/h_commpay.php")
                .params("id", "upCustomize")
                .params("oid", oid)
                .params("customize", customize)
                .params("token", token)
                .params("code", code)
                .params("sign", sign)
                .params("ticket", ticket)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        Entity.message answer;
                        try {
                            answer = jsonParser.fromJson(response.body(), Entity.message.class);
                        } catch (Exception e) {
                            answer = null;
                        }
                        application.MToast(getActivity(), answer == null ? "保存评论内容失败" : answer.content);
                        // Reloads whether or not the server accepted the texts, so the list shows
                        // what the server holds.
                        refreshData();
                    }

                    @Override
                    public void onError(Response<String> response) {
                        application.MToast(getActivity(), "保存评论内容失败，请检查网络连接(" + response.code() + ")");
                    }
                });
    }

    private void showRows(String data) {
        Entity.svipPhoto photo;
        try {
            photo = jsonParser.fromJson(data, Entity.svipPhoto.class);
        } catch (Exception e) {
            photo = null;
        }
        // A reply that fails to parse and one with msg false both leave the old rows and list
        // untouched and only show a toast.
        if (photo == null || !photo.msg) {
            application.MToast(getActivity(), photo == null ? "读取任务失败" : photo.content);
            return;
        }
        rows = photo.data;
        // Rows go into the adapter in list order, keeping adapter positions equal to indexes into
        // rows.
        adapter.clear();
        for (Entity.svipPhotolist row : rows) {
            adapter.addItem(row.id, row.name, row.content, row.photo_image, row.time, row.sq_order, row.sq_tui, row.tui_text, row.fenlei);
        }
        adapter.notifyDataSetChanged();
        // The empty text shows only when the server returned a list with no rows.
        emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPhotoAction(int position, String photoId, int action) {
        Entity.svipPhotolist row = rows.get(position);
        // Action 2 opens the comment list; any other action opens the pin dialog.
        if (action == 2) {
            Intent intent = new Intent(getActivity(), acCheckComm.class);
            intent.putExtra("", photoId);
            startActivity(intent);
            return;
        }
        // Needs application.fansData loaded and both commTopExtraMoney and photoId as plain
        // integer text, else Integer.parseInt throws before the dialog appears.
        new TopDialog(getActivity(), row.num, row.done, Integer.parseInt(application.fansData.commTopExtraMoney), Integer.parseInt(photoId))
                .setListener(new TopDialog.TopListener() {
                    @Override
                    public void onTopSuccess() {
                        if (application.top_num > 0) application.top_num--; // the pin used a free card
                        refreshData();
                    }

                    @Override
                    public void onTopFailed(String shortfall) {
                        application.MToast(getActivity(), "能量不足，置顶还差" + shortfall + "能量");
                    }
                }).show();
    }
}
