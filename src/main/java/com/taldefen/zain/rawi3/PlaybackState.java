/*
 * Stored by name in Playlist's JSON and parcel, so a renamed constant no longer reads back.
 */
package com.taldefen.zain.rawi3;

/**
 * State of the player in AudioService, sent by name in the STATE_CHANGED broadcast
 */
public enum PlaybackState
{
    Stopped, Preparing, Playing, Paused
}
