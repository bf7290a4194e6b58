/*
 * Backs a user-centre menu from caller-owned parallel lists of icon ids and titles, plus notice
 * strings kept here that all start empty. setNotice replaces one notice and redraws; a notice that
 * is null, empty or "0" hides its badge. The row titled "多号管理" gets the fontColor resource, and
 * every other title gets a fixed hex colour.
 */
package com.taltetix.adapter;

import android.content.Context;
import android.graphics.Color;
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
 * 用户中心Listview适配器
 */
public class UserListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Integer> iconIds;
    private List<String> titles;
    private List<String> notices = new ArrayList<>();

    private Context context;

    public UserListAdapter(Context context, List<Integer> iconIds, List<String> titles) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.iconIds = iconIds;
        this.titles = titles;

        // Sized to iconIds at construction, so setNotice and getView expect no more rows than
        // that.
        for (int i = 0; i < iconIds.size(); i++)
            notices.add("");
    }

    public void setNotice(int index, String notice) {
        // set replaces the slot rather than inserting; an index outside 0..size-1 throws
        // IndexOutOfBoundsException.
        notices.set(index, notice);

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
        // The icon's resource id doubles as the row id, so rows that share an icon share an id.
        return iconIds.get(position);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        UserListHolder holder = null;

        if (view == null) {
            view = inflater.inflate(R.layout.layout_user_listview_item, null);
            holder = new UserListHolder();
            holder.titleView = view.findViewById(R.id.title);
            holder.noticeView = view.findViewById(R.id.notice);
            holder.iconView = view.findViewById(R.id.images);

            view.setTag(holder);
        } else {
            holder = (UserListHolder) view.getTag();
        }

        // For example, setNotice(2, "5") shows a badge reading 5 on row 2, and setNotice(2, "0")
        // hides it again.
        if (notices.get(position) != null && !notices.get(position).equals("") && !notices.get(position).equals("0")) {
            holder.noticeView.setVisibility(View.VISIBLE);
            holder.noticeView.setText(notices.get(position));
        } else {
            holder.noticeView.setVisibility(View.GONE);
        }

        // The match is exact and case-sensitive, and both branches set a colour, so a recycled row
        // never keeps the wrong one.
        if ((titles.get(position)).equals("多号管理")) {
            holder.titleView.setTextColor(context.getResources().getColor(R.color.fontColor));
        } else {
            holder.titleView.setTextColor(Color.parseColor("#F44336"));
        }
        holder.titleView.setText(titles.get(position));

        // Glide shows ic_images_load while loading and ic_images_error if the resource fails.
        Glide.with(context).load(iconIds.get(position)).placeholder(R.drawable.ic_images_load).error(R.drawable.ic_images_error).into(holder.iconView);
        return view;
    }

    class UserListHolder {
        TextView titleView;
        TextView noticeView;
        ImageView iconView;
    }
}
