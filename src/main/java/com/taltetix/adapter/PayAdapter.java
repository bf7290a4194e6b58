/*
 * Builds the pay-way rows from ShareDialogAdapter's icon-and-name rows, so a caller maps a clicked
 * position back to its pay way by the order it added them.
 */
package com.taltetix.adapter;

import android.content.Context;

/**
 * The pay ways of PayDialog: a ShareDialogAdapter row (icon and name) for each, in the order added;
 * the dialog keeps the types (wxpay, alipay, qqpay) itself.
 */
public class PayAdapter extends ShareDialogAdapter {

    public PayAdapter(Context context) {
        super(context);
    }

    public void addItem(int icon, String name, String type) {
        addItem(icon, name);
    }
}
