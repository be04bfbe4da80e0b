/*
 * Two states saying whether enrollment is required or not required.
 */
package com.apptimize;

enum EnrollmentState {
    REQUIRED,
    NOT_REQUIRED
}
