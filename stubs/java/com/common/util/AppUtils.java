// Stand-in for the utility library's helper class (AppUtils): static helpers the app calls.
package com.common.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Random;
import java.util.UUID;

public class AppUtils {
    private static final Random random = new Random();
    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final String DIGITS = "0123456789";

    // current time in seconds
    public static long getTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    // today's date as yyyyMMdd, e.g. 20240131 (the once-a-day task lock)
    public static int currentDate() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
    }

    // random text of the given length: digits only when digitsOnly, else letters and digits
    public static String randomString(boolean digitsOnly, int length) {
        String chars = digitsOnly ? DIGITS : LETTERS;
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    // random int in [min, max], both ends included; min when max < min
    public static int randomInt(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + random.nextInt(max - min + 1);
    }

    // MD5 of the UTF-8 text, 32 lower-case hex digits
    public static String hash(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte x : digest) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // writes content into the app's private file called name
    public static void writeFile(Context context, String content, String name) {
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // reads the app's private file called name; "" when it is missing
    public static String readFile(Context context, String name) {
        try (FileInputStream in = context.openFileInput(name)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    // copies text to the clipboard
    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    // HTML text (font, b, u, br) as styled text
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(Context context, String html) {
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    // the app's own folder, ending in "/"; its cache/ folder is made ready for the callers
    public static String getBasePath(Context context) {
        File base = context.getFilesDir();
        new File(base, "cache").mkdirs();
        return base.getAbsolutePath() + "/";
    }

    // whether a file exists at path
    public static boolean fileExists(String path) {
        return new File(path).isFile();
    }

    // deletes the file at path
    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    // whether the activity's window draws under a translucent status bar
    public static boolean hasTranslucentStatusBar(Activity activity) {
        int flags = activity.getWindow().getAttributes().flags;
        return (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
    }

    // height of the status bar in pixels, 0 when the system does not say
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    // dp to pixels
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    // pixels to sp
    public static int px2sp(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    // the system's id of this device (Android ID); "" when there is none
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    // an id made once per install and kept in the app's preferences
    public static String getUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    // the text between the first open and the next close after it; "" when either is missing
    public static String substringBetween(String str, String open, String close) {
        int start = str.indexOf(open);
        if (start < 0) {
            return "";
        }
        start += open.length();
        int end = str.indexOf(close, start);
        if (end < 0) {
            return "";
        }
        return str.substring(start, end);
    }
}
