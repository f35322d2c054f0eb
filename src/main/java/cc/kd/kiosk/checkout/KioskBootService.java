/*
 * Runs briefly after BootReceiver starts it. The service enters the foreground with a
 * high-priority notification whose tap and full-screen intents open MainActivity, retries the
 * direct launch if autostart is still on, and stops itself after 2.5 s. startAsForeground runs in
 * both onCreate and onStartCommand, so the foreground call comes as early as possible, and each
 * later start re-posts under the same notification ID. onDestroy clears any stop callback still
 * pending.
 */
package cc.kd.kiosk.checkout;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * 开机后的辅助前台服务：
 * <ol>
 *   <li>再次尝试拉起 {@link MainActivity}；</li>
 *   <li>前台通知带全屏 PendingIntent（{@link NotificationCompat.Builder#setFullScreenIntent}），
 *       后台直接拉起受限时仍可经通知打开界面。</li>
 * </ol>
 * 短时前台服务，延迟后自行停止。
 */
public class KioskBootService extends Service {

    private static final String TAG = "KioskBootService";
    private static final String CHANNEL_ID = "kiosk_boot";
    /**
     * A fixed ID means repeated startForeground calls replace one notification instead of adding
     * more.
     */
    private static final int NOTIF_ID = 10018;
    /** 启动后延迟停止本服务 */
    private static final long STOP_DELAY_MS = 2_500L;

    /**
     * The main-looper handler carries only the delayed stop callback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        startAsForeground();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startAsForeground();
        // The flag is read again because the user may have turned autostart off since the
        // broadcast.
        if (BootReceiver.isBootAutostartEnabled(this)) {
            BootReceiver.launchMainActivity(this, TAG);
        }
        // stopSelf() without a start ID ends the service whichever start posted it, so the first
        // callback to run stops it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        }, STOP_DELAY_MS);
        // If the process is killed, the service is not recreated.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // A null token removes every pending callback, so no stopSelf runs after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startAsForeground() {
        try {
            Notification notification = buildNotification();
            // The short-service type carries a system time limit that the 2.5 s stop stays well
            // within.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14+ 需显式指定前台服务类型
                startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
            } else {
                startForeground(NOTIF_ID, notification);
            }
        } catch (Throwable e) {
            // A failure is only logged, so onStartCommand still tries the direct launch.
            Log.w(TAG, "startForeground 失败，仍尝试拉起 Activity", e);
        }
    }

    private Notification buildNotification() {
        ensureChannel();
        Intent launch = new Intent(this, MainActivity.class);
        launch.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        launch.putExtra(BootReceiver.EXTRA_FROM_BOOT, true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across builds.
        // FLAG_IMMUTABLE keeps the system from altering its extras.
        PendingIntent pending = PendingIntent.getActivity(
            this,
            0,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_sync)
            .setContentTitle(getString(R.string.autostart_notification_title))
            .setContentText(getString(R.string.autostart_notification_text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(pending)
            // 全屏意图：后台拉起 Activity 受限时用于唤起界面
            .setFullScreenIntent(pending, true)
            .setAutoCancel(true)
            .build();
    }

    private void ensureChannel() {
        // On Android 8+ a notification needs an existing channel. Creating one that already exists
        // is a no-op, so calling this on every build is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // If the manager is unavailable, the notification is still built with the channel ID.
            if (nm == null) return;
            NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.autostart_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            );
            ch.setDescription(getString(R.string.autostart_notification_text));
            nm.createNotificationChannel(ch);
        }
    }
}
