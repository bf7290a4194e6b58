/*
 * Shows a loading indicator made of an animated image and an optional message. show builds a fresh
 * content view on each call, and setMessage changes that text afterwards.
 */
package com.taltetix.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltetix.R;

/**
 * show, isShowing and dismiss act on the wrapped styled Dialog, not on this instance. The default dim is 0.3.
 */
public class LoadingDialog extends Dialog
{
	private Context context;
	private View contentView;
	private ImageView imageView;
	private Dialog dialog;
	private TextView messageView;
	private float dimAmount;

	public LoadingDialog(Context context, float dimAmount)
	{
		super(context);
		this.context = context;
		dialog = new Dialog(context, R.style.dialog);
		this.dimAmount = dimAmount;
	}

	public LoadingDialog(Context context)
	{
		super(context);
		this.context = context;
		dialog = new Dialog(context, R.style.dialog);
		this.dimAmount = 0.3f;
	}

	/**
	 * An outside touch never closes it; cancelable governs only the back key. A null message hides
	 * the text view.
	 */
	public void show(String msg, boolean cancelable)
	{
		contentView = LayoutInflater.from(context).inflate(R.layout.layout_loading, null);
		dialog.setContentView(contentView);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(cancelable);

		dialog.getWindow().setDimAmount(dimAmount);

		// The image's background must be an AnimationDrawable, since it is cast and started before
		// the dialog appears.
		imageView = contentView.findViewById(R.id.image);
		messageView = contentView.findViewById(R.id.title);
		if (msg == null) {
			messageView.setVisibility(View.GONE);
		} else {
			messageView.setText(msg);
		}

		((AnimationDrawable) imageView.getBackground()).start();
		dialog.show();
	}

	public void setMessage(String msg)
	{
		if(msg == null){
			messageView.setVisibility(View.GONE);
		}else {
			// messageView exists only after show, so a non-null message passed before then is
			// ignored.
			if (messageView != null) {
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(msg);
			}
		}
	}

	@Override
	public boolean isShowing()
	{
		return dialog.isShowing();
	}

	@Override
	public void dismiss()
	{
		dialog.dismiss();
	}
}
