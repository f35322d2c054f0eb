/*
 * Exposes thermal-receipt printing to the Capacitor web layer over three routes: USB bulk transfer
 * through UsbPrintHelper, raw TCP sockets to a network printer, and the Android system print
 * dialog through SystemPrintHelper. A USB call prints at once if permission is already held.
 * Otherwise the call, its device key and optional payload are parked in the shared pending fields,
 * and a permission broadcast is requested. The receiver registered in load() later picks up that
 * state and either prints or rejects. Network sends decode a Base64 payload and write it on a
 * background task with connect retries, and results come back as JSObjects with success, message
 * and backend.
 */
package cc.kd.kiosk.checkout;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import cc.kd.kiosk.checkout.print.EscPosHelper;
import cc.kd.kiosk.checkout.print.PrintResult;
import cc.kd.kiosk.checkout.print.SystemPrintHelper;
import cc.kd.kiosk.checkout.print.UsbPrintHelper;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * USB / 网口(ESC/POS 直连)/ 系统打印对话框 三级出票。
 * <ul>
 * <li>{@link #listUsbDevices}：枚举 USB 热敏候选</li>
 * <li>{@link #printTest}：USB 直打测试页</li>
 * <li>{@link #printRaw}：USB 直打调用方传入的 ESC/POS 字节</li>
 * <li>{@link #printNetwork}：TCP（默认 9100）直打网口 ESC/POS</li>
 * <li>{@link #systemPrintTest}：调起安卓系统打印</li>
 * </ul>
 */
@CapacitorPlugin(name = "KioskPrinter")
public class KioskPrinterPlugin extends Plugin {
    /**
     * Must match both the IntentFilter in registerUsbReceiver and the Intent built in
     * requestUsbPermission, or the permission answer never reaches usbPermissionReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "cc.kd.kiosk.checkout.USB_PERMISSION";
    /**
     * Per-attempt connect timeout; with 3 attempts and a 100 ms pause between them, a dead host
     * fails after roughly 2500 + 100 + 2500 + 100 + 2500 = 7700 ms.
     */
    private static final int NET_CONNECT_ATTEMPT_MS = 2500;
    private static final int NET_CONNECT_MAX_ATTEMPTS = 3;

    /**
     * The USB call waiting on the permission dialog; set together with the three fields below in
     * printTest/printRaw and cleared together in the receiver.
     */
    private PluginCall pendingUsbCall;
    /**
     * When false, the receiver resolves with grant details instead of printing; both printTest and
     * printRaw set it true.
     */
    private boolean pendingPrintAfterGrant;
    private String pendingDeviceKey;
    /**
     * Null or empty makes the receiver print the built-in test page; a non-empty value makes it
     * send these bytes via resolveRawPrint.
     */
    private String pendingPayloadBase64;
    /**
     * Guards against registering the receiver twice, or unregistering one that is not registered.
     */
    private boolean usbReceiverRegistered;

    @Override
    public void load() {
        // Registered up front so that a permission answer for the very first USB call has
        // somewhere to land.
        registerUsbReceiver();
    }

    @Override
    protected void handleOnDestroy() {
        // Unregistered before the superclass teardown while the context is still usable.
        unregisterUsbReceiver();
        super.handleOnDestroy();
    }

    /**
     * 枚举当前可用的 USB 打印候选设备，连同 USB Host 支持情况和提示文案一起 resolve。
     */
    @PluginMethod
    public void listUsbDevices(PluginCall call) {
        // The device list is built even without USB Host support, so the result always carries all
        // three keys.
        boolean hasHost = UsbPrintHelper.isUsbHostSupported(getContext());
        JSArray devices = UsbPrintHelper.listDevices(getContext());
        String hint;
        // The no-host case is checked first, so it wins over an empty device list; the call always
        // resolves and never rejects.
        if (!hasHost) {
            hint = "\u672c\u673a\u4e0d\u652f\u6301 USB Host\uff0c\u65e0\u6cd5\u76f4\u8fde ESC \u70ed\u654f\u673a\u3002";
        } else if (devices.length() == 0) {
            hint = "\u672a\u53d1\u73b0\u5e26 Bulk OUT \u7684 USB \u8bbe\u5907\u3002\u5185\u7f6e ESC \u673a\u901a\u5e38\u5e94\u51fa\u73b0\u5728\u6b64\u5217\u8868\uff1b\u82e5\u4e3a\u7a7a\u53ef\u5c1d\u8bd5\u91cd\u542f/\u91cd\u65b0\u63d2\u62d4\u6253\u5370\u673a\u6a21\u5757\u3002\u7cfb\u7edf\u6253\u5370\u5bf9\u8bdd\u6846\u5217\u4e0d\u5230 ESC \u673a\u662f\u6b63\u5e38\u7684\u3002";
        } else {
            hint = "\u5df2\u5217\u51fa USB \u70ed\u654f\u5019\u9009\uff08VID/PID/\u4ea7\u54c1\u540d\uff09\u3002\u70b9\u9009\u540e\u300c\u6d4b\u8bd5\u6253\u5370\u300d\u5c06\u53d1 GB18030 ESC/POS \u76f4\u6253\u3002";
        }
        JSObject ret = new JSObject();
        ret.put("devices", devices);
        ret.put("usbHostSupported", hasHost);
        ret.put("hint", hint);
        call.resolve(ret);
    }

    /**
     * 向指定 USB 设备直发一张固定测试页；ESC 字节由原生侧生成。
     * 未指定设备时取第一个候选设备。
     *
     * @param call {@code deviceKey?: string}
     */
    @PluginMethod
    public void printTest(PluginCall call) {
        // An absent key defaults to empty, and empty means fall back to the first candidate
        // UsbPrintHelper reports.
        String deviceKey = call.getString("deviceKey", "");
        if (deviceKey == null || deviceKey.isEmpty()) {
            deviceKey = UsbPrintHelper.firstDeviceKey(getContext());
            if (deviceKey == null || deviceKey.isEmpty()) {
                call.reject("\u672a\u53d1\u73b0 USB \u70ed\u654f\u6253\u5370\u673a\uff0c\u8bf7\u68c0\u67e5\u8fde\u63a5\u540e\u91cd\u8bd5");
                return;
            }
            Log.i("KioskPrinter", "printTest auto deviceKey=" + deviceKey);
        } else {
            Log.i("KioskPrinter", "printTest deviceKey=" + deviceKey);
        }
        // A key can go stale if the printer was unplugged after listing, so it is looked up again
        // here.
        UsbDevice device = UsbPrintHelper.findDevice(getContext(), deviceKey);
        if (device == null) {
            call.reject("\u672a\u627e\u5230\u8be5 USB \u8bbe\u5907\uff0c\u8bf7\u70b9\u300c\u5237\u65b0\u8bbe\u5907\u300d\u540e\u91cd\u9009");
            return;
        }
        UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            call.reject("UsbManager \u4e0d\u53ef\u7528");
            return;
        }
        // With permission already held, printing starts immediately and the pending fields are
        // left untouched.
        if (usbManager.hasPermission(device)) {
            resolvePrint(call, deviceKey);
            return;
        }
        if (pendingUsbCall != null) pendingUsbCall.reject("\u5df2\u88ab\u65b0\u7684\u6253\u5370\u8bf7\u6c42\u53d6\u4ee3\uff0c\u8bf7\u91cd\u8bd5");
        pendingUsbCall = call;
        pendingPrintAfterGrant = true;
        pendingDeviceKey = deviceKey;
        // Cleared explicitly so that a payload left from an earlier printRaw cannot turn this
        // test-page request into a raw print.
        pendingPayloadBase64 = null;
        // The call stays unresolved until usbPermissionReceiver fires for this request.
        requestUsbPermission(device, usbManager);
    }

    /**
     * USB 直发：把调用方传入的 BASE64 编码 ESC/POS 字节解码后发往 USB 设备。
     *
     * @param call {@code payloadBase64: string, deviceKey?: string}
     */
    @PluginMethod
    public void printRaw(PluginCall call) {
        // The payload is validated before any device lookup, so missing data is rejected without
        // touching USB.
        String payloadBase64 = call.getString("payloadBase64", "");
        if (payloadBase64 == null || payloadBase64.isEmpty()) {
            call.reject("\u7f3a\u5c11\u6253\u5370\u6570\u636e payloadBase64");
            return;
        }
        String deviceKey = call.getString("deviceKey", "");
        if (deviceKey == null || deviceKey.isEmpty()) {
            deviceKey = UsbPrintHelper.firstDeviceKey(getContext());
            if (deviceKey == null || deviceKey.isEmpty()) {
                call.reject("\u672a\u53d1\u73b0 USB \u70ed\u654f\u6253\u5370\u673a\uff0c\u8bf7\u68c0\u67e5\u8fde\u63a5\u540e\u91cd\u8bd5");
                return;
            }
            Log.i("KioskPrinter", "printRaw auto deviceKey=" + deviceKey);
        } else {
            Log.i("KioskPrinter", "printRaw deviceKey=" + deviceKey);
        }
        UsbDevice device = UsbPrintHelper.findDevice(getContext(), deviceKey);
        if (device == null) {
            call.reject("\u672a\u627e\u5230\u8be5 USB \u8bbe\u5907\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u6253\u5370\u673a\u8bbe\u5907");
            return;
        }
        UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            call.reject("UsbManager \u4e0d\u53ef\u7528");
            return;
        }
        // Permission already held: decode and send now, skipping the pending-field handoff.
        if (usbManager.hasPermission(device)) {
            resolveRawPrint(call, deviceKey, payloadBase64);
            return;
        }
        if (pendingUsbCall != null) pendingUsbCall.reject("\u5df2\u88ab\u65b0\u7684\u6253\u5370\u8bf7\u6c42\u53d6\u4ee3\uff0c\u8bf7\u91cd\u8bd5");
        pendingUsbCall = call;
        pendingPrintAfterGrant = true;
        pendingDeviceKey = deviceKey;
        // Kept as Base64 and decoded only at send time, so a malformed string is rejected from
        // inside resolveRawPrint.
        pendingPayloadBase64 = payloadBase64;
        requestUsbPermission(device, usbManager);
    }

    /**
     * TCP 直连网口发 ESC/POS（不弹系统打印机选择框）。
     *
     * @param call {@code host, port?（默认 9100）, payloadBase64}
     */
    @PluginMethod
    public void printNetwork(PluginCall call) {
        String host = call.getString("host", "");
        if (host == null || host.isEmpty()) {
            call.reject("\u7f3a\u5c11\u6253\u5370\u673a IP");
            return;
        }
        // getInt gives null when the key is absent, which selects 9100; a port outside 0..65535
        // makes InetSocketAddress throw inside the send path, and that call is rejected.
        Integer portInt = call.getInt("port");
        int port = portInt == null ? 9100 : portInt;
        String payloadBase64 = call.getString("payloadBase64", "");
        if (payloadBase64 == null || payloadBase64.isEmpty()) {
            call.reject("\u7f3a\u5c11\u6253\u5370\u6570\u636e payloadBase64");
            return;
        }
        // The blocking connect and write run through execute() rather than on the thread that
        // invoked the plugin method.
        execute(() -> sendNetworkEscPos(call, host, port, payloadBase64));
    }

    /**
     * TCP 直连网口，自动编码并发送一张测试页。
     *
     * @param call {@code host, port?（默认 9100）}
     */
    @PluginMethod
    public void printNetworkTest(PluginCall call) {
        String host = call.getString("host", "");
        if (host == null || host.isEmpty()) {
            call.reject("\u7f3a\u5c11\u6253\u5370\u673a IP");
            return;
        }
        Integer portInt = call.getInt("port");
        int port = portInt == null ? 9100 : portInt;
        execute(() -> {
            try {
                // The test receipt is Base64-encoded only so it can reuse sendNetworkEscPos, which
                // decodes it straight back to the same bytes.
                byte[] data = EscPosHelper.buildTestReceipt();
                String payloadBase64 = Base64.encodeToString(data, Base64.NO_WRAP);
                sendNetworkEscPos(call, host, port, payloadBase64);
            } catch (Exception e) {
                // Only receipt-building errors reach here; sendNetworkEscPos settles the call
                // itself on connect or write failures.
                call.reject(e.getMessage() == null ? "\u751f\u6210\u6d4b\u8bd5\u9875\u5931\u8d25" : e.getMessage());
            }
        });
    }

    /**
     * 仅测试 TCP 连通性，不发送 ESC/POS。
     * 成功 resolve `{ connected: true, message }`，失败 resolve `{ connected: false, message }`（不 reject）。
     *
     * @param call {@code host, port?（默认 9100）}
     */
    @PluginMethod
    public void probeNetwork(PluginCall call) {
        // Unlike the print methods, a missing host resolves with connected=false, keeping the
        // never-reject contract of this method.
        String host = call.getString("host", "");
        if (host == null || host.isEmpty()) {
            JSObject ret = new JSObject();
            ret.put("connected", false);
            ret.put("message", "\u7f3a\u5c11\u6253\u5370\u673a IP");
            call.resolve(ret);
            return;
        }
        Integer portInt = call.getInt("port");
        int port = portInt == null ? 9100 : portInt;
        execute(() -> probeNetworkSocket(call, host, port));
    }

    /**
     * Makes a single 3000 ms attempt with no retry; any exception, including an unresolvable host,
     * becomes connected=false with the message or the exception class name.
     */
    private void probeNetworkSocket(PluginCall call, String host, int port) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), 3000);
            JSObject ok = new JSObject();
            ok.put("connected", true);
            ok.put("message", "\u5df2\u8fde\u63a5 " + host + ":" + port);
            call.resolve(ok);
        } catch (Exception e) {
            JSObject fail = new JSObject();
            fail.put("connected", false);
            fail.put("message",
                e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            call.resolve(fail);
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) { }
        }
    }

    /**
     * Each attempt uses a fresh Socket, and a failed one is closed before the next try. The first
     * connected socket is returned and the caller must close it. An InterruptedException from the
     * pause propagates to the caller.
     */
    private Socket connectNetworkWithRetry(String host, int port) throws Exception {
        Exception last = null;
        for (int i = 0; i < NET_CONNECT_MAX_ATTEMPTS; i++) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(host, port), NET_CONNECT_ATTEMPT_MS);
                return socket;
            } catch (Exception e) {
                last = e;
                try {
                    socket.close();
                } catch (Exception ignored) { }
                if (i < NET_CONNECT_MAX_ATTEMPTS - 1) {
                    Thread.sleep(100);
                }
            }
        }
        // last is only null if the attempt count is zero or less, hence the generic fallback
        // exception.
        throw last == null ? new IOException("connect failed") : last;
    }

    private void sendNetworkEscPos(PluginCall call, String host, int port, String payloadBase64) {
        Socket socket = null;
        try {
            // Decoding happens before connecting, so an invalid Base64 string throws
            // IllegalArgumentException and is rejected without opening a connection.
            byte[] data = Base64.decode(payloadBase64, Base64.DEFAULT);
            socket = connectNetworkWithRetry(host, port);
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            out.write(data);
            // Resolution means the bytes were flushed to the socket, not that the printer
            // confirmed printing.
            out.flush();
            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("message", "\u7f51\u53e3\u6253\u5370\u5df2\u53d1\u9001 " + host + ":" + port);
            ret.put("backend", "net");
            call.resolve(ret);
        } catch (Exception e) {
            // The message includes host:port and falls back to the exception class name when the
            // exception has no message.
            call.reject("\u7f51\u53e3\u6253\u5370\u5931\u8d25\uff08" + host + ":" + port + "\uff09\uff1a"
                + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ignored) { }
            }
        }
    }

    /**
     * 在 UI 线程上调起系统打印测试页（见 {@link SystemPrintHelper}）。
     */
    @PluginMethod
    public void systemPrintTest(PluginCall call) {
        // getActivity() can be null when the plugin is not attached to an Activity, so this is
        // checked before touching the UI.
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("\u65e0\u6cd5\u83b7\u53d6 Activity\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
            return;
        }
        // System printing needs the UI thread; the call is settled later from inside this
        // runnable.
        activity.runOnUiThread(() -> {
            try {
                PrintResult result = SystemPrintHelper.printTest(activity, "");
                JSObject ret = new JSObject();
                ret.put("success", result.success);
                ret.put("message", result.message);
                ret.put("backend", result.backend);
                // A failed PrintResult rejects with only its message, while success resolves with
                // all three fields.
                if (result.success) {
                    call.resolve(ret);
                } else {
                    call.reject(result.message);
                }
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? "\u8c03\u8d77\u7cfb\u7edf\u6253\u5370\u5931\u8d25" : e.getMessage());
            }
        });
    }

    /**
     * Called both directly and from the broadcast receiver, so the decode and USB transfer are
     * pushed onto execute() in either case. A decode failure lands in the catch block and rejects
     * the call.
     */
    private void resolveRawPrint(PluginCall call, String deviceKey, String payloadBase64) {
        execute(() -> {
            try {
                byte[] data = Base64.decode(payloadBase64, Base64.DEFAULT);
                PrintResult result = UsbPrintHelper.send(getContext(), deviceKey, data);
                JSObject ret = new JSObject();
                ret.put("success", result.success);
                ret.put("message", result.message);
                ret.put("backend", result.backend);
                if (result.success) {
                    call.resolve(ret);
                } else {
                    call.reject(result.message);
                }
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? "ESC/POS \u6253\u5370\u5931\u8d25" : e.getMessage());
            }
        });
    }

    /**
     * Same flow as resolveRawPrint, but the ESC/POS bytes come from EscPosHelper's fixed test
     * receipt rather than from the caller.
     */
    private void resolvePrint(PluginCall call, String deviceKey) {
        execute(() -> {
            try {
                byte[] escData = EscPosHelper.buildTestReceipt();
                PrintResult result = UsbPrintHelper.send(getContext(), deviceKey, escData);
                JSObject ret = new JSObject();
                ret.put("success", result.success);
                ret.put("message", result.message);
                ret.put("backend", result.backend);
                if (result.success) {
                    call.resolve(ret);
                } else {
                    call.reject(result.message);
                }
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? "ESC/POS \u6253\u5370\u5931\u8d25" : e.getMessage());
            }
        });
    }

    private void requestUsbPermission(UsbDevice device, UsbManager usbManager) {
        Intent intent = new Intent(ACTION_USB_PERMISSION);
        // Setting the package makes the broadcast explicit, so only this app's receiver gets the
        // permission result.
        intent.setPackage(getContext().getPackageName());
        // From Android 12 a mutability flag is required, and the intent must be mutable so
        // UsbManager can attach EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED. FLAG_UPDATE_CURRENT
        // reuses the single request-code-0 PendingIntent.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent, flags);
        usbManager.requestPermission(device, pendingIntent);
    }

    /**
     * Only one permission request is tracked at a time: a second printTest/printRaw issued before
     * the dialog answers rejects the earlier call and takes its place in the pending fields.
     */
    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving with nothing pending are ignored, for example a late answer
            // after the call was already superseded.
            if (!ACTION_USB_PERMISSION.equals(intent.getAction()) || pendingUsbCall == null) {
                return;
            }
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            // The pending state is copied into locals and cleared before acting, so the slot is
            // free for a new request while this one prints or rejects.
            PluginCall call = pendingUsbCall;
            boolean printAfterGrant = pendingPrintAfterGrant;
            String deviceKey = pendingDeviceKey;
            String payloadBase64 = pendingPayloadBase64;
            pendingUsbCall = null;
            pendingPrintAfterGrant = false;
            pendingDeviceKey = null;
            pendingPayloadBase64 = null;

            // Denial rejects regardless of whether a print was queued.
            if (!granted) {
                call.reject("USB \u6388\u6743\u88ab\u62d2\u7edd\uff0c\u65e0\u6cd5\u6253\u5370");
                return;
            }
            if (printAfterGrant) {
                // A non-empty stored payload means printRaw started the request; otherwise it came
                // from printTest.
                if (payloadBase64 != null && !payloadBase64.isEmpty()) {
                    resolveRawPrint(call, deviceKey, payloadBase64);
                } else {
                    resolvePrint(call, deviceKey);
                }
                return;
            }
            // Grant-only path: resolves granted=true, with a device description only when both the
            // extra device and UsbManager are available.
            JSObject ret = new JSObject();
            ret.put("granted", true);
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (device != null && usbManager != null) {
                ret.put("device", UsbPrintHelper.toDeviceObject(usbManager, device));
            }
            ret.put("message", "USB \u6388\u6743\u6210\u529f");
            call.resolve(ret);
        }
    };

    private void registerUsbReceiver() {
        if (usbReceiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so only broadcasts
        // from within the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(usbPermissionReceiver, filter);
        }
        usbReceiverRegistered = true;
    }

    private void unregisterUsbReceiver() {
        if (!usbReceiverRegistered) {
            return;
        }
        try {
            // Failures here are swallowed so that teardown always continues to
            // super.handleOnDestroy().
            getContext().unregisterReceiver(usbPermissionReceiver);
        } catch (Exception ignored) {
        }
        // Reset so that a later load() can register the receiver again.
        usbReceiverRegistered = false;
    }
}
