/*
 * Exposes the KioskBoot plugin to the web layer, which reads or changes the autostart flag stored
 * by BootReceiver and opens the system pages for the battery-optimisation exemption and the
 * overlay permission. Each successful call resolves with the status object from statusObject,
 * which is rebuilt on every call. Settings pages open in a new task and the status is read
 * straight after, so it reflects the state before the user acts on that page.
 */
package cc.kd.kiosk.checkout;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 向 WebView 提供「开机自启动」偏好读写，以及忽略电池优化/悬浮窗等系统授权页的快速入口。
 */
@CapacitorPlugin(name = "KioskBoot")
public class KioskBootPlugin extends Plugin {

    private static final String TAG = "KioskBoot";

    @Override
    public void load() {
        super.load();
        Log.i(TAG, "插件已 load（开机自启动偏好）");
    }

    /**
     * 设置是否开机自动打开自助界面。
     * 参数 requestGuards 为 true 时强制弹出电池/悬浮窗授权页，忽略「只问一次」记录。
     */
    @PluginMethod
    public void setAutostart(PluginCall call) {
        // Without enabled the call is rejected and nothing is written.
        Boolean enabled = call.getBoolean("enabled");
        if (enabled == null) {
            call.reject("缺少 enabled");
            return;
        }
        // An absent or null requestGuards counts as false.
        boolean requestGuards = Boolean.TRUE.equals(call.getBoolean("requestGuards"));
        try {
            Context ctx = getContext();
            BootReceiver.setBootAutostartEnabled(ctx, enabled);
            // Example: enabled=true, requestGuards=false, no prompt record gives one page and sets
            // the record, so a repeat of that call opens nothing. Disabling never opens a page and
            // leaves the record as it is.
            if (enabled && (requestGuards || !BootReceiver.wasGuardsPrompted(ctx))) {
                promptOneGuard(ctx);
                // The record is set even when promptOneGuard opened nothing because both
                // permissions were already granted.
                BootReceiver.setGuardsPrompted(ctx, true);
            }
            call.resolve(statusObject(ctx));
        } catch (Throwable e) {
            Log.w(TAG, "setAutostart 失败", e);
            call.reject("写入开机自启动失败: " + e.getMessage());
        }
    }

    @PluginMethod
    public void getAutostart(PluginCall call) {
        try {
            call.resolve(statusObject(getContext()));
        } catch (Throwable e) {
            Log.w(TAG, "getAutostart 失败", e);
            call.reject("读取开机自启动失败: " + e.getMessage());
        }
    }

    /** 打开「忽略电池优化」请求页（若当前已忽略则仍返回 resolved，前端可提示） */
    @PluginMethod
    public void requestIgnoreBatteryOptimizations(PluginCall call) {
        try {
            Context ctx = getContext();
            // If the app is already exempt, no page opens and the call still resolves with the
            // status.
            if (!isIgnoringBattery(ctx)) {
                openIgnoreBattery(ctx);
            }
            call.resolve(statusObject(ctx));
        } catch (Throwable e) {
            Log.w(TAG, "requestIgnoreBatteryOptimizations 失败", e);
            call.reject("打开电池优化设置失败: " + e.getMessage());
        }
    }

    /** 打开「悬浮窗」授权页（若尚未授权） */
    @PluginMethod
    public void requestOverlayPermission(PluginCall call) {
        try {
            Context ctx = getContext();
            // This calls Settings.canDrawOverlays directly, not the guarded helper, so an
            // exception here goes to the catch and rejects the call.
            if (!Settings.canDrawOverlays(ctx)) {
                openOverlaySettings(ctx);
            }
            call.resolve(statusObject(ctx));
        } catch (Throwable e) {
            Log.w(TAG, "requestOverlayPermission 失败", e);
            call.reject("打开悬浮窗设置失败: " + e.getMessage());
        }
    }

    private JSObject statusObject(Context ctx) {
        JSObject o = new JSObject();
        o.put("enabled", BootReceiver.isBootAutostartEnabled(ctx));
        o.put("ignoringBatteryOptimizations", isIgnoringBattery(ctx));
        o.put("canDrawOverlays", canDrawOverlays(ctx));
        return o;
    }

    /**
     * Opens at most one page per call, so the user never faces two settings screens stacked at
     * once.
     */
    private void promptOneGuard(Context ctx) {
        // 优先电池优化；若已忽略电池，再在 Android 10+ 上提示悬浮窗
        if (!isIgnoringBattery(ctx)) {
            openIgnoreBattery(ctx);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !canDrawOverlays(ctx)) {
            openOverlaySettings(ctx);
        }
    }

    private static boolean isIgnoringBattery(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        } catch (Throwable e) {
            Log.w(TAG, "isIgnoringBattery 失败", e);
            // A lookup failure counts as not exempt, so callers would open the request page.
            return false;
        }
    }

    private static boolean canDrawOverlays(Context ctx) {
        try {
            return Settings.canDrawOverlays(ctx);
        } catch (Throwable e) {
            // Any failure reports false rather than letting the status call reject.
            return false;
        }
    }

    private static void openIgnoreBattery(Context ctx) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The package: URI makes the request page target this app.
        intent.setData(Uri.parse("package:" + ctx.getPackageName()));
        // NEW_TASK lets the start work even when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
        Log.i(TAG, "已请求忽略电池优化");
    }

    private static void openOverlaySettings(Context ctx) {
        Intent intent = new Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + ctx.getPackageName())
        );
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
        Log.i(TAG, "已打开悬浮窗授权页");
    }
}
