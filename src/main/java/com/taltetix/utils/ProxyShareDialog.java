/*
 * Presents five share targets in a bottom sheet and reports the tapped position to a listener. The
 * constructor builds parallel icon and label lists in matching order. show() inflates a new layout
 * into an inner styled dialog, fills a fresh adapter from those lists and wires up item clicks.
 * The listener gets this object back so it can close the sheet through dismiss(), which targets
 * the inner dialog; tapping alone does not close it.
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

public class ProxyShareDialog extends Dialog {
    
    private Context context;
    private Dialog dialog;
    private View contentView;
    private ListView listView;
    private ShareDialogAdapter adapter;
    private ProxyShareListener listener;
    private List<Integer> iconResIds; // 存储分享平台图标
    /**
     * Parallel to iconResIds: entry i labels icon i. List positions follow this order, so position
     * 4 is the link-copy entry.
     */
    private List<String> labels;

    public ProxyShareDialog(Context context) {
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

        labels.add("发送到微信好友");
        labels.add("发送到朋友圈");
        labels.add("发送到QQ群聊");
        labels.add("发送到QQ空间");
        labels.add("复制推广链接");
    }

    /**
     * Returns this for chaining; while no listener is set, taps are ignored.
     */
    public ProxyShareDialog setSelectListener(ProxyShareDialog.ProxyShareListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void show() {
        // 加载分享对话框布局
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_proxy_share_dialogs, null);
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
                    listener.onItemSelected(position, ProxyShareDialog.this);
                }
            }
        });
    }

    @Override
    public void dismiss() {
        // Overridden so that callers closing this object close the inner dialog that is actually
        // on screen.
        dialog.dismiss();
    }

    public interface ProxyShareListener {
        void onItemSelected(int position, ProxyShareDialog dialog);
    }
}
