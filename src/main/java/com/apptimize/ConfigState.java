package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Holds one applied config result and keeps it persisted in its storage. */
class ConfigState {
    private static final String TAG = ConfigState.class.getSimpleName();

    private final JsonDocument storage;
    private final ConfigContext context;
    private ConfigResult result;

    ConfigState(final JsonDocument storage, final ConfigContext context, final boolean staged) {
        this.storage = storage;
        this.context = context;
        this.result = load(storage.read(), context);
    }

    /** Parses a stored result; null when there is none or it cannot be parsed. */
    static ConfigResult load(final JSONObject json, final ConfigContext context) {
        if (json == null) {
            return null;
        }
        try {
            return ConfigResult.fromJson(json, context);
        }
        catch (JSONException ex) {
            Logger.warningAltTagThrowable(TAG, "Stored config not readable", ex);
        }
        catch (ConfigException ex) {
            Logger.warningAltTagThrowable(TAG, "Stored config not readable", ex);
        }
        return null;
    }

    synchronized ConfigResult getResult() {
        return this.result;
    }

    synchronized void setResult(final ConfigResult result) {
        this.result = result;
        try {
            this.storage.write(result == null ? null : result.toJson());
        }
        catch (JSONException ex) {
            Logger.warningAltTagThrowable(TAG, "Config not stored", ex);
        }
    }

    synchronized void clear() {
        this.result = null;
        this.storage.write(null);
    }

    /** Re-syncs with storage: writes the held result back, or reloads it when none is held. */
    synchronized void refresh() {
        if (this.result != null) {
            this.setResult(this.result);
        }
        else {
            this.result = load(this.storage.read(), this.context);
        }
    }
}
