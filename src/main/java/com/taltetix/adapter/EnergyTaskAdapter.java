/*
 * Adapter for the energy task list. The owner appends rows with addItem, then changes a row's
 * button by position through setButtonText or setButtonEnabled. Each change calls
 * notifyDataSetChanged, so the list redraws itself. Row views are cached in a TaskHolder on first
 * inflation. A button tap reports only its row position to the OnItemButtonClickListener, so the
 * owner maps positions back to tasks by the order it added them.
 */
package com.taltetix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltetix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 免费能量任务列表：每行一个任务和它的按钮；改动后自己刷新列表
 */
public class EnergyTaskAdapter extends BaseAdapter {

    private List<TaskItem> items = new ArrayList<>();
    private LayoutInflater inflater;
    private OnItemButtonClickListener listener;

    /**
     * Row state; buttonText and enabled are the only fields changed after a row is added.
     */
    private class TaskItem {
        int icon;
        String title, reward, buttonText, description;
        boolean enabled;
    }

    public EnergyTaskAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void addItem(int icon, String title, String reward, String buttonText, String description, boolean enabled) {
        TaskItem item = new TaskItem();
        item.icon = icon;
        item.title = title;
        item.reward = reward;
        item.buttonText = buttonText;
        item.description = description;
        item.enabled = enabled;
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * position must be a row that was added, or the list lookup throws.
     */
    public void setButtonText(int position, String text) {
        items.get(position).buttonText = text;
        notifyDataSetChanged();
    }

    public void setButtonEnabled(int position, boolean enabled) {
        items.get(position).enabled = enabled;
        notifyDataSetChanged();
    }

    public void setOnItemButtonClickListener(OnItemButtonClickListener listener) {
        this.listener = listener;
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
        TaskHolder holder;
        if (convertView == null) {
            // Inflated against parent without attaching to it, so the layout's own size params
            // apply.
            convertView = inflater.inflate(R.layout.layout_energy_task_item, parent, false);
            holder = new TaskHolder();
            holder.icon = convertView.findViewById(R.id.images);
            holder.title = convertView.findViewById(R.id.title);
            holder.reward = convertView.findViewById(R.id.reward);
            holder.description = convertView.findViewById(R.id.content);
            holder.button = convertView.findViewById(R.id.button);
            convertView.setTag(holder);
        } else {
            // Recycled rows reuse the lookups saved in their holder.
            holder = (TaskHolder) convertView.getTag();
        }
        TaskItem item = items.get(position);
        holder.icon.setImageResource(item.icon);
        holder.title.setText(item.title);
        holder.reward.setText(item.reward);
        holder.description.setText(item.description);
        holder.button.setText(item.buttonText);
        // A disabled button ignores taps, so the listener hears only from enabled rows.
        holder.button.setEnabled(item.enabled);
        // A new listener is set on every bind, so the captured position is the row shown now, not
        // the row the view was first made for.
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemButtonClick(position);
                }
            }
        });
        return convertView;
    }

    private class TaskHolder {
        ImageView icon;
        TextView title, reward, description;
        Button button;
    }

    public interface OnItemButtonClickListener {
        void onItemButtonClick(int position);
    }
}
