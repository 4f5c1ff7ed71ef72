// Stand-in for the web bridge's plugin base class (Capacitor's com.getcapacitor.Plugin, not served by
// any registry here). The bridge host (Bridge) creates each plugin, hands it the activity and calls
// load(); events sent through notifyListeners reach the listeners the bridge's caller added.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {

    private Bridge bridge;
    private final Map<String, List<Bridge.Listener>> eventListeners = new HashMap<>();
    /** Events sent with retain while no listener was there, kept for the first one added. */
    private final Map<String, List<JSObject>> retainedEvents = new HashMap<>();

    public Plugin() {
    }

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    /** The host activity as context; null before the bridge has set the plugin up. */
    public Context getContext() {
        return bridge != null ? bridge.getActivity() : null;
    }

    public AppCompatActivity getActivity() {
        return bridge != null ? bridge.getActivity() : null;
    }

    /** Called once the plugin is set up. */
    public void load() {
    }

    /** The host activity received a new intent. */
    public void handleOnNewIntent(Intent intent) {
    }

    /** The host activity is being destroyed. */
    public void handleOnDestroy() {
    }

    public void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    /**
     * Sends data to every listener of eventName. With none there, a retained event is kept and
     * reaches the first listener added later; any other is dropped.
     */
    public void notifyListeners(String eventName, JSObject data, boolean retain) {
        List<Bridge.Listener> listeners;
        synchronized (this) {
            List<Bridge.Listener> current = eventListeners.get(eventName);
            if (current == null || current.isEmpty()) {
                if (retain) {
                    retainedEvents.computeIfAbsent(eventName, k -> new ArrayList<>()).add(data);
                }
                return;
            }
            listeners = new ArrayList<>(current);
        }
        for (Bridge.Listener listener : listeners) {
            listener.onEvent(data);
        }
    }

    void addListener(String eventName, Bridge.Listener listener) {
        List<JSObject> retained;
        synchronized (this) {
            eventListeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
            retained = retainedEvents.remove(eventName);
        }
        if (retained != null) {
            for (JSObject data : retained) {
                listener.onEvent(data);
            }
        }
    }
}
