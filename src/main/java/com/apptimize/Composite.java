package com.apptimize;

import java.util.List;

/**
 * A node of the config tree: dispatches to the visitor overload of its kind and lists its children.
 */
public interface Composite {
    boolean accept(ConfigVisitor visitor);

    List<Composite> getChildren();
}
