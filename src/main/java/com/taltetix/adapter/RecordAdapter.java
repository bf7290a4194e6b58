/*
 * Holds energy records in arrival order and shows each as a row of title, content, time and signed
 * amount. addItem and clearItems only change the list, so the caller must call
 * notifyDataSetChanged after a batch for the list view to update.
 */
package com.taltetix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltetix.R;
import com.taltetix.entity.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the energy record: what changed the balance, when, and by how much (spending in red).
 */
public class RecordAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Entity.moneyRecordData> records = new ArrayList<>();

    public RecordAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void addItem(Entity.moneyRecordData record) {
        records.add(record);
    }

    public void clearItems() {
        records.clear();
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
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.layout_money_record_item, null);
        }
        Entity.moneyRecordData record = records.get(position);
        ((TextView) view.findViewById(R.id.title)).setText(record.title);
        ((TextView) view.findViewById(R.id.content)).setText(record.content);
        ((TextView) view.findViewById(R.id.time)).setText(record.time);
        TextView moneyView = view.findViewById(R.id.money);
        // Positive amounts get a plus sign and others print as they are: 5 shows +5, 0 shows 0, -3
        // shows -3.
        moneyView.setText(record.money > 0 ? "+" + record.money : Integer.toString(record.money));
        // Only negative amounts are red; zero and gains both take the green colour.
        moneyView.setTextColor(record.money < 0 ? Color.parseColor("#F44336") : Color.parseColor("#4CAF50"));
        return view;
    }
}
