/*
 * A lazily created process-wide instance holds the ConnectivityManager and classifies the active
 * network on every getNetType call, so the answer is current rather than cached.
 */
package com.syvaria.library.tools.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells what kind of network the device is on now.
 */
public class NetworkCenter
{
    private static NetworkCenter sInstance;
    private static final Object sInstanceLocker = new Object();

    private ConnectivityManager mConnectivity;

    public static NetworkCenter getInstance(Context context)
    {
        // The lock keeps two threads from each creating an instance on first use.
        synchronized (sInstanceLocker)
        {
            if (sInstance == null)
            {
                // Keeps the application context, so a passed Activity is never held by the
                // singleton.
                sInstance = new NetworkCenter(context.getApplicationContext());
            }
        }
        return sInstance;
    }

    private NetworkCenter(Context context)
    {
        mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public NetType getNetType()
    {
        NetworkInfo info = mConnectivity.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return NetType.NONE;
        // Any other connected type, such as mobile data or Ethernet, is reported as MOBILE.
        if (info.getType() == ConnectivityManager.TYPE_WIFI)
            return NetType.WIFI;
        return NetType.MOBILE;
    }
}
