/*
 * Keeps getApplicationContext() rather than the given context, so a passed Activity is never held
 * by the static field.
 */
package com.syvaria.library;

import android.content.Context;

/**
 * Entry point of the library: keeps the application context it is started with.
 */
public class SyvariaLibrary
{
    private static Context sContext;

    public static void initialize(Context context)
    {
        sContext = context.getApplicationContext();
    }
}
