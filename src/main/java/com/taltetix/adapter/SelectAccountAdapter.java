/*
 * Lists Entity.smallData entries as rows with a zhu badge, a username, the kwai_user text and an
 * avatar loaded by Glide. addItem appends and notifies observers, while clear empties the list
 * without notifying. getSmallData returns the stored entry so a caller can act on a tapped row.
 * getView reuses recycled rows through a SelectAccountHolder kept as the view's tag.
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

public class SelectAccountAdapter extends BaseAdapter {

    private List<Entity.smallData> items;
    private LayoutInflater inflater;
    private Context context;

    public SelectAccountAdapter(Context context) {
        this.context = context;
        if (items == null)
            items = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    public void addItem(Entity.smallData smallData){
        items.add(smallData);
        notifyDataSetChanged();
    }

    /**
     * Returns the list element itself, so changes the caller makes to its fields show on the next
     * redraw.
     */
    public Entity.smallData getSmallData(int position){
        return items.get(position);
    }

    /**
     * Does not notify observers; the list redraws only after addItem or notifyDataSetChanged.
     */
    public void clear(){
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
    public View getView(int position, View convertView, ViewGroup parent) {
        SelectAccountHolder holder;
        if (convertView==null){
            holder = new SelectAccountHolder();
            convertView = inflater.inflate(R.layout.layout_select_account_dialog_item,null);
            holder.zhuBadge = convertView.findViewById(R.id.zhu);
            holder.username = convertView.findViewById(R.id.username);
            holder.uniqueId = convertView.findViewById(R.id.unique_id);
            holder.userImage = convertView.findViewById(R.id.user_images);
            convertView.setTag(holder);
        }else {
            holder = (SelectAccountHolder) convertView.getTag();
        }
        // Only zhu equal to 1 shows the badge; both branches set visibility so a recycled row does
        // not keep the previous row's badge.
        if (items.get(position).zhu==1)
            holder.zhuBadge.setVisibility(View.VISIBLE);
        else
            holder.zhuBadge.setVisibility(View.GONE);
        holder.username.setText(items.get(position).username);
        // The fixed prefix is joined to kwai_user as it stands.
        holder.uniqueId.setText("快手号："+items.get(position).kwai_user);
        Glide.with(context).load(items.get(position).userport)
                .placeholder(R.drawable.ic_user_mr).into(holder.userImage);

        return convertView;
    }

    private class SelectAccountHolder{
        TextView zhuBadge;
        TextView username;
        TextView uniqueId;
        CircleImageView userImage;
    }
}
