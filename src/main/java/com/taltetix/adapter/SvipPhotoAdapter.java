/*
 * Shows Entity.svipPhotolist entries as rows with a photo, a category logo, a name, a time, an
 * optional content line and two buttons. addItem builds an entry from separate fields without
 * notifying observers, so callers add a batch and then call notifyDataSetChanged;
 * updateRefundStatus edits one entry in place and notifies. getView resolves the logo by matching
 * fenlei against application.sortData, decides content and second-button visibility from sq_tui
 * and sq_order, and routes both buttons to the PhotoActionListener with the entry's id and an
 * action code.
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

import com.bumptech.glide.Glide;
import com.common.util.AppUtils;
import com.taltetix.R;
import com.taltetix.entity.Entity;
import com.taltetix.utils.application;

import java.util.ArrayList;
import java.util.List;

public class SvipPhotoAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Entity.svipPhotolist> items;
    private PhotoActionListener listener;

    public SvipPhotoAdapter(Context context) {
        this.context = context;
        if (items == null)
            items = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    public void setListener(PhotoActionListener listener) {
        this.listener = listener;
    }

    /**
     * Appends without notifying observers; the new row appears only after notifyDataSetChanged or
     * updateRefundStatus. getView calls length() on content and sq_order, so pass empty strings
     * rather than null.
     */
    public void addItem(String id,String name,String content,String photo_image,
                        String time,String sq_order,int sq_tui,String tui_text,int fenlei){
        Entity.svipPhotolist item = new Entity.svipPhotolist();
        item.id = id;
        item.fenlei = fenlei;
        item.name = name;
        item.photo_image = photo_image;
        item.time = time;
        item.content = content;
        item.sq_order = sq_order;
        item.sq_tui = sq_tui;
        item.tui_text = tui_text;
        items.add(item);
    }

    public void clear(){
        items.clear();
    }

    /**
     * Changes one entry in place and notifies, so a row switched to sq_tui 1 redraws with its
     * second button hidden and its content line replaced.
     */
    public void updateRefundStatus(int position,int sq_tui,String tui_text){
        items.get(position).sq_tui = sq_tui;
        items.get(position).tui_text = tui_text;
        notifyDataSetChanged();
    }

    public interface PhotoActionListener{
        /**
         * action is 1 for the first button and 2 for the second; position is the row index and
         * photoId the entry's id.
         */
        void onPhotoAction(int position,String photoId,int action);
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
        SvipPhotoHolder svipPhotoHolder;
        if (convertView==null){
            svipPhotoHolder = new SvipPhotoHolder();
            convertView = inflater.inflate(R.layout.layout_user_svip_photo_item,null);
            svipPhotoHolder.photo = convertView.findViewById(R.id.images);
            svipPhotoHolder.logo = convertView.findViewById(R.id.logo);
            svipPhotoHolder.title = convertView.findViewById(R.id.title);
            svipPhotoHolder.content = convertView.findViewById(R.id.content);
            svipPhotoHolder.time = convertView.findViewById(R.id.time);
            svipPhotoHolder.firstButton = convertView.findViewById(R.id.button1);
            svipPhotoHolder.secondButton = convertView.findViewById(R.id.button2);
            convertView.setTag(svipPhotoHolder);
        }else svipPhotoHolder = (SvipPhotoHolder) convertView.getTag();

        Glide.with(context).load(items.get(position).photo_image)
                .placeholder(R.drawable.ic_images_load).error(R.drawable.ic_images_error)
                .into(svipPhotoHolder.photo);
        // The logo URL comes from getSortImage, which searches application.sortData on every bind.
        Glide.with(context).load(getSortImage(items.get(position).fenlei))
                .placeholder(R.drawable.ic_images_load).error(R.drawable.ic_images_error)
                .into(svipPhotoHolder.logo);
        svipPhotoHolder.title.setText(items.get(position).name);
        svipPhotoHolder.time.setText(items.get(position).time);

        // An empty content hides the line; otherwise content is rendered as HTML through
        // AppUtils.fromHtml.
        if (items.get(position).content.length()>=1) {
            svipPhotoHolder.content.setVisibility(View.VISIBLE);
            svipPhotoHolder.content.setText(AppUtils.fromHtml(context,items.get(position).content));
        }else svipPhotoHolder.content.setVisibility(View.GONE);

        // This step must follow the content step: when sq_tui is 1 it overrides the content line,
        // forcing it visible with the fixed prefix and tui_text inside a font tag, and hides the
        // second button. Otherwise the second button shows only when sq_order has at least one
        // character.
        if (items.get(position).sq_tui==1) {
            svipPhotoHolder.secondButton.setVisibility(View.GONE);
            svipPhotoHolder.content.setVisibility(View.VISIBLE);
            svipPhotoHolder.content.setText(AppUtils.fromHtml(context,
                    "<font color=#f44336>已退单,"+items.get(position).tui_text+"</font>"));
        }else {
            if (items.get(position).sq_order.length()>=1) {
                svipPhotoHolder.secondButton.setVisibility(View.VISIBLE);
            }else svipPhotoHolder.secondButton.setVisibility(View.GONE);
        }

        // Listeners are rebuilt on each bind so the captured position matches the row now shown;
        // the id is read when the button is tapped, and taps are dropped while no listener is set.
        svipPhotoHolder.firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null)
                    listener.onPhotoAction(position,items.get(position).id,1);
            }
        });

        svipPhotoHolder.secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null)
                    listener.onPhotoAction(position,items.get(position).id,2);
            }
        });

        return convertView;
    }

    /**
     * Linear search over application.sortData that returns the images of the first entry whose id
     * equals the argument, so if the entries at indexes 1 and 4 both have id 3, index 1 wins; with
     * no match it returns the empty string, which goes to Glide unchanged.
     */
    private String getSortImage(int id){
        String imageUrl = "";
        for (int x=0;x<application.sortData.size();x++){
            if (application.sortData.get(x).id==id){
                imageUrl = application.sortData.get(x).images;
                break;
            }
        }
        return imageUrl;
    }

    private class SvipPhotoHolder{
        TextView title;
        TextView content;
        TextView time;
        ImageView photo;
        ImageView logo;
        Button firstButton;
        Button secondButton;
    }
}
