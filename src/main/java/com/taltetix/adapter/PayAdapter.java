package com.taltetix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltetix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The pay ways of PayDialog: icon, name and type (wxpay, alipay, qqpay), in the order added.
 */
public class PayAdapter extends BaseAdapter {

    private List<PayItem> items = new ArrayList<>();
    private LayoutInflater inflater;

    private class PayItem {
        public int icon;
        public String name;
        public String type;
    }

    public PayAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void addItem(int icon, String name, String type) {
        PayItem item = new PayItem();
        item.icon = icon;
        item.name = name;
        item.type = type;
        items.add(item);
        notifyDataSetChanged();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        PayHolder holder;
        if (convertView == null) {
            holder = new PayHolder();
            convertView = inflater.inflate(R.layout.layout_sharedialogs_item, null);
            holder.name = (TextView) convertView.findViewById(R.id.title);
            holder.icon = (ImageView) convertView.findViewById(R.id.images);
            convertView.setTag(holder);
        } else holder = (PayHolder) convertView.getTag();
        holder.name.setText(items.get(position).name);
        holder.icon.setImageResource(items.get(position).icon);
        return convertView;
    }

    private class PayHolder {
        TextView name;
        ImageView icon;
    }
}
