package com.apptimize;

/**
 * A code-block test: subclass it and add one public, no-argument method per variant.
 * The method of the variant the user is enrolled in is called, otherwise baseline().
 */
public abstract class ApptimizeTest {

    public abstract void baseline();
}
