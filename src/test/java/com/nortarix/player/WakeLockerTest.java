/*
 * WakeLocker holds at most one wake lock: a second acquire releases the first lock and holds a new
 * one, and release frees whichever is held.
 */
package com.nortarix.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class WakeLockerTest {

    @Test
    public void holdsOneLockAtATimeUntilReleased() {
        WakeLocker.acquire(RuntimeEnvironment.getApplication());
        // getLatestWakeLock returns the newest lock. One lock ends released and the other held, so
        // each acquire creates its own lock.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        WakeLocker.acquire(RuntimeEnvironment.getApplication());
        PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
        assertFalse(first.isHeld());
        assertTrue(second.isHeld());

        WakeLocker.release();
        assertFalse(second.isHeld());
    }
}
