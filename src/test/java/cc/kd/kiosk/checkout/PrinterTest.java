/*
 * Drives the KioskPrinter plugin's USB, network and system-print paths through the bridge, and
 * checks what each one delivers. USB output is captured by KioskExample's recording connection,
 * whose static byte buffer is shared across tests and emptied in setUp. Network output goes to a
 * loopback ServerSocket that is read on a pool thread. The system path is caught by a PrintManager
 * shadow that keeps the adapter it is handed. Calls that wait for a USB permission answer are sent
 * without awaiting, then released by broadcasting the permission result.
 */
package cc.kd.kiosk.checkout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.CancellationSignal;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;

import cc.kd.kiosk.checkout.print.SystemPrintHelper;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {KioskExample.RecordingUsbConnection.class, PrinterTest.CapturingPrintManager.class})
public class PrinterTest {

    /** Android's PrintManager has no print service here: keep the adapter it is handed. */
    @Implements(PrintManager.class)
    public static class CapturingPrintManager {
        /**
         * Static, so the test can reach the adapter from outside the shadow instance. It holds the
         * adapter from the most recent print call.
         */
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapter = documentAdapter;
            return null;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private UsbDevice printer;
    private MainActivity activity;

    @Before
    public void setUp() {
        // USB host is switched on before the activity starts, even for tests that attach no
        // printer.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        // The buffer is static and outlives each test, so bytes from an earlier test would
        // otherwise leak into this one's checks.
        KioskExample.RecordingUsbConnection.SENT.reset();
        activity = KioskExample.start();
    }

    private void attach(boolean permission) {
        printer = KioskExample.attachPrinter(app, permission);
    }

