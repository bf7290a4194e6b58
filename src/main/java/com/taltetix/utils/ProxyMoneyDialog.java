/*
 * Offers two choices in a bottom sheet and hands the tapped position to a listener. The
 * constructor fills two parallel lists, icons and labels, whose indexes line up. show() inflates a
 * fresh layout into an inner styled dialog, sets the stored title, creates a new adapter and adds
 * one row per icon. The listener receives this object so it can call dismiss(), which closes the
 * inner dialog; a tap by itself leaves the dialog open.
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
import android.widget.TextView;

import com.taltetix.R;
import com.taltetix.adapter.ShareDialogAdapter;

import java.util.ArrayList;
import java.util.List;

public class ProxyMoneyDialog extends Dialog {

    private Context context;
    private Dialog dialog;
    private View contentView;
    private ListView listView;
    private ShareDialogAdapter adapter;
    private ProxyMoneyListener listener;
    private List<Integer> iconResIds;
    private List<String> labels;
    private TextView titleView;
    /**
     * Defaults to empty, so the title view shows no text unless setDialogTitle runs before show().
     */
    private String title = "";

    public ProxyMoneyDialog(Context context) {
        super(context);
        this.context = context;
        dialog = new Dialog(context, R.style.buttonDialog);

        // 设置选项图标和标签
        iconResIds = new ArrayList<>();
        labels = new ArrayList<>();
        iconResIds.add(R.drawable.ic_proxy_or_money);
        iconResIds.add(R.drawable.ic_proxy_or_atm);
        labels.add("兑换社区能量 [推荐]");
        labels.add("提现到微信/支付宝");
    }

    public ProxyMoneyDialog setSelectListener(ProxyMoneyListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The title is only stored here and show() reads it, so a title set while the dialog is open
     * appears on the next show().
     */
    public ProxyMoneyDialog setDialogTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public void show() {
        // 加载对话框布局
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_sharedialogs, null);
        dialog.setContentView(contentView);
        dialog.getWindow().setDimAmount(0.3f);

        // 获取列表视图和标题
        listView = contentView.findViewById(R.id.listview);
        titleView = contentView.findViewById(R.id.title);

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        dialog.show();

        // A new adapter on each show() keeps rows from piling up across repeated calls.
        adapter = new ShareDialogAdapter(context);
        listView.setAdapter(adapter);
        titleView.setText(title);

        // 添加选项
        for (int i = 0; i < iconResIds.size(); i++) {
            adapter.addItem(iconResIds.get(i), labels.get(i));
        }

        // 设置列表项点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onItemSelected(position, ProxyMoneyDialog.this);
                }
            }
        });
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }

    public interface ProxyMoneyListener {
        void onItemSelected(int position, ProxyMoneyDialog dialog);
    }
}
