/*
 * Hands the receiver's service to ServiceCacheListener, so status changes go through that
 * service's broadcast and listener.
 */
package com.taldefen.zain.rawi3;

/**
 * The listener of a map the loader receiver has just put in place: it reports status changes for
 * the receiver's service.
 */
public class ReceiverCacheListener extends ServiceCacheListener {

    ReceiverCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
