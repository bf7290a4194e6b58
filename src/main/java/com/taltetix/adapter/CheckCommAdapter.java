/*
 * Backs a ListView of comments, where each row shows an avatar loaded by Glide, the commenter's
 * name followed by a full-width colon, and the comment text. Rows come from a list that addComment
 * fills and clear empties; neither call redraws, so the caller calls notifyDataSetChanged after a
 * batch, while removeComment redraws by itself. Tapping a row's btn_ng view passes that comment's
 * id and the row position to the listener set through setActionListener, if one is set.
 */
package com.taltetix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.taltetix.R;
import com.taltetix.entity.Entity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

//审查评论
public class CheckCommAdapter extends BaseAdapter {

    //评论操作监听器
    public interface CommentActionListener {
        void onCommentAction(String commentId, int position);
    }

    /**
     * Public, and also assigned by setActionListener; while it is null, taps on the button do
     * nothing.
     */
    public CommentActionListener actionListener;

    private LayoutInflater inflater;
    private Context context;
    private List<Entity.checkCommData> comments;

    //构造器
    public CheckCommAdapter(Context context) {
        this.context = context;
        // comments has no initializer, so it is always null at this point and a fresh list is
        // created.
        if (comments == null) {
            comments = new ArrayList<>();
        }
        inflater = LayoutInflater.from(context);
    }

    //添加
    public void addComment(Entity.checkCommData comment) {
        if (comments == null) {
            comments = new ArrayList<>();
        }
        comments.add(comment);
    }

    //清空
    public void clear() {
        // The ListView is not told; until notifyDataSetChanged runs it may still ask for rows that
        // are gone.
        comments.clear();
    }

    //移除
    public void removeComment(int position) {
        // position must lie in 0..size-1, otherwise ArrayList throws IndexOutOfBoundsException
        // before any redraw.
        comments.remove(position);
        notifyDataSetChanged();
    }

    //设置监听器
    public void setActionListener(CommentActionListener listener) {
        this.actionListener = listener;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so the ids of later rows shift down after a removal.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        CheckCommHolder holder = null;

        // A recycled row carries its holder in the tag, so findViewById runs only once per
        // inflated row.
        if (view == null) {
            view = inflater.inflate(R.layout.layout_check_comm_item, null);
            holder = new CheckCommHolder();
            holder.avatar = view.findViewById(R.id.user_images);
            holder.username = view.findViewById(R.id.username);
            holder.content = view.findViewById(R.id.content);
            holder.reportButton = view.findViewById(R.id.btn_ng);
            holder.buttonLayout = view.findViewById(R.id.btn_layout);
            view.setTag(holder);
        } else {
            holder = (CheckCommHolder) view.getTag();
        }

        // If the avatar fails to load, ic_user_mr is shown in its place.
        Glide.with(context).load(comments.get(position).userport).error(R.drawable.ic_user_mr).into(holder.avatar);
        holder.username.setText(comments.get(position).username + "：");
        holder.content.setText(comments.get(position).content);
        // A new listener replaces the one left from the row's previous position on every bind; it
        // looks up the comment id at click time with the position captured here.
        holder.reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onCommentAction(comments.get(position).id, position);
                }
            }
        });

        return view;
    }

    /**
     * Holds the child views found once when a row is inflated.
     */
    class CheckCommHolder {
        CircleImageView avatar;
        TextView username;
        TextView content;
        LinearLayout reportButton;
        LinearLayout buttonLayout;
    }
}
