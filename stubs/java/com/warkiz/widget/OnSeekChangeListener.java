// Stand-in for the seek bar library's listener: onSeeking on each change, onStartTrackingTouch/onStopTrackingTouch when a touch starts/stops.
package com.warkiz.widget;

public interface OnSeekChangeListener {
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
