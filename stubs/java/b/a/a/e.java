// Stand-in for the image compression library (obfuscated name e): re-encodes an image as a JPEG in a folder, on a thread.
package b.a.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class e {
    private String path;
    private int ignoreKb;
    private String folder;
    private b_2 filter;
    private f listener;

    public static e a(Context context) {
        return new e();
    }

    // the image to compress
    public e a(String path) {
        this.path = path;
        return this;
    }

    // images of at most this many KB are handed back as they are
    public e a(int kb) {
        this.ignoreKb = kb;
        return this;
    }

    // where the compressed copy is written
    public e b(String folder) {
        this.folder = folder;
        return this;
    }

    public e a(b_2 filter) {
        this.filter = filter;
        return this;
    }

    public e a(f listener) {
        this.listener = listener;
        return this;
    }

    // starts: a() at once, then a(File) or a(Throwable) on the main thread
    public void a() {
        final Handler main = new Handler(Looper.getMainLooper());
        listener.a();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File file = compress();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.a(file);
                        }
                    });
                } catch (final Exception error) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.a(error);
                        }
                    });
                }
            }
        }).start();
    }

    private File compress() throws IOException {
        File source = new File(path);
        if (!filter.a(path) || source.length() <= ignoreKb * 1024L) {
            return source;
        }
        Bitmap bitmap;
        try (InputStream in = new FileInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            throw new IOException("not an image: " + path);
        }
        File target = new File(folder, "compress_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(target)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
        } finally {
            bitmap.recycle();
        }
        return target;
    }
}
