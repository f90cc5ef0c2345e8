/*
 * The order is fixed: the broadcast always goes out before the optional listener runs, so a
 * listener that throws cannot suppress it. ReceiverCacheListener reuses this for a freshly loaded
 * map.
 */
package com.taldefen.zain.rawi3;

/**
 * Broadcasts the status changes of the service's cache map and passes them on to the service's
 * own listener, if one is set.
 */
public class ServiceCacheListener implements CacheListener {

    private final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String localPath, CacheStatus status) {
        service.broadcastStatusChange(localPath, status);
        if (service.listener != null)
            service.listener.onStatusChanged(localPath, status);
    }
}
