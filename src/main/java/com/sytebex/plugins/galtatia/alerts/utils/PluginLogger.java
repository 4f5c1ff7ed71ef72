package com.sytebex.plugins.galtatia.alerts.utils;

import android.util.Log;

import com.sytebex.plugins.galtatia.alerts.GaltatiaAlertsPlugin;

import java.lang.ref.WeakReference;

/**
 * Plugin-wide logger. Every line goes to android.util.Log and, while a plugin is set, also to
 * JS through GaltatiaAlertsPlugin.forwardLog (the "log" event).
 *
 * Called from receivers, services, timers and worker threads, often with no plugin loaded.
 * The plugin is held weakly, since nothing clears it when the plugin is destroyed.
 */
public final class PluginLogger {
    private static volatile WeakReference<GaltatiaAlertsPlugin> pluginRef = new WeakReference<>(null);

    private PluginLogger() {}

    public static void setPlugin(GaltatiaAlertsPlugin plugin) {
        pluginRef = new WeakReference<>(plugin);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
        forward("debug", tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
        forward("warn", tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
        forward("error", tag, message);
    }

    public static void e(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
        forward("error", tag, message + ": " + t);
    }

    private static void forward(String level, String tag, String message) {
        GaltatiaAlertsPlugin plugin = pluginRef.get();
        if (plugin == null) return;
        // A failed forward never reaches the caller; the line is already in logcat.
        try {
            plugin.forwardLog(level, tag, message);
        } catch (Exception ignored) {}
    }
}
