/*
 * Queues tips in a LinkedList. show() takes the head and sets its onClosed to call show() again,
 * so closing one tip pulls the next. Tips are removed as they are shown, so a sequence runs once,
 * and an empty queue just returns.
 */
package com.taltetix.utils.shape;

import java.util.LinkedList;

/**
 * Guide tips shown one after another: the next one once the one before is closed.
 */
public class GuideSequence {

    private final LinkedList<GuideTip> tips = new LinkedList<>();

    public GuideSequence add(GuideTip tip) {
        tips.add(tip);
        return this;
    }

    public void show() {
        GuideTip tip = tips.poll();
        if (tip == null) return;
        tip.onClosed = new Runnable() {
            @Override
            public void run() {
                show();
            }
        };
        tip.show();
    }
}
