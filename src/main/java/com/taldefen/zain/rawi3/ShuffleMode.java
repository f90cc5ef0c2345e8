/*
 * Defines a closed set of exactly two constants, SEQUENTIAL and SHUFFLE.
 */
package com.taldefen.zain.rawi3;

public enum ShuffleMode
{
    SEQUENTIAL, SHUFFLE
}
