/*
 * Two-valued restriction; ResolvedState turns RESTRICTED into true and UNRESTRICTED into false.
 */
package com.apptimize;

enum RestrictionState {
    RESTRICTED,
    UNRESTRICTED
}
