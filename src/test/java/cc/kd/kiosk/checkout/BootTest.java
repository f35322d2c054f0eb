/*
 * Checks the boot path under Robolectric. Each boot-type broadcast must launch MainActivity,
 * marked as coming from boot, start KioskBootService and leave a held wake lock. A disabled
 * autostart, or any other action, must start nothing. The tests also drive the KioskBoot and
 * KioskDevice plugins through KioskExample's bridge calls, and check the helper service's
 * notification and when it stops itself. Robolectric's started-activity and started-service queues
 * are popped one intent at a time, so each assertion consumes exactly what the step before it
 * queued.
 */
package cc.kd.kiosk.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    /**
     * Robolectric gives each test a fresh application, so settings, queues and wake locks start
     * empty for every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sending only queues delivery on the main looper. Idling it runs the receivers, so the
     * intents they start are queued before the caller looks at them.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachBootBroadcastLaunchesTheKioskAndItsHelperService() {
        // The list mixes platform actions with two quick-boot action strings. Both queues are
        // popped on every round, so an action that started nothing fails with that action as the
        // message.
        String[] actions = {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED, "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON"};
        for (String action : actions) {
            broadcast(action);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertNotNull(action, started);
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(started.getBooleanExtra(BootReceiver.EXTRA_FROM_BOOT, false));
            assertEquals(KioskBootService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
        // Only the latest wake lock is checked, after all five broadcasts. It must still be held
        // and carry the boot tag.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("kiosk:boot", shadowOf(lock).getTag());
    }

    @Test
    public void disabledAutostartOrAnotherActionStartsNothing() throws Exception {
        // Calls the receiver directly with a non-boot action, bypassing broadcast delivery.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Autostart is switched off through the plugin, as the web page would do it. Disabling
        // must open no settings page, unlike the first enable.
        MainActivity activity = KioskExample.start();
        KioskExample.Answer off = KioskExample.call(activity, "KioskBoot.setAutostart", "{\"enabled\": false}");
        assertFalse(off.data.getBoolean("enabled"));
        assertFalse(KioskExample.call(activity, "KioskBoot.getAutostart", "{}").data.getBoolean("enabled"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With autostart off, even a real boot broadcast must start no activity or service and
        // take no wake lock.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(ShadowPowerManager.getLatestWakeLock());

        // Starting the helper service directly, with flags 0 and start id 1, must not launch the
        // kiosk either while autostart is off.
        Robolectric.buildService(KioskBootService.class).create().startCommand(0, 1);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void helperServiceShowsTheFullScreenNotificationLaunchesAndStopsAfterTwoAndAHalfSeconds() {
        ServiceController<KioskBootService> controller =
            Robolectric.buildService(KioskBootService.class).create().startCommand(0, 1);
        KioskBootService service = controller.get();
        // The service is expected to be in the foreground on the "kiosk_boot" channel, with the
        // title and text taken from the app's string resources.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("kiosk_boot", n.getChannelId());
        assertEquals(app.getString(R.string.autostart_notification_title),
            n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.autostart_notification_text),
            n.extras.getString(Notification.EXTRA_TEXT));
        Intent fullScreen = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), fullScreen.getComponent().getClassName());
        // Besides carrying the full-screen intent, the service is expected to start MainActivity
        // itself.
        assertEquals(MainActivity.class.getName(),
            shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Idling 2400 ms must leave the service running, and 100 ms more must stop it. This pins
        // the stop delay to between 2.4 s and 2.5 s of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void setAutostartSavesAndOpensTheBatteryPageOnlyOnTheFirstEnableOrWhenAsked() throws Exception {
        MainActivity activity = KioskExample.start();
        // A call with no "enabled" value must reject rather than guess.
        assertNotNull(KioskExample.call(activity, "KioskBoot.setAutostart", "{}").error);

        KioskExample.Answer on = KioskExample.call(activity, "KioskBoot.setAutostart", "{\"enabled\": true}");
        assertTrue(on.data.getBoolean("enabled"));
        // Robolectric starts with neither the battery exemption nor the overlay permission
        // granted, so both flags are false.
        assertFalse(on.data.getBoolean("ignoringBatteryOptimizations"));
        assertFalse(on.data.getBoolean("canDrawOverlays"));
        // The first enable opens the battery-optimization request page, addressed to this package
        // through a "package:" data URI.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, page.getAction());
        assertEquals("package:" + app.getPackageName(), page.getDataString());

        // A repeated enable opens nothing. Adding requestGuards true forces the guard page to open
        // again.
        KioskExample.call(activity, "KioskBoot.setAutostart", "{\"enabled\": true}");
        assertNull(shadowOf(activity).getNextStartedActivity());
        KioskExample.call(activity, "KioskBoot.setAutostart", "{\"enabled\": true, \"requestGuards\": true}");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            shadowOf(activity).getNextStartedActivity().getAction());

        // Once battery optimization is ignored, the guard request moves on to the overlay
        // permission page instead.
        shadowOf(app.getSystemService(PowerManager.class))
            .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        KioskExample.call(activity, "KioskBoot.setAutostart", "{\"enabled\": true, \"requestGuards\": true}");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(KioskExample.call(activity, "KioskBoot.getAutostart", "{}").data.getBoolean("enabled"));
    }

    @Test
    public void permissionPagesOpenOnlyUntilGranted() throws Exception {
        MainActivity activity = KioskExample.start();
        KioskExample.call(activity, "KioskBoot.requestIgnoreBatteryOptimizations", "{}");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            shadowOf(activity).getNextStartedActivity().getAction());
        KioskExample.call(activity, "KioskBoot.requestOverlayPermission", "{}");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            shadowOf(activity).getNextStartedActivity().getAction());

        // After both permissions are granted, the same calls resolve with true flags and open no
        // page at all.
        shadowOf(app.getSystemService(PowerManager.class))
            .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(true);
        KioskExample.Answer battery =
            KioskExample.call(activity, "KioskBoot.requestIgnoreBatteryOptimizations", "{}");
        assertTrue(battery.data.getBoolean("ignoringBatteryOptimizations"));
        KioskExample.Answer overlay = KioskExample.call(activity, "KioskBoot.requestOverlayPermission", "{}");
        assertTrue(overlay.data.getBoolean("canDrawOverlays"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void brokenShortOrMissingAndroidIdIsNotStable() throws Exception {
        MainActivity activity = KioskExample.start();
        // The three cases are the value the test treats as broken, an id that is too short once
        // trimmed, and null, which clears the setting.
        String[] ids = {"9774D56D682E549C", " abc1234 ", null};
        for (String id : ids) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
            KioskExample.Answer answer = KioskExample.call(activity, "KioskDevice.getAndroidId", "{}");
            assertFalse(id, answer.data.getBoolean("stable"));
        }
        // The last loop round stored null, so this checks that a missing id is reported as an
        // empty string rather than omitted.
        assertEquals("", KioskExample.call(activity, "KioskDevice.getAndroidId", "{}").data.getString("androidId"));
    }
}
