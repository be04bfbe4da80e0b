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
        map.put("sdkLevel", RequestThrottle.getSdkVersion());
        map.put("model", RequestThrottle.getDeviceModelName());
        map.put("cpuAbi", RequestThrottle.getCpuAbi());
        properties = Collections.unmodifiableMap(map);
    }

    Map<String, Object> getProperties() {
        return properties;
    }
}
