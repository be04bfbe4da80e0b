package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** Binds a target's (private) methods to call names and builds the bridge endpoint for them. */
class MethodBinder implements JsBridge {
    private static final String TAG = MethodBinder.class.getSimpleName();

    private final Object target;
    private final Map<String, Method> methods = new HashMap<>();
    private RuntimeConfig config;

    MethodBinder(final Object target) {
        this.target = target;
    }

    MethodBinder bind(final String name, final Method method) {
        method.setAccessible(true);
        this.methods.put(name, method);
        return this;
    }

    JsBridge build(final RuntimeConfig config) {
        this.config = config;
        return this;
    }

    /** Dropped while the bridge is disabled; this library holds no peer, so an enabled call is only logged. */
    @Override
    public void call(final String method, final long checksum, final Object... args) {
        if (this.config.isEnabled()) {
            Logger.debug(TAG, "No bridge peer for " + this.target.getClass().getSimpleName() + "." + this.methods.get(method));
        }
    }
}
