/*
 * Returns the device identifier by delegating to utilcode's DeviceUtils.
 */
package com.evnetix.sdkjar.util;

import com.blankj.utilcode.util.DeviceUtils;

public class PunkPhoneUtil {

    /**
     * 设备唯一标识，首次生成后缓存，无需电话权限
     */
    public static String getDeviceId() {
        return DeviceUtils.getUniqueDeviceId();
    }
}
