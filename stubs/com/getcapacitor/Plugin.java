/* Stand-in for Capacitor's Plugin base class: reaches the Activity and the Bridge's background thread. */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {

    Bridge bridge;

    public void load() {
    }

    protected void handleOnDestroy() {
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    /** Runs the task on the Bridge's background thread. */
    public void execute(Runnable task) {
        bridge.execute(task);
    }
}
