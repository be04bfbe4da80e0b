/*
 * Hands an AttributeFetchTask and an empty shared reference to MainThread.runSync, then returns
 * whatever the reference holds afterwards, or null if the task set nothing.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class AttributeValueFetcher extends AsyncProvider<Object> {
    final String attributeName;

    AttributeValueFetcher(String attributeName) {
        this.attributeName = attributeName;
    }

    @Override
    public Object fetch() {
        AtomicReference<Object> ref = new AtomicReference<>(null);
        MainThread.runSync(new AttributeFetchTask(this, ref));
        return ref.get();
    }
}
