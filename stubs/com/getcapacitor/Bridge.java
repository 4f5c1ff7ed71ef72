// Stand-in for the web bridge of the bridge host (the Bridge that com.sytebex.androidview.BridgeActivity's
// getBridge() returns; no registry serves it). It holds the WebView, creates the plugins that
// assets/capacitor.plugins.json names, passes the activity's new intents, permission answers and its
// destroy on to them, and lets its caller (the web app's side: here tests and the start command)
// call a plugin method and listen to a plugin's events.
package com.getcapacitor;

import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

public class Bridge {
    private static final String TAG = "CustomLog.Bridge";
    private static final String PLUGINS_FILE = "capacitor.plugins.json";

    /** Receives the data of each event a plugin sends. */
    public interface Listener {
        void onEvent(JSObject data);
    }

    private final AppCompatActivity activity;
    private final WebView webView;
    /** Loaded plugins by their @CapacitorPlugin name. */
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public Bridge(AppCompatActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }

    AppCompatActivity getActivity() {
        return activity;
    }

    /**
     * Creates each plugin class that assets/capacitor.plugins.json names (entries
     * {"pkg": ..., "classpath": ...}), hands it this bridge and calls its load(). A plugin that
     * can't be created or loaded is logged and left out.
     */
    public void loadPlugins() {
        JSONArray entries;
        try (InputStream in = activity.getAssets().open(PLUGINS_FILE)) {
            entries = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            Log.e(TAG, "Could not read " + PLUGINS_FILE, e);
            return;
        }
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            String classpath = entry != null ? entry.optString("classpath") : "";
            try {
                Class<? extends Plugin> type = Class.forName(classpath).asSubclass(Plugin.class);
                CapacitorPlugin annotation = type.getAnnotation(CapacitorPlugin.class);
                if (annotation == null) {
                    throw new IllegalArgumentException("no @CapacitorPlugin on " + classpath);
                }
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                plugin.load();
                plugins.put(annotation.name(), plugin);
                Log.d(TAG, "Loaded plugin " + annotation.name() + " (" + classpath + ")");
            } catch (Exception e) {
                Log.e(TAG, "Could not load plugin " + classpath, e);
            }
        }
    }

    /**
     * Calls the @PluginMethod methodName of the plugin named pluginName with data, on this
     * thread. The returned call holds what the method resolved (getResult) or rejected
     * (getRejectMessage); a method that answers later fills it in then. An unknown plugin or
     * method, or an exception thrown by the method, rejects the call.
     */
    public PluginCall callPluginMethod(String pluginName, String methodName, JSObject data) {
        PluginCall call = new PluginCall(data);
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("Plugin " + pluginName + " is not loaded");
            return call;
        }
        Method method;
        try {
            method = plugin.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject("Plugin " + pluginName + " has no method " + methodName);
            return call;
        }
        try {
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            Log.e(TAG, "Error in " + pluginName + "." + methodName, cause);
            call.reject(String.valueOf(cause));
        }
        return call;
    }

    /**
     * Adds listener to the events named eventName of the plugin named pluginName. Events that
     * plugin sent with retain while it had no listener for them are handed to this one at once.
     */
    public void addListener(String pluginName, String eventName, Listener listener) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin " + pluginName + " is not loaded");
        }
        plugin.addListener(eventName, listener);
    }

    public void onNewIntent(Intent intent) {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnNewIntent(intent);
        }
    }

    /** The activity's answer to a permission request goes to the plugin that asked. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (Plugin plugin : plugins.values()) {
            if (plugin.handleRequestPermissionsResult(requestCode, permissions)) return;
        }
    }

    public void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
    }
}
