/*
 * Lists Entity.itemData tasks as rows with an image, a fixed logo, a title, a content line and a
 * button. addItem appends without notifying, so callers add entries and then call
 * notifyDataSetChanged. getView picks the button and content text by the entry's ad flag and wires
 * the button to the TaskClickListener, passing the row index together with the entry's own
 * position, ad, type and content fields.
 */
package com.taltetix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.taltetix.R;
import com.taltetix.entity.Entity;

import java.util.ArrayList;
import java.util.List;

public class TaskAdapter extends BaseAdapter {
    private Context context;
    private ListView listView;
    private LayoutInflater inflater;
    private List<Entity.itemData> items;
    private TaskClickListener listener;

    public TaskAdapter(Context context, ListView listView) {
        this.context = context;
        this.listView = listView;
        // On a new object items is still null here, so the list is always created.
        if (items == null)
            items = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    public void setListener(TaskClickListener listener) {
        this.listener = listener;
    }

    /**
     * Appends without notifying observers; the row appears only after notifyDataSetChanged.
     */
    public void addItem(Entity.itemData itemData){
        items.add(itemData);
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
        TaskHolder taskHolder;
        if (convertView==null){
            taskHolder = new TaskHolder();
            convertView = inflater.inflate(R.layout.layout_task_item,null);
            taskHolder.images = convertView.findViewById(R.id.images);
            taskHolder.logo = convertView.findViewById(R.id.logo);
            taskHolder.title = convertView.findViewById(R.id.title);
            taskHolder.content = convertView.findViewById(R.id.content);
            taskHolder.button = convertView.findViewById(R.id.button);
            convertView.setTag(taskHolder);
        }else taskHolder = (TaskHolder) convertView.getTag();
        // Every bind makes the row visible, so a recycled view shows whatever visibility it
        // carried before.
        convertView.setVisibility(View.VISIBLE);

        Glide.with(context).load(items.get(position).images)
                .error(R.drawable.ic_images_error).placeholder(R.drawable.ic_images_load)
                .into(taskHolder.images);
        // The logo is the same drawable for every row; Integer.valueOf selects Glide's resource-id
        // load.
        Glide.with(context).load(Integer.valueOf(R.drawable.ic_task_match)).error(R.drawable.ic_images_error)
                .placeholder(R.drawable.ic_images_load).into(taskHolder.logo);
        // When ad is false the button gets a fixed label and sub_title is wrapped in fixed text,
        // so a sub_title of 20 shows the prefix, then 20, then the suffix. When ad is true the
        // button shows btn_title and the content shows sub_title unchanged. Both branches set both
        // views, which resets recycled rows.
        if (!(items.get(position).ad)){
            taskHolder.button.setText("获取任务");
            taskHolder.content.setText("任务奖励："+items.get(position).sub_title+"能量");
        }else {
            taskHolder.button.setText(items.get(position).btn_title);
            taskHolder.content.setText(items.get(position).sub_title);
        }
        taskHolder.title.setText(items.get(position).title);

        // Rebuilt on each bind so position matches the row now shown; the entry's fields are read
        // at tap time, and taps are dropped while no listener is set.
        taskHolder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null)
                    listener.onTaskAction(position,items.get(position).position,
                            items.get(position).ad,items.get(position).type,items.get(position).content);
            }
        });
        return convertView;
    }

    public interface TaskClickListener{
        /**
         * rowPosition is the row index in this adapter. position is the entry's stored position
         * value.
         */
        void onTaskAction(int rowPosition,int position,boolean isAd,int type, Entity.doingContentJson content);
    }

    private class TaskHolder{
        ImageView images;
        ImageView logo;
        TextView title;
        TextView content;
        Button button;
    }
}
