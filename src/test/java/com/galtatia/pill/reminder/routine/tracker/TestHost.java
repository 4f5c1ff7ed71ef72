package com.galtatia.pill.reminder.routine.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as a device does: the launcher activity, then the web-view host it opens. */
public final class TestHost {
    private TestHost() {}

    /** Runs LauncherActivity until its WebView check has launched, shown its dialog or finished. */
    public static ActivityController<LauncherActivity> launch(Intent extras) throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (extras != null) intent.putExtras(extras);
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        // The check runs on a worker thread and comes back through runOnUiThread.
        for (int i = 0; i < 500 && !c.get().isFinishing() && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return c;
    }

    /** Starts AndroidViewActivity with the intent that LauncherActivity opened it with. */
    public static ActivityController<AndroidViewActivity> startHost(Intent hostIntent) {
        // Robolectric's KeyguardManager throws on the host's null dismiss callback unless the
        // keyguard is locked, as it is when an alert wakes the device.
        lockKeyguard();
        return Robolectric.buildActivity(AndroidViewActivity.class, hostIntent).setup();
    }

    public static void lockKeyguard() {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf((KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
    }

    /** A television: UiModeManager reports UI_MODE_TYPE_TELEVISION (with @Config(qualifiers = "television")). */
    public static void television() {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf((UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    /** The launcher's way in: LauncherActivity, then the host it opened. */
    public static ActivityController<AndroidViewActivity> startFromLauncher(Intent extras) throws InterruptedException {
        LauncherActivity launcher = launch(extras).get();
        return startHost(shadowOf(launcher).getNextStartedActivity());
    }
}
