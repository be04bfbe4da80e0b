package com.apptimize;

/** Thrown when a setup property is unknown or has a bad value. */
public class InvalidPropertyException extends RuntimeException {

    public InvalidPropertyException(String message) {
        super(message);
    }
}
