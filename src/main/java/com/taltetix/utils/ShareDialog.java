/*
 * Shows five sharing destinations as a bottom sheet and passes the tapped row's position to a
 * ShareListener. The constructor stores icons and labels in two lists built in the same order.
 * Each show() inflates the layout anew, attaches a new adapter filled from those lists and sets
 * the click handler. Closing is left to the listener, which receives this dialog and can call
 * dismiss() to close the inner dialog.
 */
package com.taltetix.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.taltetix.R;
import com.taltetix.adapter.ShareDialogAdapter;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends Dialog {

    private Context context;
    private Dialog dialog;
    private View contentView;
    private ListView listView;
    private ShareDialogAdapter adapter;
    private ShareListener listener;
    private List<Integer> iconResIds; // 存储分享平台图标
    /**
     * Kept index-aligned with iconResIds. The reported position follows this order, so 0 is the
     * first share target and 4 is the link-copy row.
     */
    private List<String> labels;

    public ShareDialog(Context context) {
        super(context);
        this.context = context;
        dialog = new Dialog(context, R.style.buttonDialog);

        // 设置分享平台图标和标签
        iconResIds = new ArrayList<>();
        labels = new ArrayList<>();
        iconResIds.add(R.drawable.ic_share_wx);
        iconResIds.add(R.drawable.ic_share_timeline);
        iconResIds.add(R.drawable.ic_share_qq);
        iconResIds.add(R.drawable.ic_share_qzone);
        iconResIds.add(R.drawable.ic_share_url);

        labels.add("分享到微信好友");
        labels.add("分享到朋友圈");
        labels.add("分享到QQ群聊");
        labels.add("分享到QQ空间");
        labels.add("复制链接");
    }

    /**
     * Replaces any earlier listener. The click handler reads the field at tap time, so a listener
     * set after show() is still used.
     */
    public ShareDialog setShareListener(ShareListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void show() {
        // 加载分享对话框布局
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_sharedialogs, null);
        dialog.setContentView(contentView);
        dialog.getWindow().setDimAmount(0.3f);
        
        // 获取列表视图并加载适配器
        listView = contentView.findViewById(R.id.listview);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        dialog.show();

        adapter = new ShareDialogAdapter(context);
        listView.setAdapter(adapter);

        // 添加分享平台
        for (int i = 0; i < iconResIds.size(); i++) {
            adapter.addItem(iconResIds.get(i), labels.get(i));
        }
        
        // 设置列表项点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onItemSelected(position, ShareDialog.this);
                }
            }
        });
    }

    @Override
    public void dismiss() {
        // Targets the inner dialog, which is the one show() displays.
        dialog.dismiss();
    }

    public interface ShareListener {
        void onItemSelected(int position, ShareDialog dialog);
    }
}
