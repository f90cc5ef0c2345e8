/*
 * Enum with a single constant, AUTOMATIC.
 */
package com.taldefen.zain.rawi3;

public enum ExpandMode
{
    AUTOMATIC
}
