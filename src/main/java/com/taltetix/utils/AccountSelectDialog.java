/*
 * Shows a list of accounts as a sheet along the bottom of the screen and reports the one the user
 * taps. The constructor builds an inner styled Dialog, inflates the list layout once and attaches
 * a single adapter. Each show() refills that adapter with a main-account entry built from
 * application fields, followed by every entry of application.small, and then installs the click
 * handler. The inner dialog is the one that appears on screen; this code never shows the Dialog
 * this class extends.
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
import com.taltetix.adapter.SelectAccountAdapter;
import com.taltetix.entity.Entity;

public class AccountSelectDialog extends Dialog {
    private Context context;
    /**
     * Styled dialog that is actually displayed; every show and dismiss call in this class goes to
     * it, not to this object.
     */
    private Dialog dialog;
    private View contentView;
    
    private ListView listView;
    private SelectAccountAdapter adapter;

    private AccountListener listener;

    public AccountSelectDialog(Context context) {
        super(context);this.context = context;
        dialog = new Dialog(context, R.style.buttonDialog);

        // 加载视图
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_select_account_dialog, null);
        dialog.setContentView(contentView);
        dialog.getWindow().setDimAmount(0.3f);

        // 布局参数
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Full width and content height, together with bottom gravity, lay the list out as a sheet
        // along the bottom edge.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        
        // 布局中的组件实例化
        listView = contentView.findViewById(R.id.listview);
        adapter = new SelectAccountAdapter(context);

        // 加载适配器
        listView.setAdapter(adapter);
    }
    public AccountSelectDialog setAccountListener(AccountListener listener) {
        this.listener = listener;
        return this;
    }
    @Override
    public void show(){

        // 添加主账户
        Entity.smallData main = new Entity.smallData();
        main.kwai_user = application.kwaiuser;
        main.userid = 0;
        main.zhu = 1;
        main.username = application.username;
        main.userport = application.userPort;

        dialog.show();
        // Clearing first keeps repeated show() calls from stacking duplicate rows. The main entry
        // then always sits at position 0, followed by the sub-accounts in list order.
        adapter.clear();
        adapter.addItem(main);

        // 添加子账户到适配器
        for (int i = 0; i < application.small.size(); i++) {
            adapter.addItem(application.small.get(i));
        }

        // 设置列表点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no listener a tap does nothing and the dialog stays open; otherwise the
                // tapped item is passed on and the dialog closes.
                if (listener != null){
                    listener.onAccountSelected(adapter.getSmallData(position));
                    dialog.dismiss();
                }
            }
        });
    }

    public interface AccountListener {
        void onAccountSelected(Entity.smallData account);
    }
}
