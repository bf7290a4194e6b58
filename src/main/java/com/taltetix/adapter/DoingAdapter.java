/*
 * Adapter for community activity rows, built from Entity.doingData items appended one at a time
 * with addItem. Each row loads its picture through Glide with loading and error placeholders, and
 * shows the title and end date. A tap on the whole row goes to the OnDoingClickListener set by the
 * owner; without one, taps do nothing.
 */
package com.taltetix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.taltetix.R;
import com.taltetix.entity.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 社区活动: one row per activity (picture, title, end date); a tapped row goes to the listener.
 */
public class DoingAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<Entity.doingData> items = new ArrayList<>();
    private OnDoingClickListener listener;

    public DoingAdapter(Context context, ListView listView) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setOnDoingClickListener(OnDoingClickListener listener) {
        this.listener = listener;
    }

    /**
     * Each append refreshes the list, so adding many items redraws the list once per item.
     */
    public void addItem(Entity.doingData data) {
        items.add(data);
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows are reused as they are. Every field and the click listener are set
            // again below, so no data from an earlier row shows through.
            convertView = inflater.inflate(R.layout.layout_doing_item, null);
        }
        final Entity.doingData data = items.get(position);
        Glide.with(context).load(data.images).placeholder(R.drawable.ic_images_load).error(R.drawable.ic_images_error)
                .into((ImageView) convertView.findViewById(R.id.images));
        ((TextView) convertView.findViewById(R.id.title)).setText(data.title);
        // end_time "0" marks an activity that has ended
        ((TextView) convertView.findViewById(R.id.time)).setText(data.end_time.equals("0") ? "活动已结束" : "截止：" + data.end_time);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // data is captured per bind, so a recycled row reports the item it currently
                // shows.
                if (listener != null) listener.onDoingClick(data);
            }
        });
        return convertView;
    }

    public interface OnDoingClickListener {
        void onDoingClick(Entity.doingData data);
    }
}
