/*
 * At a track's end, OFF stops after the last track, ONE_TRACK replays the same track and
 * ALL_TRACKS wraps to the first.
 */
package com.taldefen.zain.rawi3;

public enum RepeatMode
{
    OFF, ONE_TRACK, ALL_TRACKS
}
