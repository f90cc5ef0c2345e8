/*
 * In PlaylistSerializer, PENDING becomes RUNNING and then DONE or ERROR, while CANCELLED can be
 * set at any point.
 */
package com.taldefen.zain.rawi3;

public enum SerializerState
{
    PENDING, RUNNING, DONE, CANCELLED, ERROR
}
