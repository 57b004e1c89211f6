/*
 * Holds a single intent action string constant, WAKE_APP_ACION.
 */
package com.syvaria.store.foundation.wake;

public class WakeConsts {

    public static final String WAKE_APP_ACION = "com.syvaria.action.WAKE_APP";

}
