/*
 * Checks that starting a service wakefully starts it with exactly one positive int extra and takes
 * a held partial wake lock. Completing that intent must release the lock and return true, while
 * completing an intent without the extra returns false.
 */
package com.evernote.android.job.util.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;

import com.jalvatro.unitycontrol.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WakefulBroadcastReceiverTest {

    @Test
    public void holdsAPartialWakeLockUntilTheIntentIsComplete() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        WakefulBroadcastReceiver.startWakefulService(app, new Intent(app, DownloadService.class));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getExtras().size());
        String key = started.getExtras().keySet().iterator().next();
        // The extra's key is not assumed. The only extra is read and must be a positive int.
        assertTrue(started.getIntExtra(key, 0) > 0);

        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // The lock type is read from the lock's private mFlags field, which the public API doesn't
        // expose.
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags"));
        assertTrue(WakefulBroadcastReceiver.completeWakefulIntent(started));
        assertFalse(lock.isHeld());
        assertFalse(WakefulBroadcastReceiver.completeWakefulIntent(new Intent()));
    }
}
