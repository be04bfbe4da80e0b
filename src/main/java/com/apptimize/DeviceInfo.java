/*
 * Collects the OS release, SDK level, device model and CPU ABI once, at construction, into a
 * read-only map.
 */
package com.apptimize;

import android.os.Build;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Facts about the device, for targeting. */
class DeviceInfo {
    private final Map<String, Object> properties;

    DeviceInfo() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("osVersion", Build.VERSION.RELEASE);
        map.put("sdkLevel", DeviceUtils.getSdkVersion());
        map.put("model", DeviceUtils.getDeviceModelName());
        map.put("cpuAbi", DeviceUtils.getCpuAbi());
        // The unmodifiable view keeps getProperties callers from changing this snapshot.
        properties = Collections.unmodifiableMap(map);
    }

    Map<String, Object> getProperties() {
        return properties;
    }
}
