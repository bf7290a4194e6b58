// Stand-in for the image compression library's listener (OnCompressListener): start, result and failure, on the main thread.
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {
    // compression starts
    void onStart();

    // the file to use: the compressed copy, or the original when it was not compressed
    void onSuccess(File file);

    // the image could not be read or written
    void onError(Throwable e);
}
