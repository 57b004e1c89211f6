/*
 * Holds compile-time feature switches and the store protocol version, all fixed at build.
 */
package com.syvaria.store;

public class BuildInfo
{
    public static final boolean ENABLE_LAUNCHER_MESSAGE = true;
    public static final boolean ENABLE_ALERT_DIALOG = true;
    public static final boolean ENABLE_FULL_SCREEN = true;
    public static final int STORE_PROTOCOL_VERSION = 1;
}
