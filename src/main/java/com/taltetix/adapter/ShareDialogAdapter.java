/*
 * Holds share targets as pairs of an icon resource id and a title, added through addItem, which
 * notifies observers. getView shows each as a row of image and text, reusing a recycled row
 * through the ShareHolder tag and setting both views on every bind. Positions double as item ids.
 */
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

public class ShareDialogAdapter extends BaseAdapter {

    private List<ShareItem> items;
    private Context context;
    private LayoutInflater inflater;

    private class ShareItem{
        public int icon;
        public String title;
    }

    public ShareDialogAdapter(Context context) {
        this.context = context;
        // On a new object items is still null here, so the list is always created.
        if (items == null)
            items = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    public void addItem(int icon ,String title){
        ShareItem item = new ShareItem();
        if (items==null)
            items = new ArrayList<>();
        item.icon = icon;
        item.title = title;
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
        ShareHolder shareHolder;
        if (convertView==null){
            shareHolder = new ShareHolder();
            convertView = inflater.inflate(R.layout.layout_sharedialogs_item,null);
            shareHolder.title = convertView.findViewById(R.id.title);
            shareHolder.icon = convertView.findViewById(R.id.images);
            convertView.setTag(shareHolder);
        }else shareHolder = (ShareHolder) convertView.getTag();
        shareHolder.title.setText(items.get(position).title);
        // setImageResource needs icon to be a valid drawable resource id; unlike the Glide-based
        // rows there is no error drawable to fall back on.
        shareHolder.icon.setImageResource(items.get(position).icon);
        return convertView;
    }

    private class ShareHolder{
        TextView title;
        ImageView icon;
    }
}
