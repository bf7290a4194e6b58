// Stand-in for the image compression library's filter (obfuscated name b_2): which paths are compressed.
package b.a.a;

public interface b_2 {
    // true: compress the image at path; false: hand it back as it is
    boolean a(String path);
}
