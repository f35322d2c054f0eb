package cc.kd.kiosk.checkout;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * The README's example: starts MainActivity as Android does, then plays the web page's part with
 * the calls in the file named by -Dkiosk.calls, one a line: "Plugin.method {json}" or
 * "broadcast ACTION". Prints one result line a call, then what that line started and what the
 * printer received. It plays the host's part: an ANDROID_ID, media info for the voice prompts and
 * one attached USB receipt printer, a stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KioskExample.RecordingUsbConnection.class)
public class KioskExample {

    /** The stand-in printer's side of the USB connection: keeps what the app sends by bulk transfer. */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingUsbConnection extends ShadowUsbDeviceConnection {
        static final ByteArrayOutputStream SENT = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            SENT.write(buffer, offset, length);
            return length;
        }
    }

    static final String PRINTER_NAME = "/dev/bus/usb/001/002";

    /** One bridge call's answer: the resolved object, or else the rejection message. */
    public static final class Answer {
        public JSObject data;
        public String error;
        private final CountDownLatch done = new CountDownLatch(1);

        /** Waits for the answer, running the main looper meanwhile. */
        public Answer await() throws InterruptedException {
            long deadline = System.currentTimeMillis() + 20_000;
            while (!done.await(5, TimeUnit.MILLISECONDS)) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("no answer");
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            return this;
        }

        @Override
        public String toString() {
            return error == null ? "resolved " + data : "rejected " + error;
        }
    }

    /**
     * Attaches the kiosk's USB receipt printer, a stand-in: USB host feature on, a printer-class
     * interface with one bulk OUT endpoint, with or without the app's permission.
     */
    static UsbDevice attachPrinter(Application app, boolean permission) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface iface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        iface.setEndpoints(new Parcelable[] {out});
        UsbConfiguration cfg = new UsbConfiguration(1, "cfg", 0, 0);
        cfg.setInterfaces(new Parcelable[] {iface});
        UsbDevice printer = new UsbDevice.Builder(PRINTER_NAME, 0x0416, 0x5011, 0, 0, 0, "Winbond\u0000",
            "POS58\u0000\u0000", "1.0", new UsbConfiguration[] {cfg}, "SN", false, false, false, false, false)
            .build(new IUsbSerialReader.Stub() {
                @Override
                public String getSerial(String packageName) {
                    return "SN";
                }
            });
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(printer, permission);
        return printer;
    }

    /** Starts MainActivity from the launcher intent, as Android does. */
    public static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(MainActivity.class,
            app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    /** Sends Plugin.method with the JSON through the activity's bridge; the answer may come later. */
    public static Answer send(MainActivity activity, String pluginMethod, String json) throws Exception {
        Answer answer = new Answer();
        PluginCall call = new PluginCall(new JSObject(json), new PluginCall.Listener() {
            @Override
            public void resolved(JSObject data) {
                answer.data = data;
                answer.done.countDown();
            }

            @Override
            public void rejected(String message) {
                answer.error = message;
                answer.done.countDown();
            }
        });
        String[] names = pluginMethod.split("\\.", 2);
        activity.getBridge().callPluginMethod(names[0], names[1], call);
        return answer;
    }

    public static Answer call(MainActivity activity, String pluginMethod, String json) throws Exception {
        return send(activity, pluginMethod, json).await();
    }

    /** What the started intent names: its component's short class name, else its action. */
    private static String name(Intent intent) {
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getShortClassName();
    }

    /** Prints the activities started since the last call, and empties the queue. */
    private static void printStartedActivities(Application app, String prefix) {
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println(prefix + "started activity " + name(started));
        }
    }

    /** Prints what this line started, runs KioskBootService as Android does, and what the printer got. */
    private static void printStarts(Application app) {
        printStartedActivities(app, "  ");
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("  started service " + name(started));
            if (KioskBootService.class.getName().equals(started.getComponent().getClassName())) {
                ServiceController<KioskBootService> service =
                    Robolectric.buildService(KioskBootService.class, started).create().startCommand(0, 1);
                Notification n = shadowOf(service.get()).getLastForegroundNotification();
                System.out.println("    notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getString(Notification.EXTRA_TEXT));
                printStartedActivities(app, "    ");
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                System.out.println("    stopped itself after 3 s: " + shadowOf(service.get()).isStoppedBySelf());
            }
        }
        byte[] sent = RecordingUsbConnection.SENT.toByteArray();
        if (sent.length > 0) {
            System.out.println("  printer received: " + describe(sent));
            RecordingUsbConnection.SENT.reset();
        }
    }

    /** The bytes as GB18030 text, each control byte in hex. */
    private static String describe(byte[] sent) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (int i = 0; i <= sent.length; i++) {
            if (i == sent.length || (sent[i] >= 0 && sent[i] < 0x20) || sent[i] == 0x7F) {
                text.append(new String(sent, from, i - from, Charset.forName("GB18030")));
                if (i < sent.length) {
                    text.append(String.format("<%02X>", sent[i]));
                }
                from = i + 1;
            }
        }
        return text.toString();
    }

    @Test
    public void run() throws Exception {
        String file = System.getProperty("kiosk.calls");
        if (file == null) {
            throw new IllegalArgumentException("name the call file with -Dkiosk.calls=FILE");
        }
        Application app = RuntimeEnvironment.getApplication();
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new SecureRandom().nextLong()));
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        attachPrinter(app, true);
        MainActivity activity = start();
        printStarts(app);
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String result;
            if (line.startsWith("broadcast ")) {
                app.sendBroadcast(new Intent(line.substring("broadcast ".length()).trim()));
                shadowOf(Looper.getMainLooper()).idle();
                result = "sent";
            } else {
                int space = line.indexOf(' ');
                result = call(activity, space < 0 ? line : line.substring(0, space),
                    space < 0 ? "{}" : line.substring(space + 1)).toString();
            }
            System.out.println(line + " -> " + result);
            printStarts(app);
        }
    }
}
