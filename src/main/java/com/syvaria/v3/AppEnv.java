package com.syvaria.v3;

/**
 * Holds the running application; PrepareTool sets it first thing.
 */
public class AppEnv
{
    public static IApplication a;

    public static IApplication get()
    {
        return a;
    }
}
