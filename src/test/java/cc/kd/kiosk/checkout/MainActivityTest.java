/*
 * Starts MainActivity as the launcher would and checks that all four kiosk plugins are registered
 * with its bridge. It then checks that bridge calls resolve or reject as the web page would see
 * them.
 */
package cc.kd.kiosk.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsThePluginsAndTheBridgeAnswersTheWebPage() throws Exception {
        // The stored id is padded and upper-case. The call must answer it trimmed and lower-cased,
        // as "0a1b2c3d4e5f6a7b", and mark it stable.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
            Settings.Secure.ANDROID_ID, " 0A1B2C3D4E5F6A7B ");
        MainActivity activity = KioskExample.start();
        for (String name : new String[] {"KioskBoot", "KioskDevice", "KioskPrinter", "KioskSound"}) {
            assertNotNull(name, activity.getBridge().getPlugin(name));
        }

        KioskExample.Answer id = KioskExample.call(activity, "KioskDevice.getAndroidId", "{}");
        assertNull(id.error);
        assertEquals("0a1b2c3d4e5f6a7b", id.data.getString("androidId"));
        assertTrue(id.data.getBoolean("stable"));

        // An unknown method on a known plugin, and an unknown plugin, must both reject instead of
        // leaving the call unanswered.
        assertNotNull(KioskExample.call(activity, "KioskDevice.getSerial", "{}").error);
        assertNotNull(KioskExample.call(activity, "KioskPay.getAndroidId", "{}").error);
    }
}
