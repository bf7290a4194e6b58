// Stand-in for the image compression library's listener (obfuscated name f): start, result and failure, on the main thread.
package b.a.a;

import java.io.File;

public interface f {
    // compression starts
    void a();

    // the file to use: the compressed copy, or the original when it was not compressed
    void a(File file);

    // the image could not be read or written
    void a(Throwable e);
}
