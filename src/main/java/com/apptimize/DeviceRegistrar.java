/*
 * Queues a RegisterDeviceSetupTask on the given executor unless the registered flag is already
 * set; the task receives this registrar.
 */
package com.apptimize;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/** Registers this device with the server, once per app key, in the background. */
class DeviceRegistrar {
    static final String tag = DeviceRegistrar.class.getSimpleName();

    final String appKey;
    final AtomicBoolean registered = new AtomicBoolean();
    private final Executor executor;

    DeviceRegistrar(String appKey, Executor executor) {
        this.appKey = appKey;
        this.executor = executor;
    }

    void register(ApiClient apiClient, String guid) {
        // The check only reads the flag, so each call made before it turns true queues another
        // task.
        if (!registered.get()) {
            executor.execute(new RegisterDeviceSetupTask(this, apiClient, guid));
        }
    }
}
