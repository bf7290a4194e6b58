/*
 * Keeps the energy packs in the order added and turns each into a row: energy as title, the
 * nonzero gifts as subtitle, the price on the button. A click builds the pay heading from the same
 * pack and passes it, with the row position and price, to the one listener set; with no listener
 * set, clicks do nothing.
 */
package com.taltetix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.taltetix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The energy packs of acPay: energy, price in yuan, extra energy, tokens and top cards; each row's
 * button reports the pack's price and the pay dialog's heading for it.
 */
public class PayListAdapter extends BaseAdapter {

    private List<PayItem> items = new ArrayList<>();
    private LayoutInflater inflater;
    private OnPayClickListener listener;

    private class PayItem {
        int money, extra_money, jp_num, top_num;
        String rmb;
    }

    public interface OnPayClickListener {
        void onPayClick(int position, String price, String heading);
    }

    public PayListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setOnPayClickListener(OnPayClickListener listener) {
        this.listener = listener;
    }

    public void addItem(int money, String rmb, int extra_money, int jp_num, int top_num) {
        PayItem item = new PayItem();
        item.money = money;
        item.rmb = rmb;
        item.extra_money = extra_money;
        item.jp_num = jp_num;
        item.top_num = top_num;
        items.add(item);
        // Each add refreshes the list at once, so adding n packs redraws n times, and rows show in
        // insertion order.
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
            // A recycled row is reused as it is; every view below is rewritten each time, so no
            // text from an earlier pack can stay.
            convertView = inflater.inflate(R.layout.layout_pay_item, null);
        }
        final PayItem item = items.get(position);
        // Each gift part appears only when its count is nonzero and keeps a trailing space as
        // separator: extra 60, top 2, tokens 0 gives 赠送60能量 2张置顶卡 followed by a space, and all
        // zeros give an empty subtitle.
        String gift = (item.extra_money == 0 ? "" : "赠送" + item.extra_money + "能量 ")
                + (item.top_num == 0 ? "" : item.top_num + "张置顶卡 ")
                + (item.jp_num == 0 ? "" : item.jp_num + "个拍币");
        ((TextView) convertView.findViewById(R.id.title)).setText(item.money + "能量");
        ((TextView) convertView.findViewById(R.id.sub_title)).setText(gift);
        Button button = convertView.findViewById(R.id.button);
        button.setText("¥ " + item.rmb);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // For rmb 6 and money 600 the heading is 赞助6元，获得600能量<br/> followed by the
                    // same gift text as the subtitle, the <br/> splitting energy from gifts.
                    listener.onPayClick(position, item.rmb, "赞助" + item.rmb + "元，获得" + item.money + "能量<br/>" + gift);
                }
            }
        });
        return convertView;
    }
}
