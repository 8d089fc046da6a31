/*
 * Keeps at most one static wake lock that wakes the screen and holds it on. acquire replaces any
 * held lock, and release frees it and clears the reference.
 */
package com.nortarix.player;

import android.content.Context;
import android.os.PowerManager;

abstract class WakeLocker {
    private static PowerManager.WakeLock wakeLock;

    public static void acquire(Context context) {
        // Releasing the old lock before replacing it keeps only one lock outstanding.
        if (wakeLock != null) wakeLock.release();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Keeps the screen at full brightness, turns it on when acquired, and leaves it on briefly
        // after release.
        wakeLock = pm.newWakeLock (PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "WakeLocker");
        wakeLock.acquire();
    }

    public static void release() {
        if (wakeLock != null) wakeLock.release();
        wakeLock = null;
    }

}
