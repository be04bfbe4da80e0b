/*
 * Two states, ENABLED and DISABLED, with no fields or methods.
 */
package com.apptimize;

enum EnabledState {
    ENABLED,
    DISABLED
}
