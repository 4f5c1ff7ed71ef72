// Stand-in for the web bridge's plugin base class (Capacitor's com.getcapacitor.Plugin, not served by
// any registry here). The bridge host (Bridge) creates each plugin, hands it the activity and calls
// load(); events sent through notifyListeners reach the listeners the bridge's caller added.
// checkPermissions and requestPermissions answer for the permission aliases of the plugin's
// @CapacitorPlugin, from the states the system reports.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Plugin {

    private Bridge bridge;
    private final Map<String, List<Bridge.Listener>> eventListeners = new HashMap<>();
    /** Events sent with retain while no listener was there, kept for the first one added. */
    private final Map<String, List<JSObject>> retainedEvents = new HashMap<>();
    private static int nextPermissionRequestCode = 1;
    /** The requestPermissions call waiting for the activity's answer, and the code it asked with. */
    private PluginCall permissionCall;
    private int permissionRequestCode;
    /** Permissions this plugin has asked for, so that a refusal for good reads as "denied". */
    private final Set<String> askedPermissions = new HashSet<>();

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

    /** Resolves {alias: "granted" | "prompt" | "denied"} for each permission alias of the plugin. */
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        call.resolve(permissionStates());
    }

    /**
     * Asks the activity for the aliases' permissions that are not granted, and resolves with the
     * new states once its answer comes back; with all granted it resolves at once.
     */
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        List<String> missing = new ArrayList<>();
        for (Permission alias : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            for (String permission : alias.strings()) {
                if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            call.resolve(permissionStates());
            return;
        }
        permissionCall = call;
        permissionRequestCode = nextPermissionRequestCode++;
        getActivity().requestPermissions(missing.toArray(new String[0]), permissionRequestCode);
    }

    /** The activity's answer to a permission request; true when this plugin made it. */
    boolean handleRequestPermissionsResult(int requestCode, String[] permissions) {
        if (permissionCall == null || requestCode != permissionRequestCode) return false;
        askedPermissions.addAll(Arrays.asList(permissions));
        PluginCall call = permissionCall;
        permissionCall = null;
        call.resolve(permissionStates());
        return true;
    }

    /**
     * An alias is granted when all its permissions are; else denied when one was asked for and the
     * system no longer shows its request (refused for good), else prompt.
     */
    private JSObject permissionStates() {
        JSObject states = new JSObject();
        for (Permission alias : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            String state = "granted";
            for (String permission : alias.strings()) {
                if (getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) continue;
                boolean refused = askedPermissions.contains(permission)
                        && !getActivity().shouldShowRequestPermissionRationale(permission);
                state = refused ? "denied" : "prompt";
                break;
            }
            states.put(alias.alias(), state);
        }
        return states;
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
