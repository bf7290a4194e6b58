// Stand-in for the image compression library's filter (CompressionPredicate): which paths are compressed.
package top.zibin.luban;

public interface CompressionPredicate {
    // true: compress the image at path; false: hand it back as it is
    boolean apply(String path);
}
