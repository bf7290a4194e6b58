/*
 * Builder collects the settings. show() then adds to the activity's decor view a FrameLayout that
 * paints a translucent black layer, clears a rounded rectangle or circle over the target, and lays
 * a padded white title across the whole screen. The show-once flag is saved in the guide_tip
 * preferences before the overlay is added, so a later show() with the same key closes at once.
 * close() only runs onClosed, which GuideSequence sets to show its next tip; the touch handler
 * removes the overlay.
 */
package com.taltetix.utils.shape;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A guide over the whole screen: darkens it, leaves a hole over the target view and shows a title.
 * With a show-once key it is shown once per install.
 */
public class GuideTip {

    private final Builder builder;
    private FrameLayout layer;
    Runnable onClosed;

    private GuideTip(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        // One private preferences file holds every key, so two tips built with the same key share
        // a single flag.
        final SharedPreferences prefs = builder.activity.getSharedPreferences("guide_tip", Activity.MODE_PRIVATE);
        // A tip already seen still calls close(), so a GuideSequence moves past it instead of
        // stopping.
        if (builder.showOnceKey != null && prefs.getBoolean(builder.showOnceKey, false)) {
            close();
            return;
        }
        // The flag is set when the tip is shown, not when it is closed, so a tip left before any
        // tap still counts as seen. apply() writes asynchronously.
        if (builder.showOnceKey != null) prefs.edit().putBoolean(builder.showOnceKey, true).apply();
        layer = new FrameLayout(builder.activity) {
            private final Paint hole = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final int[] at = new int[2], own = new int[2];

            @Override
            protected void dispatchDraw(Canvas canvas) {
                // saveLayer gives an off-screen layer, so the CLEAR paint erases only the dark
                // fill and not what lies under the overlay. restoreToCount then composites that
                // layer.
                int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
                // An alpha of 0xBB is 187 of 255, so the black is about 73% opaque.
                canvas.drawColor(0xBB000000);
                if (builder.target != null) {
                    // Both locations are window coordinates, and subtracting the overlay's own
                    // offset makes them overlay coordinates. For example, a 200x80 target at (100,
                    // 300) under an overlay at (0, 0) gives the rect 100,300 to 300,380.
                    builder.target.getLocationInWindow(at);
                    getLocationInWindow(own);
                    RectF r = new RectF(at[0] - own[0], at[1] - own[1], at[0] - own[0] + builder.target.getWidth(), at[1] - own[1] + builder.target.getHeight());
                    hole.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    if (builder.shape == ShapeType.ROUNDED_RECTANGLE) {
                        // roundRadius defaults to 0, which gives square corners.
                        canvas.drawRoundRect(r, builder.roundRadius, builder.roundRadius, hole);
                    } else {
                        // The circle is centred on the target, with a radius of half its longer
                        // side plus 20 px; for 200x80 that is 100 + 20 = 120.
                        canvas.drawCircle(r.centerX(), r.centerY(), Math.max(r.width(), r.height()) / 2 + 20, hole);
                    }
                }
                canvas.restoreToCount(save);
                // Children such as the title draw after the restore, so they sit on top and are
                // not cut by the hole.
                super.dispatchDraw(canvas);
            }
        };
        layer.setWillNotDraw(false);
        TextView title = new TextView(builder.activity);
        title.setTextColor(Color.WHITE);
        // A style of 0 keeps the default look. A style that sets a colour replaces the white set
        // just above.
        if (builder.titleStyle != 0) title.setTextAppearance(builder.activity, builder.titleStyle);
        title.setGravity(builder.titleGravity);
        // The title view fills the overlay and is placed by titleGravity (centred by default), 40
        // px in from each edge, so it can overlap the hole.
        title.setPadding(40, 40, 40, 40);
        title.setText(builder.title);
        layer.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (builder.closeOnTouch && event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ViewGroup) layer.getParent()).removeView(layer);
                    // Runs after the overlay has left its parent, so the next tip in a sequence
                    // appears without this one under it.
                    close();
                }
                // Returning true consumes every touch, so views under the overlay get none while
                // it is attached, whether or not closeOnTouch is set.
                return true;
            }
        });
        ((ViewGroup) builder.activity.getWindow().getDecorView()).addView(layer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void close() {
        if (onClosed != null) onClosed.run();
    }

    /**
     * Defaults are no title style, a centred title, a circle, radius 0, no close on touch, no
     * show-once key, and no target, which gives a plain dark layer with no hole.
     */
    public static class Builder {
        private final Activity activity;
        private String title;
        private int titleStyle, titleGravity = android.view.Gravity.CENTER, roundRadius;
        private ShapeType shape = ShapeType.CIRCLE;
        private boolean closeOnTouch;
        private String showOnceKey;
        private View target;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitleStyle(int style, int gravity) {
            this.titleStyle = style;
            this.titleGravity = gravity;
            return this;
        }

        public Builder setShape(ShapeType shape) {
            this.shape = shape;
            return this;
        }

        public Builder setRoundRadius(int radius) {
            this.roundRadius = radius;
            return this;
        }

        public Builder setCloseOnTouch(boolean closeOnTouch) {
            this.closeOnTouch = closeOnTouch;
            return this;
        }

        public Builder setShowOnceKey(String key) {
            this.showOnceKey = key;
            return this;
        }

        public Builder setTarget(View target) {
            this.target = target;
            return this;
        }

        /**
         * Another name for setTarget; whichever of the two is called last wins.
         */
        public Builder setFocusView(View view) {
            return setTarget(view);
        }

        public GuideTip build() {
            return new GuideTip(this);
        }
    }
}
