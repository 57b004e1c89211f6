/*
 * START_STICKY asks the system to recreate the service after killing it; onBind returns null, so
 * the service can only be started, never bound.
 */
package com.syvaria.store.foundation.wake;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started with the app and asks Android to keep it running, so the process stays up.
 */
public class WakeService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
