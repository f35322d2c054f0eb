/* Stand-in for Capacitor's PluginCall: one call's data, and its answer handed back to the caller's Listener. */
package com.getcapacitor;

public class PluginCall {

    /** Whoever made the call: receives the resolved object or the rejection message. */
    public interface Listener {
        void resolved(JSObject data);

        void rejected(String message);
    }

    private final JSObject data;
    private final Listener listener;

    public PluginCall(JSObject data, Listener listener) {
        this.data = data == null ? new JSObject() : data;
        this.listener = listener;
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String key) {
        return getBoolean(key, null);
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Integer getInt(String key) {
        Object value = data.opt(key);
        return value instanceof Integer ? (Integer) value : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        listener.resolved(result);
    }

    public void reject(String message) {
        listener.rejected(message);
    }
}
