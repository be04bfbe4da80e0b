package com.apptimize;

/** A property that this platform version cannot read: expected, logged only when verbose. */
public class RecoverableSdkException extends PropertyException {
    public RecoverableSdkException(String message) {
        super(message);
    }

    public RecoverableSdkException(String message, Throwable cause) {
        super(message, cause);
    }
}
