// Stand-in for the seek bar library's change report: the progress.
package com.warkiz.widget;

public class SeekParams {
    public int progress;
}
