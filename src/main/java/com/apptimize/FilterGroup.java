/*
 * A Composite subtype that declares nothing beyond Composite.
 */
package com.apptimize;

public interface FilterGroup extends Composite {
}
