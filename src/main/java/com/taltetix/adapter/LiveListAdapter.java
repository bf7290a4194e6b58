/*
 * Shows live streamers, one row each with avatar, name, label, signature and a status button;
 * addLive and clear redraw at once. When a row is bound, the entry's type selects the button's
 * background and left icon, and its status decides whether the button is enabled and what it says.
 * A tap opens the entry's intent_url through an ACTION_VIEW intent, and a toast appears if that
 * throws.
 */
package com.taltetix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.taltetix.R;
import com.taltetix.entity.Entity;
import com.taltetix.utils.application;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

//主播列表适配器
public class LiveListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Entity.liveArrlist> lives;
    private Context context;

    //构造器
    public LiveListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        lives = new ArrayList<>();
    }

    //添加
    public void addLive(Entity.liveArrlist live) {
        lives.add(live);
        notifyDataSetChanged();
    }

    //清空
    public void clear(){
        lives.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return lives.size();
    }

    @Override
    public Object getItem(int position) {
        return lives.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LiveListHolder holder = null;

        if (view == null) {
            view = inflater.inflate(R.layout.layout_user_live_item, null);
            holder = new LiveListHolder();
            holder.avatar = view.findViewById(R.id.user_images);
            holder.username = view.findViewById(R.id.username);
            holder.label = view.findViewById(R.id.label);
            holder.sign = view.findViewById(R.id.user_sign);
            holder.statusButton = view.findViewById(R.id.button1);
            view.setTag(holder);
        } else {
            holder = (LiveListHolder) view.getTag();
        }

        // ic_user_mr stands in while the avatar is loading.
        Glide.with(context).load(lives.get(position).port_image).placeholder(R.drawable.ic_user_mr).into(holder.avatar);
        holder.username.setText(lives.get(position).username);
        holder.label.setText(lives.get(position).label);
        holder.sign.setText(lives.get(position).sign);

        // Only type 1 takes this branch; any other value, for example 0 or 2, gets
        // bg_douyin_button and ic_douyin_30.
        if (lives.get(position).type == 1) {
            holder.statusButton.setBackgroundResource(R.drawable.bg_gifshow_button);

            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_gifshow_30);
            // setCompoundDrawables draws with the bounds already set on the drawable, so they are
            // set here to its minimum size; without bounds the icon would not appear.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            holder.statusButton.setCompoundDrawables(drawable, null, null, null);
        } else {
            holder.statusButton.setBackgroundResource(R.drawable.bg_douyin_button);

            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_douyin_30);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            holder.statusButton.setCompoundDrawables(drawable, null, null, null);
        }

        // Both branches set enabled state and text, so a recycled row never keeps the previous
        // entry's state; status 1 enables the button with a fixed label, and any other status
        // disables it and shows start_time_text.
        if (lives.get(position).status == 1) {
            holder.statusButton.setEnabled(true);
            holder.statusButton.setText("观看直播");
        } else {
            holder.statusButton.setEnabled(false);
            holder.statusButton.setText(lives.get(position).start_time_text);
        }

        // A disabled button does not fire clicks, so in practice this runs only for rows with
        // status 1.
        holder.statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startActivity throws ActivityNotFoundException when no app handles the URI; any
                // exception thrown in this block ends in the toast instead of a crash.
                try {
                    Uri uri = Uri.parse(lives.get(position).intent_url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                } catch (Exception e) {
                    application.MToast(context, "无法打开应用，你是否已安装了快手？");
                }
            }
        });

        return view;
    }

    class LiveListHolder {
        CircleImageView avatar;
        TextView username;
        TextView label;
        TextView sign;
        Button statusButton;
    }
}
