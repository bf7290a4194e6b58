/*
 * Lists earnings details from loose values that addItem wraps in a private ProxyDetailsItem before
 * redrawing. Binding a row loads the icon resource with Glide and formats price to two decimals
 * with a yuan suffix. It hides price when it is null and content when it equals "无详细", and it sets
 * each row's bottom margin from the stored dp value.
 */
package com.taltetix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.common.util.AppUtils;
import com.taltetix.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

//收益详情适配器
public class ProxyDetailsAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<ProxyDetailsItem> items;
    private Context context;

    //构造器
    public ProxyDetailsAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
    }

    //添加
    public void addItem(int iconId, String title, String price, String content, int margin, String time){
        ProxyDetailsItem item = new ProxyDetailsItem();
        item.iconId = iconId;
        item.title = title;
        item.content = content;
        item.price = price;
        item.margin = margin;
        item.time = time;

        items.add(item);
        notifyDataSetChanged();
    }

    //清空
    public void clear(){
        items.clear();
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
    public View getView(final int position, View view, ViewGroup parent) {
        ProxyDetailsHolder holder = null;

        if (view == null){
            view = inflater.inflate(R.layout.layout_proxy_details_item, null);
            holder = new ProxyDetailsHolder();
            holder.iconView = view.findViewById(R.id.images);
            holder.titleView = view.findViewById(R.id.title);
            holder.contentView = view.findViewById(R.id.content);
            holder.priceView = view.findViewById(R.id.sub_title);
            holder.timeView = view.findViewById(R.id.time);
            holder.rootLayout = view.findViewById(R.id.root);

            view.setTag(holder);
        }else{
            holder = (ProxyDetailsHolder) view.getTag();
        }

        // Boxing iconId to Integer makes Glide load it as a drawable resource id; ic_images_error
        // shows while it loads.
        Glide.with(context).load(Integer.valueOf(items.get(position).iconId)).placeholder(R.drawable.ic_images_error).into(holder.iconView);
        holder.titleView.setText(items.get(position).title);

        // The pattern always prints two decimals, so "3" becomes 3.00 and "0.5" becomes 0.50.
        DecimalFormat df = new DecimalFormat("0.00");

        if (items.get(position).price == null){
            holder.priceView.setVisibility(View.GONE);
        }else{
            // A non-null price must be numeric text, since Float.parseFloat throws
            // NumberFormatException on anything else.
            holder.priceView.setText(df.format(Float.parseFloat(items.get(position).price)) + "元");
            holder.priceView.setVisibility(View.VISIBLE);
        }

        // Only the exact text "无详细" hides the line; any other content, even an empty string, is
        // shown.
        if (items.get(position).content.equals("无详细")){
            holder.contentView.setVisibility(View.GONE);
        }else {
            holder.contentView.setVisibility(View.VISIBLE);
            holder.contentView.setText(items.get(position).content);
        }

        holder.timeView.setText(items.get(position).time);

        // The cast requires the root view's parent to be a LinearLayout, since layout params take
        // their parent's type.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.rootLayout.getLayoutParams();
        // Left, top and right margins are reset to 0, and because rows are recycled the bottom
        // margin has to be set again on every bind.
        layoutParams.setMargins(0, 0, 0, AppUtils.dp2px(context, items.get(position).margin));
        holder.rootLayout.setLayoutParams(layoutParams);

        return view;
    }

    class ProxyDetailsHolder{
        ImageView iconView;
        TextView titleView;
        TextView contentView;
        TextView priceView;
        TextView timeView;

        LinearLayout rootLayout;
    }

    /**
     * One instance per row, built only inside addItem.
     */
    private class ProxyDetailsItem{
        int iconId;
        int margin;
        String price;
        String title;
        String content;
        String time;
    }
}
