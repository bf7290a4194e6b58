/*
 * Backs a list view with rows of Entity.treasureList, each showing a user avatar, the username and
 * the people count. Callers fill it with addItem or empty it with clear and must call
 * notifyDataSetChanged themselves, since neither method does.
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

public class TreasureAdapter2 extends BaseAdapter {
    private List<Entity.treasureList> items;
    private LayoutInflater inflater;
    private Context context;

    public TreasureAdapter2(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = new ArrayList<>();
    }

    public void addItem(Entity.treasureList item) {
        items.add(item);
    }

    public void clear() {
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
        // The row id is the position, so ids do not stay with an item when items are added or
        // cleared.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        // A recycled row reuses the ViewHolder stored in its tag, so findViewById runs only when a
        // row is first inflated.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.layout_lishi_dialog_item, null);
            viewHolder.titleText = view.findViewById(R.id.title);
            viewHolder.subTitleText = view.findViewById(R.id.sub_title);
            viewHolder.avatarImage = view.findViewById(R.id.images);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        Glide.with(context).load(items.get(position).userImages).placeholder(R.drawable.ic_user_mr).into(viewHolder.avatarImage);
        viewHolder.titleText.setText(items.get(position).username);
        // Appending "" passes a String to setText, so a numeric people value is shown as text
        // rather than taken as a resource id.
        viewHolder.subTitleText.setText(items.get(position).people + "");
        return view;
    }

    private class ViewHolder {
        TextView titleText;
        TextView subTitleText;
        CircleImageView avatarImage;
    }
}
