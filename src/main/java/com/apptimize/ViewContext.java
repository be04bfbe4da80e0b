package com.apptimize;

/** The context a property value is created in. */
public interface ViewContext {
}
