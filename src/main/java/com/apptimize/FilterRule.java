/*
 * Another member-less marker extending Composite.
 */
package com.apptimize;

public interface FilterRule extends Composite {
}
