/*
 * Interface whose default methods getJsonStore, edit and open only delegate to getDescriptor,
 * getSettings and refresh.
 */
package com.apptimize;

public interface ComponentSource {

    JsonStore getDescriptor();

    StorageEditor getSettings();

    void refresh();

    default JsonStore getJsonStore() { return getDescriptor(); }

    default StorageEditor edit() { return getSettings(); }

    default void open() { refresh(); }

}
