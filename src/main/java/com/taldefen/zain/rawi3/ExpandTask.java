package com.taldefen.zain.rawi3;

/**
 * Type of Audio36422's expandTask field, which nothing assigns
 */
public class ExpandTask
{
}
