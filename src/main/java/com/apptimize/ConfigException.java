package com.apptimize;

/** Signals invalid config content. */
public class ConfigException extends RuntimeException {
    public ConfigException(final String message) {
        super(message);
    }
}
