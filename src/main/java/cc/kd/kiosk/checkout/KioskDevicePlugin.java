/*
 * Resolves the KioskDevice web call with the device's ANDROID_ID, trimmed and lower-cased, or an
 * empty string when the system returns null. It also returns a stable flag that is false when the
 * value is under 8 characters or equals one fixed known value.
 */
package cc.kd.kiosk.checkout;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor 桥接：把系统 {@link Settings.Secure#ANDROID_ID} 暴露给 WebView。
 * <p>
 * 返回去空白、转小写后的值，以及是否可视为稳定标识（{@code stable}）。
 * </p>
 */
@CapacitorPlugin(name = "KioskDevice")
public class KioskDevicePlugin extends Plugin {

    private static final String TAG = "KioskDevice";

    /** 已知的异常 ANDROID_ID 值，视为不稳定 */
    private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

    @PluginMethod
    public void getAndroidId(PluginCall call) {
        try {
            Context ctx = getContext();
            String raw = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Example: a raw value of " AbC123 " becomes "abc123".
            String id = raw == null ? "" : raw.trim().toLowerCase();
            boolean stable = isStable(id);
            JSObject ret = new JSObject();
            ret.put("androidId", id);
            ret.put("stable", stable);
            call.resolve(ret);
        } catch (Throwable t) {
            Log.w(TAG, "getAndroidId 失败", t);
            call.reject("读取 ANDROID_ID 失败: " + t.getMessage());
        }
    }

    private static boolean isStable(String id) {
        // An empty id from a null lookup has length 0, so it is reported as unstable. The
        // comparison below is exact, so it runs on the already lower-cased id.
        if (id.length() < 8) return false;
        return !BROKEN_ANDROID_ID.equals(id);
    }
}
