/*
 * Backs a list widget with rows built from in-memory resource ids and text. Callers append rows
 * through addItem, which notifies observers so the list redraws. getView inflates a row only for a
 * fresh view, caches its children in a PrivilegeHolder stored as the view's tag, and fills them
 * from the item at that position. Row ids are simply the positions.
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

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class PrivilegeAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<PrivilegeItem> items;

    /**
     * Row data; imageId is a resource id handed to Glide, and a null subTitle hides the subtitle
     * view for that row.
     */
    private class PrivilegeItem {
        int imageId;
        String title;
        String subTitle;
        String extra;
    }

    public PrivilegeAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
    }

    /**
     * Appends one row and notifies observers at once, so n calls in a row ask for n redraws;
     * passing null as subTitle hides the subtitle line.
     */
    public void addItem(int imageId, String title, String subTitle, String extra) {
        PrivilegeItem item = new PrivilegeItem();
        item.imageId = imageId;
        item.title = title;
        item.subTitle = subTitle;
        item.extra = extra;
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
        PrivilegeHolder privilegeHolder;
        // Only a fresh view is inflated and searched with findViewById; a recycled view brings its
        // holder back through getTag, which holds because every row passed back here was made by
        // this method.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_svip_tequan_item, null);
            privilegeHolder = new PrivilegeHolder();
            privilegeHolder.image = convertView.findViewById(R.id.images);
            privilegeHolder.title = convertView.findViewById(R.id.title);
            privilegeHolder.subTitle = convertView.findViewById(R.id.sub_title);
            privilegeHolder.extra = convertView.findViewById(R.id.aaa);
            convertView.setTag(privilegeHolder);
        } else {
            privilegeHolder = (PrivilegeHolder) convertView.getTag();
        }
        // Boxing the id selects Glide's resource-id load; if loading fails the error drawable is
        // shown instead.
        Glide.with(context).load(Integer.valueOf(items.get(position).imageId))
                .error(R.drawable.ic_images_error).into(privilegeHolder.image);
        privilegeHolder.title.setText(items.get(position).title);
        // Both branches set visibility because a recycled view keeps the state of the row it
        // showed before; a null-subtitle row after a row with text would otherwise keep the old
        // text visible.
        if (items.get(position).subTitle == null) {
            privilegeHolder.subTitle.setVisibility(View.GONE);
        } else {
            privilegeHolder.subTitle.setText(items.get(position).subTitle);
            privilegeHolder.subTitle.setVisibility(View.VISIBLE);
        }
        privilegeHolder.extra.setText(items.get(position).extra);

        return convertView;
    }

    class PrivilegeHolder {
        CircleImageView image;
        TextView title;
        TextView subTitle;
        TextView extra;
    }
}
