/*
 * Coarse network kinds: no connection, Wi-Fi, or any other connected network.
 */
package com.syvaria.library.tools.net;

public enum NetType
{
    NONE,
    WIFI,
    MOBILE,
}