    // Re-attaches the printer with the same granted state, so the UsbManager shadow agrees with
    // the broadcast. It then sends the permission result to this package only.
    private void answerPermission(boolean granted) {
        attach(granted);
        app.sendBroadcast(new Intent("cc.kd.kiosk.checkout.USB_PERMISSION").setPackage(app.getPackageName())
            .putExtra(UsbManager.EXTRA_DEVICE, printer)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    // Plain sliding search for part inside data. For example, data {1,2,3} and part {2,3} fail at
    // i=0 and match at i=1. An empty part matches at i=0.
    private static boolean contains(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            boolean same = true;
            for (int j = 0; j < part.length && same; j++) {
                same = data[i + j] == part[j];
            }
            if (same) {
                return true;
            }
        }
        return false;
    }

    // Accepts one connection and reads until the peer closes, so the future completes only after
    // the plugin has closed its socket. Errors surface from get() wrapped in an
    // ExecutionException.
    private static CompletableFuture<byte[]> receiveOne(ServerSocket server) {
        return CompletableFuture.supplyAsync(() -> {
            try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                return in.readAllBytes();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    // Encodes the text as GB18030, the encoding the other checks use. NO_WRAP keeps the Base64
    // free of line breaks, so it fits in one JSON string.
    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(Charset.forName("GB18030")), Base64.NO_WRAP);
    }

    @Test
    public void listUsbDevicesNamesThePrinterOrSaysThereIsNone() throws Exception {
        // With no printer attached, the list is empty, host support is still reported, and a hint
        // text is returned instead of an error.
        KioskExample.Answer none = KioskExample.call(activity, "KioskPrinter.listUsbDevices", "{}");
        assertEquals(0, none.data.getJSONArray("devices").length());
        assertTrue(none.data.getBoolean("usbHostSupported"));
        assertTrue(none.data.getString("hint").contains("\u672a\u53d1\u73b0"));

        attach(false);
        KioskExample.Answer one = KioskExample.call(activity, "KioskPrinter.listUsbDevices", "{}");
        assertEquals(1, one.data.getJSONArray("devices").length());
        org.json.JSONObject device = one.data.getJSONArray("devices").getJSONObject(0);
        // The key is vendor id, product id and device name, with the ids as four hex digits:
        // 0x0416 and 0x5011 give "0416:5011:/dev/bus/usb/001/002".
        assertEquals("0416:5011:" + KioskExample.PRINTER_NAME, device.getString("deviceKey"));
        assertEquals("0416:5011", device.getString("vidPid"));
        // The attached product name ends in NUL characters, so the answer is expected without
        // them.
        assertEquals("POS58", device.getString("productName"));
        assertEquals(0x0416, device.getInt("vendorId"));
        assertTrue(device.getBoolean("printerClass"));

        // Switching host support off after attaching must report it as unsupported, with a hint
        // naming USB Host.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
        KioskExample.Answer noHost = KioskExample.call(activity, "KioskPrinter.listUsbDevices", "{}");
        assertFalse(noHost.data.getBoolean("usbHostSupported"));
        assertTrue(noHost.data.getString("hint").contains("USB Host"));
    }

    @Test
    public void printTestWithPermissionSendsTheEscPosTestPage() throws Exception {
        // With no printer attached, the test page must be rejected.
        assertNotNull(KioskExample.call(activity, "KioskPrinter.printTest", "{}").error);
        attach(true);
        KioskExample.Answer answer = KioskExample.call(activity, "KioskPrinter.printTest", "{}");
        assertNull(answer.error);
        assertEquals("usb_escpos", answer.data.getString("backend"));
        assertTrue(answer.data.getString("message").contains("POS58 (0416:5011)"));
        byte[] sent = KioskExample.RecordingUsbConnection.SENT.toByteArray();
        // The page must begin with ESC @, the ESC/POS initialize command.
        assertArrayEquals(new byte[] {0x1B, 0x40}, new byte[] {sent[0], sent[1]});
        assertTrue(contains(sent, "\u6253\u5370\u6d4b\u8bd5\u9875".getBytes(Charset.forName("GB18030"))));
        assertTrue(contains(sent, "GB18030".getBytes(Charset.forName("GB18030"))));
    }

    @Test
    public void printRawAsksForPermissionThenSendsTheCallersBytesOrRejects() throws Exception {
        attach(false);
        // The key's path differs from the attached printer's path, yet the test expects the bytes
        // to reach the attached printer.
        String json = "{\"payloadBase64\": \"" + base64("\u8ba2\u5355 42\n") + "\", \"deviceKey\": \"0416:5011:/dev/bus/usb/003/009\"}";
        // Sent without awaiting. Idling the main looper shows the call still pending, waiting for
        // the permission answer.
        KioskExample.Answer pending = KioskExample.send(activity, "KioskPrinter.printRaw", json);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(pending.data);
        assertNull(pending.error);
        answerPermission(true);
        assertTrue(pending.await().data.getBoolean("success"));
        // After the grant, the printer receives exactly the caller's bytes, with nothing added
        // before or after them.
        assertArrayEquals("\u8ba2\u5355 42\n".getBytes(Charset.forName("GB18030")), KioskExample.RecordingUsbConnection.SENT.toByteArray());

        // Attaching again without permission resets the grant, so the second call waits again and
        // is then denied.
        attach(false);
        KioskExample.Answer denied = KioskExample.send(activity, "KioskPrinter.printRaw", json);
        answerPermission(false);
        assertNotNull(denied.await().error);

        // A call without a payload must reject.
        assertNotNull(KioskExample.call(activity, "KioskPrinter.printRaw", "{}").error);
    }

    @Test
    public void networkPrintingDeliversTheBytesAndTheTestPage() throws Exception {
        // Port 0 lets the system pick a free port. The server listens on loopback only, with a
        // backlog of 5.
        try (ServerSocket server = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            String target = "\"host\": \"127.0.0.1\", \"port\": " + server.getLocalPort();
            // The reader is started before the call, which blocks until the plugin answers, so
            // some thread is already accepting while the plugin writes.
            CompletableFuture<byte[]> received = receiveOne(server);
            KioskExample.Answer raw = KioskExample.call(activity, "KioskPrinter.printNetwork",
                "{" + target + ", \"payloadBase64\": \"" + base64("hello\n") + "\"}");
            assertEquals("net", raw.data.getString("backend"));
            assertEquals("hello\n", new String(received.get()));

            // Each connection needs a new future, because every receiveOne accepts exactly one
            // connection.
            received = receiveOne(server);
            KioskExample.Answer page = KioskExample.call(activity, "KioskPrinter.printNetworkTest", "{" + target + "}");
            assertTrue(page.data.getBoolean("success"));
            byte[] sent = received.get();
            assertEquals(0x1B, sent[0]);
            assertEquals(0x40, sent[1]);

            // The probe only needs its connection to be queued by the server, not accepted.
            assertTrue(KioskExample.call(activity, "KioskPrinter.probeNetwork", "{" + target + "}")
                .data.getBoolean("connected"));
        }
        // The server is closed by this point. A missing host must reject the print calls, but the
        // probe resolves with connected false instead of rejecting.
        assertNotNull(KioskExample.call(activity, "KioskPrinter.printNetwork",
            "{\"payloadBase64\": \"" + base64("x") + "\"}").error);
        assertNotNull(KioskExample.call(activity, "KioskPrinter.printNetworkTest", "{}").error);
        assertFalse(KioskExample.call(activity, "KioskPrinter.probeNetwork", "{}").data.getBoolean("connected"));
    }

    @Test
    public void nobodyListeningRejectsThePrintAndProbesFalse() throws Exception {
        int closedPort;
        // The free port is closed again straight away, so connections to it are refused.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = server.getLocalPort();
        }
        String target = "\"host\": \"127.0.0.1\", \"port\": " + closedPort;
        assertNotNull(KioskExample.call(activity, "KioskPrinter.printNetwork",
            "{" + target + ", \"payloadBase64\": \"" + base64("x") + "\"}").error);
        KioskExample.Answer probe = KioskExample.call(activity, "KioskPrinter.probeNetwork", "{" + target + "}");
        assertFalse(probe.data.getBoolean("connected"));
        // A failed probe still carries a non-empty reason.
        assertFalse(probe.data.getString("message").isEmpty());
    }

    @Test
    public void systemPrintTestHandsPrintManagerAOnePageDocument() throws Exception {
        KioskExample.Answer answer = KioskExample.call(activity, "KioskPrinter.systemPrintTest", "{}");
        assertEquals("system_print", answer.data.getString("backend"));
        assertTrue(answer.data.getBoolean("success"));
        PrintDocumentInfo[] laidOut = new PrintDocumentInfo[1];
        // No print service runs here, so the captured adapter's layout is run by hand with null
        // attributes. The callback records the resulting document info.
        CapturingPrintManager.adapter.onLayout(null, null, new CancellationSignal(),
            new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    laidOut[0] = info;
                }
            }, null);
        assertEquals(1, laidOut[0].getPageCount());
    }

    @Test
    public void listPrintersNamesTheInstalledPrintServices() {
        // With no print services installed, the list is empty and a hint explains why.
        SystemPrintHelper.ListResult none = SystemPrintHelper.listPrinters(app);
        assertTrue(none.printers.isEmpty());
        assertTrue(none.hint.contains("\u672a\u679a\u4e3e\u5230"));

        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.example.printing";
        info.serviceInfo.name = "com.example.printing.EscService";
        // Registering a resolve entry for the PrintService action makes exactly one service
        // visible. Its id is package and class name, joined by a slash.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
            new Intent("android.printservice.PrintService"), info);
        SystemPrintHelper.ListResult one = SystemPrintHelper.listPrinters(app);
        assertEquals(1, one.printers.size());
        assertEquals("com.example.printing/com.example.printing.EscService", one.printers.get(0).id);
        assertTrue(one.canEnumerate);
    }
}
