/*
 * Reports whether a source is available and whether it is paused.
 */
package com.apptimize;

public interface StatusSource {
    boolean isAvailable();

    boolean isPaused();
}
