package com.apptimize;

/** Value types of view properties besides those of Accessor. */
public final class PropertyGroup {
    public static final Accessor<Boolean> SCROLL_VIEW = new Accessor<Boolean>("boolean", Boolean.class);

    private PropertyGroup() {
    }
}
