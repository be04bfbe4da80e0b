/*
 * Marker interface adding no members to Composite.
 */
package com.apptimize;

public interface FilterCondition extends Composite {
}
