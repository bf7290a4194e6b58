/*
 * Lists Entity.smallData entries, each row with a username, the kwai_user text, an avatar and a
 * button whose taps reach the SmallClickListener given to setListener. addItem appends and
 * notifies observers, while clear empties the list without notifying. getView reuses recycled rows
 * through a SmallHolder tag and, on every bind, replaces the button's click listener so it refers
 * to the current position.
 */
package com.taltetix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.taltetix.R;
import com.taltetix.entity.Entity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class SmallAdapter extends BaseAdapter {

    private Context context;
    private List<Entity.smallData> items;
    private LayoutInflater inflater;
    /**
     * May be null; button taps are then ignored.
     */
    private SmallClickListener listener;

    public SmallAdapter(Context context) {
        this.context = context;
        if (items == null)
            items = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    public void setListener(SmallClickListener listener) {
        this.listener = listener;
    }

    public void addItem(Entity.smallData smallData){
        if (items==null)
            items = new ArrayList<>();
        items.add(smallData);
        notifyDataSetChanged();
    }

    public void clear(){
        // Does not notify observers; the list redraws only after addItem or notifyDataSetChanged.
        items.clear();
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
        SmallHolder smallHolder;
        if (convertView==null){
            convertView = inflater.inflate(R.layout.layout_small_item,null);
            smallHolder = new SmallHolder();
            smallHolder.title = convertView.findViewById(R.id.title);
            smallHolder.subTitle = convertView.findViewById(R.id.sub_title);
            smallHolder.userImage = convertView.findViewById(R.id.images);
            smallHolder.button = convertView.findViewById(R.id.button);
            convertView.setTag(smallHolder);
        }else smallHolder = (SmallHolder) convertView.getTag();
        smallHolder.title.setText(items.get(position).username);
        smallHolder.subTitle.setText("快手号："+items.get(position).kwai_user);
        Glide.with(context).load(items.get(position).userport)
                .placeholder(R.drawable.ic_user_mr).into(smallHolder.userImage);
        // A new listener is attached on each bind because the captured position must match the row
        // now shown; a recycled button would otherwise report the entry it displayed before.
        smallHolder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field and the entry are both read at tap time, so setListener may
                // be called after rows exist and the entry passed is whatever sits at that index
                // then.
                if (listener!=null)
                    listener.onSelect(items.get(position));
            }
        });
        return convertView;
    }

    /**
     * onSelect receives the list element at the tapped row.
     */
    public interface SmallClickListener{
        public void onSelect(Entity.smallData smallData);
    }

    class SmallHolder {
        TextView title;
        TextView subTitle;
        CircleImageView userImage;
        Button button;
    }
}
