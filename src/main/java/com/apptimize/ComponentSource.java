package com.apptimize;

public interface ComponentSource {

    JsonStore getDescriptor();

    StorageEditor getSettings();

    void refresh();

}
