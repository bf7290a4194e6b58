/*
 * Checks three shared helpers on a bare Robolectric Activity: the button callbacks of
 * ConfirmDialog, the show and dismiss cycle of LoadingDialog, and the file written by
 * application.SavePrivateData.
 */
package com.taltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.google.gson.Gson;
import com.taltetix.entity.Entity;
import com.taltetix.utils.application;
import com.taltetix.view.ConfirmDialog;
import com.taltetix.view.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own freshly set-up Activity
     * to host dialogs and provide a files directory.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void confirmDialogReportsWhichButtonWasPressed() {
        // Collects the which value of each press: cancel reports 0 and confirm reports 1, in the
        // order pressed.
        final List<Integer> pressed = new ArrayList<>();
        new ConfirmDialog(activity).setTitle("提示").setContent("确定吗？").setCancelText("取消").setConfirmText("确定")
                .setOnButtonClickListener(new ConfirmDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, AlertDialog dialog) {
                        pressed.add(which);
                    }
                }).show();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getWindow().findViewById(R.id.cancel).performClick();
        dialog.getWindow().findViewById(R.id.confirm).performClick();
        assertEquals(List.of(0, 1), pressed);
        assertTrue("buttons leave closing to the listener", dialog.isShowing());

        // With no cancel text set, the cancel button is hidden.
        new ConfirmDialog(activity).setContent("只有确认").show();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.getWindow().findViewById(R.id.cancel).getVisibility());
    }

    @Test
    public void loadingDialogShowsAnswersIsShowingAndDismisses() {
        LoadingDialog loading = new LoadingDialog(activity);
        assertFalse(loading.isShowing());
        // isShowing is false before show and after dismiss, and true only between them.
        loading.show("加载中", false);
        assertTrue(loading.isShowing());
        loading.dismiss();
        assertFalse(loading.isShowing());
    }

    @Test
    public void savePrivateDataWritesWhatTheStartReadsBack() throws Exception {
        application.userid = "1001";
        application.token = "tok";
        application.kwaiuser = "kw1";
        application.small_uid = 7;
        application.install_time = 1700000000L;
        // SavePrivateData writes private.json into the files directory. Reading it back with Gson
        // as Entity.PrivateData must give every field as set, including the long install_time.
        application.SavePrivateData(activity);
        String json = new String(Files.readAllBytes(new File(activity.getFilesDir(), "private.json").toPath()), StandardCharsets.UTF_8);
        Entity.PrivateData read = new Gson().fromJson(json, Entity.PrivateData.class);
        assertEquals("1001", read.userid);
        assertEquals("tok", read.token);
        assertEquals("kw1", read.kwaiuser);
        assertEquals(7, read.small_uid);
        assertEquals(1700000000L, read.install_time);
    }
}
