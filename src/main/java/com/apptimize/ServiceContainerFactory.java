/*
 * Builds a fresh ConfigContext on each fetch, one StoreBacking used directly and through a
 * StoreAdapter; logging is configured from its settings before PrefsStore registration.
 */
package com.apptimize;

final class ServiceContainerFactory extends AsyncProvider<ConfigContext> {

    @Override
    public ConfigContext fetch() {
        final StoreBacking store = new StoreBacking();
        final ConfigContext container = new ConfigContext(store, new DeviceInfo(), new StoreAdapter(store));
        
        LogReporter.configure(container.getLogSettings());
        
        PrefsStore.register(container);
        
        return container;
    }
}
