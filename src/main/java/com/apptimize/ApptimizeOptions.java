package com.apptimize;

/** Options for advanced customization, given to Apptimize.setup. */
public class ApptimizeOptions {

    /** Log levels, lowest first. */
    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARNING, ERROR;

        /** The short name of the level, as Android's log tools show it. */
        public String getTag() {
            return name().substring(0, 1);
        }
    }

    private String deviceName;
    private LogLevel logLevel = LogLevel.VERBOSE;
    private String serverUrl;

    /** The name shown for this device on the dashboard; null for the model and id. */
    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public ApptimizeOptions setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    /** The base URL of the server to talk to; null (the default) for no network. */
    public ApptimizeOptions setServerUrl(String url) {
        this.serverUrl = url;
        return this;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
