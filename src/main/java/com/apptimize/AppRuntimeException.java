/*
 * Unchecked exception, created either empty or wrapping a cause.
 */
package com.apptimize;

public class AppRuntimeException extends RuntimeException {

    public AppRuntimeException() {
        super();
    }

    public AppRuntimeException(Throwable throwable) {
        super(throwable);
    }
}
