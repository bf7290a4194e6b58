package com.taltetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltetix.activity.acStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StandInServer;

/**
 * The start (README): Robolectric hosts the app against the stand-in server. Runs the launcher until the
 * home screen settles, saves target/start.png and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        System.out.println("stand-in server: " + StandInServer.start().base);
        Robolectric.buildActivity(acStart.class).setup();
        Intent next = Screens.started();
        // The started component's class is loaded by name; asSubclass throws if it is not an
        // Activity.
        Activity home = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        for (int i = 0; i < 20; i++) { // two seconds for the server's answers and the screen's timers
            // idleFor moves the looper clock 100 ms on so delayed posts come due, and the real
            // sleep gives background threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View screen = home.getWindow().getDecorView();
        // The bitmap takes the window's laid-out size; a window with no width or height would make
        // createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        screen.draw(canvas);
        StringBuilder texts = new StringBuilder(home.getClass().getSimpleName() + ":\n");
        texts(screen, texts);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also lists dialogs dismissed since, so only the ones still showing
            // are drawn and printed.
            if (!d.isShowing()) continue;
            View v = d.getWindow().getDecorView();
            canvas.save();
            // Centres the dialog on the shot by half the size difference, e.g. a 900-wide dialog
            // on a 1080-wide screen moves right by 90; save and restore undo the shift before the
            // next dialog.
            canvas.translate((shot.getWidth() - v.getWidth()) / 2f, (shot.getHeight() - v.getHeight()) / 2f);
            v.draw(canvas);
            canvas.restore();
            texts.append("dialog:\n");
            texts(v, texts);
        }
        // The path is relative to the working directory, and the target folder must exist or this
        // throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(texts + "screenshot: target/start.png");
    }

    /**
     * Depth-first, so texts come in view-tree order; an invisible or gone view skips its whole
     * subtree, and TextView subclasses such as buttons count too.
     */
    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append("  ").append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
}
