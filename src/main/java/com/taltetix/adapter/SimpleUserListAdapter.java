/*
 * Backs a menu-style ListView whose rows come from caller-owned parallel lists of icon resource
 * ids and titles, plus a list of notice strings kept here. The row count and the ids follow
 * iconIds, so titles must be at least as long. Every notice starts empty, which hides its badge,
 * and refresh pads the notices when icons have been added and then redraws.
 */
package com.taltetix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.taltetix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 简洁用户中心Listview适配器
 */
public class SimpleUserListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Integer> iconIds;
    private List<String> titles;
    /**
     * Kept parallel to iconIds so that notices.get(position) stays in range for every row.
     */
    private List<String> notices = new ArrayList<>();

    private Context context;

    public SimpleUserListAdapter(Context context, List<Integer> iconIds, List<String> titles){
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.iconIds = iconIds;
        this.titles = titles;

        // One empty notice per icon at construction; icons added afterwards get theirs from
        // refresh.
        for (int i = 0; i < iconIds.size(); i++)
            notices.add("");
    }

    /**
     * Redraws. The icon and title lists are held by reference, so the caller's changes to them
     * appear after this call; a row added since gets its hidden notice here.
     */
    public void refresh() {
        while (notices.size() < iconIds.size()) notices.add("");
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return iconIds.size();
    }

    @Override
    public Object getItem(int position) {
        return iconIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the icon's resource id, so two rows that share an icon also share an id.
        return iconIds.get(position);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        SimpleUserListHolder holder = null;

        if (view == null){
            view = inflater.inflate(R.layout.layout_user_listview_item, null);
            holder = new SimpleUserListHolder();
            holder.titleView = view.findViewById(R.id.title);
            holder.noticeView = view.findViewById(R.id.notice);
            holder.iconView = view.findViewById(R.id.images);

            view.setTag(holder);
        }else{
            holder = (SimpleUserListHolder) view.getTag();
        }

        holder.titleView.setText(titles.get(position));
        // The title colour is set on every bind, so every row uses the fontColor resource.
        holder.titleView.setTextColor(context.getResources().getColor(R.color.fontColor));

        // The resource id goes through Glide, with ic_images_load while loading and
        // ic_images_error on failure.
        Glide.with(context).load(iconIds.get(position)).placeholder(R.drawable.ic_images_load).error(R.drawable.ic_images_error).into(holder.iconView);

        // null, "" and "0" hide the badge; any other text, such as "3", shows it.
        if (notices.get(position) != null && !notices.get(position).equals("") && !notices.get(position).equals("0")){
            holder.noticeView.setVisibility(View.VISIBLE);
            holder.noticeView.setText(notices.get(position));
        } else {
            holder.noticeView.setVisibility(View.GONE);
        }

        return view;
    }

    class SimpleUserListHolder {
        TextView titleView;
        TextView noticeView;
        ImageView iconView;
    }
}
