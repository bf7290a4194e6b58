/*
 * Shows Entity.Rankinglist entries as rows with an avatar, a username, a line built from zan_num
 * and fans_num, and mc printed with a trailing dot. Entries are appended with addItem, which
 * notifies observers, while clear empties the list without notifying. The per-position getters
 * hand single fields to callers that handle taps. getView reuses recycled rows through a
 * RankingHolder tag and recomputes every style that differs between rows, since a recycled view
 * keeps whatever the previous row set.
 */
package com.taltetix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.common.util.AppUtils;
import com.taltetix.R;
import com.taltetix.entity.Entity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class RankingAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Entity.Rankinglist> items;

    public RankingAdapter(Context context) {
        this.context = context;
        // On a new object items is still null here, so this check always creates the list.
        if (items == null)
            items = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    public void addItem(Entity.Rankinglist entry){
        items.add(entry);
        notifyDataSetChanged();
    }

    /**
     * Empties the list without notifying observers; the list redraws with the new size only after
     * a later addItem or an explicit notifyDataSetChanged.
     */
    public void clear(){
        items.clear();
    }

    /**
     * These getters index the list directly and throw IndexOutOfBoundsException for a position
     * outside 0 to getCount() - 1.
     */
    public String getDouUserId(int position){
        return items.get(position).dou_userid;
    }

    public String getGifUserId(int position){
        return items.get(position).gif_userid;
    }

    public String getZanNum(int position){
        return items.get(position).zan_num;
    }

    public String getFansNum(int position){
        return items.get(position).fans_num;
    }

    public String getPortImage(int position){
        return items.get(position).port_image;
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
        RankingHolder rankingHolder;
        if (convertView==null){
            rankingHolder =new RankingHolder();
            convertView=inflater.inflate(R.layout.layout_ranking_item,null);
            rankingHolder.userImage= convertView.findViewById(R.id.user_images);
            rankingHolder.root= convertView.findViewById(R.id.root);
            rankingHolder.rankBadge= convertView.findViewById(R.id.pm_logo);
            rankingHolder.backImage= convertView.findViewById(R.id.back_images);
            rankingHolder.rankView= convertView.findViewById(R.id.pm);
            rankingHolder.username= convertView.findViewById(R.id.username);
            rankingHolder.content= convertView.findViewById(R.id.content);
            convertView.setTag(rankingHolder);
        }else {
            rankingHolder= (RankingHolder) convertView.getTag();
        }
        // The placeholder drawable shows while port_image loads.
        Glide.with(context).load(items.get(position).port_image)
                .placeholder(R.drawable.ic_user_mr).into(rankingHolder.userImage);
        rankingHolder.username.setText(items.get(position).username);
        // Joins the fixed words with zan_num and fans_num in that order; for example values 120
        // and 8 appear as 120 then 8 inside the sentence.
        rankingHolder.content.setText("累计点赞"+items.get(position).zan_num+"赞，获得"+items.get(position).fans_num+"粉丝");
        rankingHolder.rankView.setText(items.get(position).mc+".");

        // An mc of 2 or 3 shows a badge drawable and a fixed text color and pulls the avatar up
        // and left by 15 dp through negative margins; any other value hides the badge and gives
        // the avatar a 5 dp top margin. The cast requires the avatar's parent in
        // layout_ranking_item to be a RelativeLayout. Every branch rewrites visibility, color and
        // margins, so a recycled row that showed mc 2 loses its badge and offset when rebound to
        // mc 7.
        if (items.get(position).mc==2){
            rankingHolder.rankBadge.setVisibility(View.VISIBLE);
            rankingHolder.rankBadge.setImageResource(R.drawable.ic_ranking_2);
            rankingHolder.rankView.setTextColor(Color.parseColor("#607d8b"));
            RelativeLayout.LayoutParams layoutParams= (RelativeLayout.LayoutParams) rankingHolder.userImage.getLayoutParams();
            layoutParams.setMargins(AppUtils.dp2px(context,-15),AppUtils.dp2px(context,-15),0,0);
            rankingHolder.userImage.setLayoutParams(layoutParams);
        }else if (items.get(position).mc==3){
            rankingHolder.rankBadge.setVisibility(View.VISIBLE);
            rankingHolder.rankBadge.setImageResource(R.drawable.ic_ranking_3);
            rankingHolder.rankView.setTextColor(Color.parseColor("#cd8500"));
            RelativeLayout.LayoutParams layoutParams= (RelativeLayout.LayoutParams) rankingHolder.userImage.getLayoutParams();
            layoutParams.setMargins(AppUtils.dp2px(context,-15),AppUtils.dp2px(context,-15),0,0);
            rankingHolder.userImage.setLayoutParams(layoutParams);
        }else {
            rankingHolder.rankBadge.setVisibility(View.GONE);
            rankingHolder.rankView.setTextColor(Color.parseColor("#60CCCCCC"));
            RelativeLayout.LayoutParams layoutParams= (RelativeLayout.LayoutParams) rankingHolder.userImage.getLayoutParams();
            layoutParams.setMargins(0,AppUtils.dp2px(context,5),0,0);
            rankingHolder.userImage.setLayoutParams(layoutParams);
        }
        // Only is_color equal to 1 shows backImage; the else branch hides it so a recycled row
        // does not keep the previous row's background.
        if (items.get(position).is_color==1){
            rankingHolder.backImage.setVisibility(View.VISIBLE);
        }else {
            rankingHolder.backImage.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class RankingHolder{
        CircleImageView userImage;
        LinearLayout root;
        TextView rankView;
        TextView username;
        TextView content;
        ImageView rankBadge;
        ImageView backImage;
    }
}
