// Stand-in for the seek bar library's change report: b is the progress.
package com.warkiz.widget;

public class SeekParams {
    public int b;
}
