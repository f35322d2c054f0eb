/*
 * Decides, when a boot-type broadcast arrives, whether to bring the kiosk screen up, and holds the
 * autostart preferences that KioskBootPlugin and KioskBootService also read. onReceive filters the
 * action and checks the autostart flag. It then takes a 10-second partial wake lock, launches
 * MainActivity directly, and starts KioskBootService, which retries the launch. Every static
 * accessor goes through prefs(), so all readers and writers share one file in device-protected
 * storage that can be read both before and after the user unlocks.
 */
package cc.kd.kiosk.checkout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

/**
 * 监听系统「开机完成」类广播，拉起自助机前台界面（需开启「开机自启动」偏好）。
 * <p>
 * 收到广播后：短时唤醒锁 → 启动 {@link MainActivity} → 启动辅助前台服务 {@link KioskBootService}。
 * </p>
 * 兼容：BOOT_COMPLETED、LOCKED_BOOT_COMPLETED（Direct Boot）、MY_PACKAGE_REPLACED（应用更新后）、
 * QUICKBOOT_POWERON、部分 OEM 的 com.htc.intent.action.QUICKBOOT_POWERON。
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "KioskBootReceiver";

    /**
     * This file lives in device-protected storage, so opening the same name from an ordinary
     * credential-storage context would reach a separate file with separate values.
     */
    public static final String PREFS_NAME = "kiosk_device_prefs";
    public static final String KEY_BOOT_AUTOSTART = "boot_autostart_enabled";
    /** 是否已在设置页引导过电池/悬浮窗授权（避免每次保存都弹窗） */
    public static final String KEY_GUARDS_PROMPTED = "boot_autostart_guards_prompted";

    /** 启动 Intent 携带，标记「自开机拉起」 */
    public static final String EXTRA_FROM_BOOT = "launched_from_boot";

    /** 使用 Direct Boot 的设备存储（Android 7+），锁屏/解密前可读取偏好 */
    static SharedPreferences prefs(Context context) {
        // The application context ties the storage context to the app rather than to the
        // short-lived receiver or service context passed in.
        Context app = context.getApplicationContext();
        Context directBoot = app.createDeviceProtectedStorageContext();
        return directBoot.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** 默认 true：未写入过偏好时按「自助机默认开机拉起」处理 */
    public static boolean isBootAutostartEnabled(Context context) {
        return prefs(context).getBoolean(KEY_BOOT_AUTOSTART, true);
    }

    public static void setBootAutostartEnabled(Context context, boolean enabled) {
        SharedPreferences sp = prefs(context);
        // apply() writes to disk asynchronously, but later reads in this process through prefs()
        // see the new value at once.
        sp.edit().putBoolean(KEY_BOOT_AUTOSTART, enabled).apply();
        Log.i(TAG, "boot autostart set enabled=" + enabled);
    }

    public static boolean wasGuardsPrompted(Context context) {
        // Defaults to false, so the first enable with no record makes KioskBootPlugin.setAutostart
        // show one permission page.
        return prefs(context).getBoolean(KEY_GUARDS_PROMPTED, false);
    }

    public static void setGuardsPrompted(Context context, boolean prompted) {
        prefs(context).edit().putBoolean(KEY_GUARDS_PROMPTED, prompted).apply();
    }

    /**
     * 启动本包的 {@link MainActivity}。
     * 使用精确的 Activity 类，避免多 Activity 时误启。
     */
    public static void launchMainActivity(Context context, String reason) {
        Intent launch = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because callers pass a receiver or service context, not an Activity.
        // CLEAR_TOP with SINGLE_TOP delivers the intent to a running MainActivity instead of
        // stacking a second copy.
        launch.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        );
        launch.setPackage(context.getPackageName());
        // Set on every launch, including the retry from KioskBootService, which passes its TAG as
        // the reason.
        launch.putExtra(EXTRA_FROM_BOOT, true);
        // A blocked or failing start is only logged, so onReceive still goes on to start the
        // helper service.
        try {
            context.startActivity(launch);
            Log.i(TAG, "launch MainActivity ok reason=" + reason);
        } catch (Exception e) {
            Log.e(TAG, "failed to start MainActivity reason=" + reason + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (!isBootAction(action)) return;

        // When autostart is off, no wake lock is taken and no service is started.
        if (!isBootAutostartEnabled(context)) {
            Log.i(TAG, "boot autostart disabled, skip action=" + action);
            return;
        }

        Log.i(TAG, "boot received, launching MainActivity action=" + action);

        // The wake lock is taken first so the CPU stays awake while the activity and the service
        // start.
        acquireBriefWakeLock(context);
        launchMainActivity(context, action);
        // 后台拉起 Activity 可能被拦截；辅助前台服务再尝试一次拉起
        startHelperService(context);
    }

    /** 短时唤醒锁，降低开机后 CPU 进入深睡、Activity 未完成创建的概率 */
    private static void acquireBriefWakeLock(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "kiosk:boot");
            // The timed acquire releases itself after 10 s, so no reference is kept and no release
            // call is made.
            wl.acquire(10_000L);
        } catch (Throwable e) {
            Log.w(TAG, "wake lock skip", e);
        }
    }

    private static void startHelperService(Context context) {
        Intent svc = new Intent(context, KioskBootService.class);
        try {
            // On Android 8+ startForegroundService obliges the service to call startForeground
            // soon after, which KioskBootService does in onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(svc);
            } else {
                context.startService(svc);
            }
        } catch (Throwable e) {
            Log.w(TAG, "start KioskBootService skip", e);
        }
    }

    private static boolean isBootAction(String action) {
        // A null action never matches, so onReceive returns without touching preferences.
        if (action == null) return false;
        // MY_PACKAGE_REPLACED means an app update also relaunches the kiosk screen, not only a
        // reboot.
        return Intent.ACTION_BOOT_COMPLETED.equals(action)
            || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)
            || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
            // 部分 ROM 使用的快速开机广播（非 Intent 常量，直接字符串）
            || "android.intent.action.QUICKBOOT_POWERON".equals(action)
            || "com.htc.intent.action.QUICKBOOT_POWERON".equals(action);
    }
}
