/*
 * Composite marker interface with no members of its own.
 */
package com.apptimize;

public interface FilterTarget extends Composite {
}
