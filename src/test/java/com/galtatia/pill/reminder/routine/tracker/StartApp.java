/*
 * Prints, rather than asserts, what a user sees on start. It launches LauncherActivity through
 * TestHost. If a dialog appears, it prints the dialog's message and button labels and stops there.
 * Otherwise it starts the host from the launcher's intent and prints the visible view tree and the
 * URL the web view loaded. Last, it calls a plugin method through the bridge and prints the
 * result.
 */
package com.galtatia.pill.reminder.routine.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: starts the app as a device does, from the manifest's launcher
 * activity, and prints what the user then sees. Run with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        LauncherActivity launcher = TestHost.launch(null).get();
        System.out.println("Started " + launcher.getClass().getSimpleName() + " (MAIN/LAUNCHER)");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
            // Labels are printed in negative, neutral, positive order.
            for (int b : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE}) {
                System.out.println("  [" + dialog.getButton(b).getText() + "]");
            }
            // While the dialog is up, the launcher has started no host, so there is nothing more
            // to show.
            return;
        }
        AndroidViewActivity host = TestHost.startHost(shadowOf(launcher).getNextStartedActivity()).get();
        ShadowLooper.idleMainLooper();
        System.out.println("On screen: " + host.getClass().getSimpleName());
        printViews(host.getWindow().getDecorView(), "  ");
        WebView webView = host.getBridge().getWebView();
        System.out.println("Web view loads " + shadowOf(webView).getLastLoadedUrl());
        // The plugin method takes no arguments, so an empty object is passed.
        JSObject data = new JSObject();
        System.out.println("GaltatiaAlerts.hasExactAlarmPermission -> "
                + host.getBridge().callPluginMethod("GaltatiaAlerts", "hasExactAlarmPermission", data).getResult());
    }

    /**
     * Walks the view tree depth first, skipping invisible views together with their subtrees; a
     * WebView is printed but not descended into. The indent grows by two spaces per level, so the
     * root prints at two spaces and its children at four.
     */
    private static void printViews(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        // Views without an id print only their class name; the rest add their resource entry name
        // after a #.
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        System.out.println(indent + v.getClass().getSimpleName() + id);
        if (v instanceof ViewGroup && !(v instanceof WebView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printViews(g.getChildAt(i), indent + "  ");
        }
    }
}
