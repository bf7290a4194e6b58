/*
 * Holds one taken task's fields through chained setters. On show() it builds a new non-cancelable
 * card from those fields and starts a countdown whose ticks rewrite the remaining-seconds line.
 * The timer and dialog are shared state torn down by closeTask(), which show() calls first, so
 * showing again replaces the previous card and timer instead of stacking them. Start and Cancel
 * taps only reach the listener, which must call closeTask() itself to close the card; only the
 * timeout closes it here.
 */
package com.taltetix.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.taltetix.R;

/**
 * 任务卡片: the task taken (its work, what to do, the comment text to post) with a countdown. Start and cancel
 * go to the listener; when the time runs out the card closes and the listener hears onTimeout.
 */
public class TaskCardDialog {
    // the server keeps a taken task for ten minutes
    private static final long TIME_LIMIT = 600 * 1000;

    private Context context;
    private Dialog dialog;
    /**
     * Replaced on every show(), and kept so that stopTimer() can cancel the one that is running.
     */
    private CountDownTimer timer;
    private String title, content, taskId, photoImage, customizeText;
    private int taskType;
    private TaskCardListener listener;

    public TaskCardDialog(Context context) {
        this.context = context;
    }

    public TaskCardDialog setTaskTitle(String title) {
        this.title = title;
        return this;
    }

    public TaskCardDialog setTaskType(int taskType) {
        this.taskType = taskType;
        return this;
    }

    public TaskCardDialog setTaskContent(String content) {
        this.content = content;
        return this;
    }

    public TaskCardDialog setTaskId(String taskId) {
        this.taskId = taskId;
        return this;
    }

    public TaskCardDialog setPhotoImage(String photoImage) {
        this.photoImage = photoImage;
        return this;
    }

    public TaskCardDialog setCustomizeText(String customizeText) {
        this.customizeText = customizeText;
        return this;
    }

    public TaskCardDialog setTaskCardListener(TaskCardListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        // Dismisses any card and timer left from an earlier show() before new ones are made, so
        // only one countdown runs per instance.
        closeTask();
        dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(R.layout.layout_task_card);
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.title)).setText(title);
        ((TextView) dialog.findViewById(R.id.content)).setText(content);
        ((TextView) dialog.findViewById(R.id.task_id)).setText("任务编号：" + taskId);
        TextView customizeView = dialog.findViewById(R.id.customize);
        // TextUtils.isEmpty treats null and "" alike, so either one hides the comment line.
        customizeView.setVisibility(TextUtils.isEmpty(customizeText) ? View.GONE : View.VISIBLE);
        customizeView.setText("评论内容：" + customizeText);
        // Glide shows ic_images_load while the image loads and ic_images_error if the load fails.
        Glide.with(context).load(photoImage).placeholder(R.drawable.ic_images_load).error(R.drawable.ic_images_error)
                .into((ImageView) dialog.findViewById(R.id.images));
        // Declared final so the CountDownTimer's callbacks can reach it.
        final TextView timeView = dialog.findViewById(R.id.time);
        dialog.findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onStart(TaskCardDialog.this);
            }
        });
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onCancel(TaskCardDialog.this);
            }
        });
        // Counts down 600000 ms in 1000 ms steps. The integer division truncates, so a tick at
        // 599400 ms shows as 599秒.
        timer = new CountDownTimer(TIME_LIMIT, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                timeView.setText("剩余时间：" + millisUntilFinished / 1000 + "秒");
            }

            @Override
            public void onFinish() {
                // closeTask() runs before the callback, so the listener finds the card already
                // gone and its timer stopped. It may call show() again to start a fresh card.
                closeTask();
                if (listener != null) listener.onTimeout(TaskCardDialog.this);
            }
        };
        // The timer starts before the dialog shows, and its first tick is posted right away.
        timer.start();
        dialog.show();
    }

    /**
     * Stops the countdown but leaves the card on screen. It does nothing before the first show(),
     * while timer is still null.
     */
    public void stopTimer() {
        if (timer != null) timer.cancel();
    }

    // closes the card and stops its countdown
    public void closeTask() {
        stopTimer();
        // The null check lets closeTask() run before any dialog exists, as show() does on first
        // use.
        if (dialog != null) dialog.dismiss();
    }

    public interface TaskCardListener {
        void onStart(TaskCardDialog dialog);

        void onTimeout(TaskCardDialog dialog);

        void onCancel(TaskCardDialog dialog);
    }
}
