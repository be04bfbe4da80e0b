/*
 * Keeps two maps with the same keys, one for screen infos and one for binding lists, and guards
 * each access with the instance lock. With weakKeys both are WeakHashMaps, so an entry can vanish
 * once its key is no longer held elsewhere. A key may map to a null info until its root is known:
 * getInfo returns null for it, getAllInfos skips it and getKeys includes it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** The tracked roots and location attributes of activities, fragments or screens, by key. */
class ScopedCache<K> {
    private final Map<K, ScreenInfo> infos;
    private final Map<K, List<ActionItem>> bindings;

    ScopedCache(boolean weakKeys) {
        infos = weakKeys ? new WeakHashMap<K, ScreenInfo>() : new HashMap<K, ScreenInfo>();
        bindings = weakKeys ? new WeakHashMap<K, List<ActionItem>>() : new HashMap<K, List<ActionItem>>();
    }

    synchronized ScreenInfo getInfo(K key) {
        return infos.get(key);
    }

    synchronized ScreenInfo find(Object key) {
        return infos.get(key);
    }

    synchronized void putInfo(K key, ScreenInfo info) {
        infos.put(key, info);
    }

    /** registers a key that has no root yet */
    synchronized void add(K key) {
        // Only an absent key is filled, so a root already stored is never replaced by null.
        if (!infos.containsKey(key)) {
            infos.put(key, null);
        }
    }

    synchronized List<ActionItem> getBindings(K key) {
        return bindings.get(key);
    }

    synchronized void putBindings(K key, List<ActionItem> list) {
        bindings.put(key, list);
    }

    synchronized Collection<ScreenInfo> getAllInfos() {
        final List<ScreenInfo> all = new ArrayList<ScreenInfo>();
        for (final ScreenInfo info : infos.values()) {
            if (info != null) {
                all.add(info);
            }
        }
        return all;
    }

    synchronized Collection<K> getKeys() {
        return new ArrayList<K>(infos.keySet());
    }

    /** forgets the key and gives its views their original values back */
    void removePopup(K key) {
        final ScreenInfo info;
        synchronized (this) {
            bindings.remove(key);
            info = infos.remove(key);
        }
        // collectInto runs after the lock is released, so restoring views does not hold the cache;
        // by then both maps have already dropped the key.
        if (info != null) {
            info.collectInto(true, new HashSet<NodeContainer>());
        }
    }
}
