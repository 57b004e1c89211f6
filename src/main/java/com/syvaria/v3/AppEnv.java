/*
 * A static slot whose get simply returns the field, which is null until it is assigned.
 */
package com.syvaria.v3;

/**
 * Holds the running application; PrepareTool sets it first thing.
 */
public class AppEnv
{
    public static IApplication application;

    public static IApplication get()
    {
        return application;
    }
}
