package com.apptimize;

/** A write transaction on the SDK storage. */
public interface StorageEditor {

    void put(String key, String value);

    void remove(String key);

    /** Commits the staged changes, so that a following lookup sees them. */
    void apply();

    /** Releases the transaction, whether or not apply ran. */
    void close();
}
