/*
 * Supplies a ListView with plain strings, one TextView per row. Each mutator redraws on its own:
 * addItem and removeItem call notifyDataSetChanged, and clear calls notifyDataSetInvalidated.
 * getItems copies the current strings out as an array.
 */
package com.taltetix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltetix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义文本列表Listview的Adapter
 */
public class CustomizeAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<String> items;

    private Context context;

    public CustomizeAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
    }

    public void addItem(String item) {
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * The check compares content through String.equals; addItem itself accepts duplicates, so this
     * is how a caller can tell whether a string is already listed.
     */
    public boolean containsItem(String item) {
        return items.contains(item);
    }

    public String[] getItems() {
        // The result is a new array, so changing it leaves the adapter's list untouched.
        return items.toArray(new String[items.size()]);
    }

    /**
     * index must be in range, or ArrayList throws IndexOutOfBoundsException.
     */
    public void removeItem(int index) {
        items.remove(index);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        // Invalidated rather than changed tells the ListView that the old data is no longer valid
        // at all.
        notifyDataSetInvalidated();
    }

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

    public View getView(final int position, View view, ViewGroup parent) {
        CustomizeHolder holder = null;

        if (view == null) {
            holder = new CustomizeHolder();
            view = this.inflater.inflate(R.layout.layout_customize_item, null);
            holder.titleView = view.findViewById(R.id.title);

            view.setTag(holder);
        } else {
            holder = (CustomizeHolder) view.getTag();
        }

        // The single TextView is rewritten on every bind, so a recycled row never keeps its old
        // text.
        holder.titleView.setText(items.get(position));

        return view;
    }

    private class CustomizeHolder {
        TextView titleView;
    }
}
