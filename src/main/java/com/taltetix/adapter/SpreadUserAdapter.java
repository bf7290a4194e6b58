/*
 * Lists promotion records, each with an avatar, a username and a time, built from loose values
 * passed to addRecord, which redraws after every add. The adapter keeps the ListView it serves so
 * that, when the tenth record arrives, it can attach a footer with a notice text that cannot be
 * selected.
 */
package com.taltetix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.taltetix.R;
import com.taltetix.entity.Entity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 推广记录适配器
 */
public class SpreadUserAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Entity.spreadUserArrData> records;
    /**
     * Held only so that addRecord can attach the footer.
     */
    private ListView listView;
    private Context context;

    public SpreadUserAdapter(Context context, ListView listView){
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.listView = listView;
        records = new ArrayList<>();
    }

    public void addRecord(String avatar, String username, String time) {
        Entity.spreadUserArrData record = new Entity.spreadUserArrData();
        record.images = avatar;
        record.username = username;
        record.time = time;

        records.add(record);

        // 只在达到阈值时添加一次页脚
        if (records.size() == 10) {
            View footerView = inflater.inflate(R.layout.layout_listview_footer1, null);
            ((TextView) footerView.findViewById(R.id.textview)).setText("仅展示最近的30条记录");
            // null data and false make the footer a non-selectable row that is not counted as an
            // item.
            listView.addFooterView(footerView, null, false);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position; records are only appended, so ids never shift.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        SpreadUserHolder holder = null;

        if (view == null) {
            view = inflater.inflate(R.layout.layout_user_spread_item, null);
            holder = new SpreadUserHolder();
            holder.titleView = view.findViewById(R.id.title);
            holder.timeView = view.findViewById(R.id.time);
            holder.avatar = view.findViewById(R.id.images);

            view.setTag(holder);
        } else {
            holder = (SpreadUserHolder) view.getTag();
        }

        holder.titleView.setText(records.get(position).username);
        holder.timeView.setText(records.get(position).time);
        // ic_images_error stands in while the avatar is loading.
        Glide.with(context).load(records.get(position).images).placeholder(R.drawable.ic_images_error).into(holder.avatar);

        return view;
    }

    class SpreadUserHolder {
        TextView titleView;
        TextView timeView;
        CircleImageView avatar;
    }
}
