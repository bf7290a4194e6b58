package com.taltetix.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.taltetix.R;
import com.taltetix.activity.acSubscribe;
import com.taltetix.entity.Entity;
import com.taltetix.utils.application;

import java.util.ArrayList;
import java.util.List;

/**
 * 可发布的任务类型（application.sortData 中 v 不为 0 的项），点击开始发布
 */
public class NewTaskAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Entity.sortDataList> items = new ArrayList<>();

    public NewTaskAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        if (application.sortData != null) {
            for (Entity.sortData sort : application.sortData) {
                for (Entity.sortDataList item : sort.data) {
                    if (item.v != 0) items.add(item);
                }
            }
        }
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
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) view = inflater.inflate(R.layout.layout_new_task_item, null);
        final Entity.sortDataList item = items.get(position);
        Glide.with(context).load(item.images).placeholder(R.drawable.ic_images_load).error(R.drawable.ic_images_error)
                .into((ImageView) view.findViewById(R.id.images));
        ((TextView) view.findViewById(R.id.title)).setText(item.name);
        ((TextView) view.findViewById(R.id.price)).setText(item.h_price);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, acSubscribe.class);
                intent.putExtra("sid", item.id);
                intent.putExtra("title", item.name);
                context.startActivity(intent);
            }
        });
        return view;
    }
}
