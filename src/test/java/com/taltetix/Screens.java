package com.taltetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.taltetix.entity.Entity;
import com.taltetix.utils.application;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Shared steps of the screen tests: waiting for the stand-in server's answers, reading and answering dialogs. */
final class Screens {
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the latest confirm dialog. */
    static String dialogText() {
        TextView content = dialog().getWindow().findViewById(R.id.content);
        return content == null ? "" : content.getText().toString();
    }

    static void confirm() {
        dialog().getWindow().findViewById(R.id.confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the launcher sets before any screen runs (the start-up config), with nobody logged in. */
    static void freshStart() {
        application.kfqq = "[web]https://api.service.example/html/kf.php?token={token}";
        application.app_str = new Entity.appstr();
        application.app_str.jump_url = "https://api.service.example/html/jump_v2.php?s={userid}&u=";
        application.lishi_kwaiuser = new ArrayList<>();
        application.small.clear();
        application.small_uid = 0;
        application.token = "";
        application.login = false;
    }
}
