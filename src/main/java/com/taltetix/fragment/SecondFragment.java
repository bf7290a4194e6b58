package com.taltetix.fragment;

import android.support.v4.app.Fragment;

/**
 * acPhoto 的第二页
 */
public class SecondFragment extends Fragment {
}
