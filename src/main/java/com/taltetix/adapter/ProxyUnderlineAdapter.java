/*
 * Lists downline users: avatar, name, a user-ID line and a registration-time line, with an
 * earnings line only when the amount is non-zero. addItem redraws immediately, but clear only
 * empties the list and leaves the redraw to the caller. money must be numeric text, because it is
 * parsed as a float on every bind.
 */
package com.taltetix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.taltetix.R;
import com.taltetix.entity.Entity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

//我的下线适配器
public class ProxyUnderlineAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Entity.proxyUnderData> items;
    private Context context;

    //构造器
    public ProxyUnderlineAdapter(Context context) {
        this.context = context;
        // items has no initializer, so this always creates the list.
        if (items == null) {
            items = new ArrayList<>();
        }
        inflater = LayoutInflater.from(context);
    }

    //添加
    public void addItem(Entity.proxyUnderData user) {
        items.add(user);
        notifyDataSetChanged();
    }

    //清空
    public void clear() {
        // No notify follows, so the ListView keeps its old count until the caller redraws.
        items.clear();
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
    public View getView(final int position, View view, ViewGroup parent) {
        ProxyUnderlineHolder holder = null;

        if (view == null) {
            holder = new ProxyUnderlineHolder();
            view = inflater.inflate(R.layout.layout_proxy_underline_item, null);
            holder.avatar = view.findViewById(R.id.user_images);
            holder.moneyView = view.findViewById(R.id.money);
            holder.usernameView = view.findViewById(R.id.username);
            holder.contentView = view.findViewById(R.id.content);
            holder.timeView = view.findViewById(R.id.time);

            view.setTag(holder);
        } else {
            holder = (ProxyUnderlineHolder) view.getTag();
        }

        // ic_user_mr is shown while the avatar loads.
        Glide.with(context).load(items.get(position).userport).placeholder(R.drawable.ic_user_mr).into(holder.avatar);
        holder.usernameView.setText(items.get(position).username);
        // Fixed prefixes label the raw userid and zc_time values taken from the entry.
        holder.contentView.setText("用户ID：" + items.get(position).userid);
        holder.timeView.setText("注册时间：" + items.get(position).zc_time);
        // Any zero amount ("0", "0.00") hides the earnings. "1.5" gives 收益1.5元.
        if (Float.parseFloat(items.get(position).money) == 0) {
            holder.moneyView.setVisibility(View.GONE);
        } else {
            // Visibility is set in both branches because a recycled row may still be hidden or
            // shown from its previous entry.
            holder.moneyView.setVisibility(View.VISIBLE);
            holder.moneyView.setText("收益" + items.get(position).money + "元");
        }

        return view;
    }

    private class ProxyUnderlineHolder {
        CircleImageView avatar;
        TextView moneyView;
        TextView usernameView;
        TextView contentView;
        TextView timeView;
    }
}
