/*
 * Static accessors that return the OS release string, the model and the brand that
 * android.os.Build reports for the current device.
 */
package com.taltetix.utils;

import android.os.Build;

/**
 * 设备信息工具类
 */
public class DeviceInfo {

    /**
     * 获取操作系统版本
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取设备型号
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * 获取设备品牌
     */
    public static String getDeviceBrand() {
        return Build.BRAND;
    }
}
