/*
 * Passed to Playlist.next: AudioService gives MANUAL for user commands and AUTOMATIC from
 * onCompletion.
 */
package com.taldefen.zain.rawi3;

/**
 * Why the playlist moves on: MANUAL for the user's next, AUTOMATIC at the end of a track,
 * where the repeat mode is honoured
 */
public enum AdvanceMode
{
    MANUAL, AUTOMATIC
}
