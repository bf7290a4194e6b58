/*
 * Shows the names in comment_category_names and hands the listener the preset comments of the
 * picked category as a list.
 */
package com.taltetix.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;

import com.taltetix.R;

import java.util.Arrays;
import java.util.List;

/**
 * 分类评论：按分类选择一组预设的评论内容
 */
public class CategoryDialog {

    private Context context;
    private CategoryListener listener;

    public CategoryDialog(Context context) {
        this.context = context;
    }

    public CategoryDialog setListener(CategoryListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle("选择评论分类")
                .setItems(R.array.comment_category_names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // comment_categories holds one string-array resource per name, in the same
                        // order, so index which picks the matching set; the two arrays must keep
                        // the same length and order.
                        TypedArray texts = context.getResources().obtainTypedArray(R.array.comment_categories);
                        List<String> comments = Arrays.asList(context.getResources().getStringArray(texts.getResourceId(which, 0)));
                        // Recycled once the id is read, as a TypedArray must be; the comment list
                        // is already built by then.
                        texts.recycle();
                        if (listener != null) listener.onCategorySelected(comments);
                    }
                }).show();
    }

    public interface CategoryListener {
        void onCategorySelected(List<String> comments);
    }
}
