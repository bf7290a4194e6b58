/*
 * Keeps no list of its own: count, items and rows all read application.lishi_kwaiuser directly.
 * The owner must therefore call notifyDataSetChanged after changing that list. Row views keep
 * their lookups in a ViewHolder, and getAccount gives the owner the kwaiuser of a tapped row.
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
import com.taltetix.utils.application;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Rows of the history dialog: the accounts logged in on this device, read from
 * application.lishi_kwaiuser each time the list draws.
 */
public class HistoryAccountAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;

    public HistoryAccountAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * The kwaiuser of the row, as the login request sends it.
     */
    public String getAccount(int position) {
        // Indexes the shared list at call time, so a position is valid only if the list hasn't
        // shrunk since the row was drawn.
        return application.lishi_kwaiuser.get(position).kwaiuser;
    }

    @Override
    public int getCount() {
        return application.lishi_kwaiuser.size();
    }

    @Override
    public Object getItem(int position) {
        return application.lishi_kwaiuser.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.layout_lishi_dialog_item, null);
            holder.titleText = view.findViewById(R.id.title);
            holder.subTitleText = view.findViewById(R.id.sub_title);
            holder.avatarImage = view.findViewById(R.id.images);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Entity.lishiKwaiData item = application.lishi_kwaiuser.get(position);
        // The default user image shows until the avatar has loaded.
        Glide.with(context).load(item.user_images).placeholder(R.drawable.ic_user_mr).into(holder.avatarImage);
        holder.titleText.setText(item.username);
        // The subtitle labels kwaiuser as the user's Kwai ID.
        holder.subTitleText.setText("快手ID：" + item.kwaiuser);
        return view;
    }

    private class ViewHolder {
        TextView titleText;
        TextView subTitleText;
        CircleImageView avatarImage;
    }
}
