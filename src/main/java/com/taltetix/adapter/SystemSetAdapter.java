/*
 * Backs a settings-style list whose rows show an icon, a title, an optional subtitle and a bottom
 * margin chosen per row. addItem appends and notifies; updateSubTitle changes one row's subtitle
 * and notifies, so a setting's current value can be shown without rebuilding the list. getView
 * reuses recycled rows through a SystemSetHolder tag and reapplies the icon, the text, the
 * subtitle visibility and the margin on every bind.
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

import java.util.ArrayList;
import java.util.List;

public class SystemSetAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<SystemSetItem> items;

    /**
     * marginDp is in density-independent pixels and becomes the row's bottom margin; a null
     * subTitle hides the subtitle.
     */
    private class SystemSetItem {
        int imageId;
        int marginDp;
        String title;
        String subTitle;
    }

    public SystemSetAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
    }

    /**
     * Appends one row and notifies observers at once; passing null as subTitle hides the subtitle
     * line.
     */
    public void addItem(int imageId, String title, String subTitle, int marginDp) {
        SystemSetItem item = new SystemSetItem();
        item.imageId = imageId;
        item.title = title;
        item.subTitle = subTitle;
        item.marginDp = marginDp;
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Passing null hides the subtitle on the next bind; a position outside the list throws
     * IndexOutOfBoundsException.
     */
    public void updateSubTitle(int position, String subTitle) {
        items.get(position).subTitle = subTitle;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        SystemSetHolder systemSetHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_system_set_item, null);
            systemSetHolder = new SystemSetHolder();
            systemSetHolder.image = convertView.findViewById(R.id.images);
            systemSetHolder.title = convertView.findViewById(R.id.title);
            systemSetHolder.subTitle = convertView.findViewById(R.id.sub_title);
            systemSetHolder.root = convertView.findViewById(R.id.root);
            convertView.setTag(systemSetHolder);
        } else {
            systemSetHolder = (SystemSetHolder) convertView.getTag();
        }
        // Boxing the id selects Glide's resource-id load, with the error drawable shown if it
        // fails.
        Glide.with(context).load(Integer.valueOf(items.get(position).imageId))
                .error(R.drawable.ic_images_error).into(systemSetHolder.image);
        systemSetHolder.title.setText(items.get(position).title);
        // Both branches set visibility so a recycled row does not keep the previous row's
        // subtitle.
        if (items.get(position).subTitle == null) {
            systemSetHolder.subTitle.setVisibility(View.GONE);
        } else {
            systemSetHolder.subTitle.setText(items.get(position).subTitle);
            systemSetHolder.subTitle.setVisibility(View.VISIBLE);
        }
        // The cast requires the root view's parent in layout_system_set_item to be a LinearLayout.
        // The margin is set on every bind so a recycled row takes the current row's gap; for
        // example marginDp 10 gives a bottom margin of AppUtils.dp2px(context, 10) pixels, and 0
        // gives none.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) systemSetHolder.root.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, AppUtils.dp2px(context, items.get(position).marginDp));
        systemSetHolder.root.setLayoutParams(layoutParams);
        return convertView;
    }

    class SystemSetHolder {
        ImageView image;
        TextView title;
        TextView subTitle;
        LinearLayout root;
    }
}
