/*
 * Detects once per process whether the class miui.R can be loaded and caches the answer in an
 * atomic integer, so later calls skip the class lookup.
 */
package com.syvaria.store.foundation.util;

import java.util.concurrent.atomic.AtomicInteger;

public class PlatformUtil {

    private static class Platform {
        private static final int UNKNOWN = 0;
        private static final int XIAOMI = 1;
        private static final int OTHER = 2;
    }

    /**
     * Starts as UNKNOWN, meaning not yet probed, and only ever moves to XIAOMI or OTHER.
     */
    private static final AtomicInteger platform = new AtomicInteger(Platform.UNKNOWN);

    /**
     * Check if MIUI Platform
     * @return MiuiPlatform
     */
    public static boolean isMiuiPlatform() {

        // Concurrent first calls may each probe, but they store the same outcome.
        if (platform.get() == Platform.UNKNOWN) {
            try {
                Class.forName("miui.R");
                platform.set(Platform.XIAOMI);
            }
            // ClassNotFoundException, and NullPointException maybe
            catch (Exception ex) {
                platform.set(Platform.OTHER);
                return false;
            }
        }

        return (platform.get() == Platform.XIAOMI);
    }
}
