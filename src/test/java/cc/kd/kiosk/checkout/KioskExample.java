package cc.kd.kiosk.checkout;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: starts MainActivity as Android does, then plays the web page's part with
 * the calls in the file named by -Dkiosk.calls, one a line: "Plugin.method {json}" or
 * "broadcast ACTION". Prints one result line a call.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskExample {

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

    @Test
    public void run() throws Exception {
        String file = System.getProperty("kiosk.calls");
        if (file == null) {
            throw new IllegalArgumentException("name the call file with -Dkiosk.calls=FILE");
        }
        MainActivity activity = start();
        Application app = activity.getApplication();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String result;
            if (line.startsWith("broadcast ")) {
                app.sendBroadcast(new Intent(line.substring("broadcast ".length()).trim()));
                shadowOf(Looper.getMainLooper()).idle();
                Intent started = shadowOf(app).getNextStartedActivity();
                Intent service = shadowOf(app).getNextStartedService();
                result = "activity=" + (started == null ? "none" : started.getComponent().getShortClassName()
                    + " launched_from_boot=" + started.getBooleanExtra(BootReceiver.EXTRA_FROM_BOOT, false))
                    + " service=" + (service == null ? "none" : service.getComponent().getShortClassName());
            } else {
                int space = line.indexOf(' ');
                result = call(activity, space < 0 ? line : line.substring(0, space),
                    space < 0 ? "{}" : line.substring(space + 1)).toString();
            }
            System.out.println(line + " -> " + result);
        }
    }
}
