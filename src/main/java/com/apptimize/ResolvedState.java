/*
 * Reduces three enum states to booleans: enabled is true only for ENABLED, restricted only for
 * RESTRICTED and allowed only for EnrollmentState.REQUIRED, so a null argument gives false.
 */
package com.apptimize;

/**
 * Settings of one node as SettingsResolver resolved them.
 */
final class ResolvedState {
    final boolean enabled;
    final boolean allowed;
    final boolean restricted;

    ResolvedState(EnabledState enabled, RestrictionState restriction, EnrollmentState enrollment) {
        this.enabled = enabled == EnabledState.ENABLED;
        this.restricted = restriction == RestrictionState.RESTRICTED;
        this.allowed = enrollment == EnrollmentState.REQUIRED;
    }

    /**
     * Gives enabled true, restricted false and allowed true.
     */
    static ResolvedState defaults() {
        return new ResolvedState(EnabledState.ENABLED, RestrictionState.UNRESTRICTED, EnrollmentState.REQUIRED);
    }
}
