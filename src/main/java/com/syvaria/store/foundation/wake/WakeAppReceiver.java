/*
 * Broadcast receiver whose onReceive ignores every broadcast it is given.
 */
package com.syvaria.store.foundation.wake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WakeAppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
