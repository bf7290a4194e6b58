// Stand-in for the image picker library's entry point (ImageSelector): opens the picker for a result.
package com.jaiky.imagespickers;

import android.app.Activity;
import android.content.Intent;

public class ImageSelector {
    // the picked paths come back to activity's onActivityResult with request code 1002, under "select_result"
    public static void open(Activity activity, ImageConfig config) {
        Intent intent = new Intent(activity, ImagePickActivity.class);
        intent.putExtra(ImagePickActivity.FOLDER, config.folder);
        activity.startActivityForResult(intent, 1002);
    }
}
