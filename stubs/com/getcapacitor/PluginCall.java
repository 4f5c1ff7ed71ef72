// Stand-in for the web bridge's method call (Capacitor's com.getcapacitor.PluginCall, not served by
// any registry here): the JSON data a caller sent to a plugin method, and what the method resolved
// or rejected. Made by Bridge.callPluginMethod, which hands it back to the caller.
package com.getcapacitor;

import org.json.JSONArray;

public class PluginCall {

    private final JSObject data;
    private JSObject result;
    private String rejectMessage;

    PluginCall(JSObject data) {
        this.data = data != null ? data : new JSObject();
    }

    public JSObject getData() {
        return data;
    }

    /** The value under key when it is a string, else null. */
    public String getString(String key) {
        return getString(key, null);
    }

    /** The value under key when it is a string, else defaultValue. */
    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    /** The value under key when it is a boolean, else null. */
    public Boolean getBoolean(String key) {
        return getBoolean(key, null);
    }

    /** The value under key when it is a boolean, else defaultValue. */
    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /** The value under key when it is an array, else null. */
    public JSONArray getArray(String key) {
        return data.optJSONArray(key);
    }

    public synchronized void resolve() {
        resolve(new JSObject());
    }

    public synchronized void resolve(JSObject result) {
        this.result = result != null ? result : new JSObject();
    }

    public synchronized void reject(String message) {
        this.rejectMessage = message != null ? message : "";
    }

    /** What the method resolved with (an empty object for resolve()); null while not resolved. */
    public synchronized JSObject getResult() {
        return result;
    }

    /** The message the method rejected with; null while not rejected. */
    public synchronized String getRejectMessage() {
        return rejectMessage;
    }
}
