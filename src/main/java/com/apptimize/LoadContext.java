package com.apptimize;

/** The context a property value is turned into a drawable in. */
public interface LoadContext {
}
