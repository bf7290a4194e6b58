/*
 * Lists treasure-box records with title, content, a status line and an icon. For rows whose opener
 * is 1, getWinnerText and getWinnerIcon work out the result by comparing the winner's userid with
 * application.userid; other rows show pending text. addTreasure and clear do not redraw, so the
 * caller calls notifyDataSetChanged after changing the list.
 */
package com.taltetix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.util.AppUtils;
import com.taltetix.R;
import com.taltetix.entity.Entity;
import com.taltetix.utils.application;

import java.util.ArrayList;
import java.util.List;

//宝箱记录适配器
public class TreasureAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Entity.userTreasureArr> treasures;
    private Context context;

    //构造器
    public TreasureAdapter(Context context) {
        this.context = context;
        // treasures has no initializer, so it is always null here and a fresh list is created.
        if (treasures == null) {
            treasures = new ArrayList<>();
        }
        inflater = LayoutInflater.from(context);
    }

    //添加记录
    public void addTreasure(Entity.userTreasureArr treasure) {
        if (treasures == null) {
            treasures = new ArrayList<>();
        }
        treasures.add(treasure);
    }

    //清空
    public void clear() {
        treasures.clear();
    }

    //获取中奖者对象
    public Entity.winnerJson getWinner(int position) {
        // Returns null when the record has no winner; position must be in range.
        return treasures.get(position).winner;
    }

    @Override
    public int getCount() {
        return treasures.size();
    }

    @Override
    public Object getItem(int position) {
        return treasures.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        TreasureHolder holder = null;

        if (view == null) {
            view = inflater.inflate(R.layout.layout_user_treasure_item, null);
            holder = new TreasureHolder();
            holder.titleView = view.findViewById(R.id.title);
            holder.contentView = view.findViewById(R.id.content);
            holder.statusView = view.findViewById(R.id.status);
            holder.iconView = view.findViewById(R.id.images);

            view.setTag(holder);
        } else {
            holder = (TreasureHolder) view.getTag();
        }

        holder.titleView.setText(treasures.get(position).title);
        holder.contentView.setText(treasures.get(position).content);

        // Only opener 1 takes the result path; 0 or any other value shows the pending text and the
        // default icon.
        if (treasures.get(position).opener == 1) {
            // AppUtils.fromHtml turns the font-tag string into styled text for the TextView.
            holder.statusView.setText(AppUtils.fromHtml(context, getWinnerText(treasures.get(position).winner)));
            holder.iconView.setImageResource(getWinnerIcon(treasures.get(position).winner));
        } else {
            holder.statusView.setText(AppUtils.fromHtml(context, "<font color=#FB8C00>等待开奖中</font>"));
            holder.iconView.setImageResource(R.drawable.ic_navigat_auction);
        }

        return view;
    }

    //获取winner图标
    public int getWinnerIcon(Entity.winnerJson winner) {
        // Three cases: no winner gives the default icon, a winner equal to the current user gets
        // the press icon, and anyone else gets the default icon.
        if (winner == null) {
            return R.drawable.ic_navigat_auction;
        } else {
            // The winner's userid is dereferenced, so a non-null winner must carry one; a null
            // application.userid simply fails the match.
            if (winner.userid.equals(application.userid)) {
                return R.drawable.ic_navigat_auction_press;
            }

            return R.drawable.ic_navigat_auction;
        }
    }

    //获取winner文本
    public String getWinnerText(Entity.winnerJson winner) {
        // Same three cases as getWinnerIcon, so the status text and the icon always agree.
        if (winner == null) {
            return "<font color=#bfbfbf>未中奖</font>";
        } else {
            if (winner.userid.equals(application.userid)) {
                return "<font color=#4caf50>已中奖</font>";
            }

            return "<font color=#bfbfbf>未中奖</font>";
        }
    }

    class TreasureHolder {
        TextView titleView;
        TextView contentView;
        TextView statusView;
        ImageView iconView;
    }
}
