/*
 * Registers the four kiosk plugins with the Capacitor bridge before the bridge activity's own
 * onCreate runs.
 */
package cc.kd.kiosk.checkout;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * 自助机主界面：Capacitor 容器，开机广播与辅助服务都拉起它。
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(KioskBootPlugin.class);
        registerPlugin(KioskDevicePlugin.class);
        registerPlugin(KioskPrinterPlugin.class);
        registerPlugin(KioskSoundPlugin.class);
        // Capacitor builds the bridge here, so plugins registered after this call would not be
        // reachable from the web page.
        super.onCreate(savedInstanceState);
    }
}
