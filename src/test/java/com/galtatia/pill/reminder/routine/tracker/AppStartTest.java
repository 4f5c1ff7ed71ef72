/*
 * Robolectric tests that start the app through TestHost and check what each start path leads to.
 * They cover which activity the launcher opens next and with which extras, and the update dialog
 * with its three buttons when the WebView version is old. They also cover the black overlay on a
 * screensaver start, the web view's background and user agent on a phone versus a television, and
 * whether the Play update check runs. TestHost.launch keeps idling the main looper until the
 * launcher finishes or shows a dialog, so every assertion reads state after that point. tearDown
 * resets the process-wide night mode so one test cannot leak it into the next.
 */
package com.galtatia.pill.reminder.routine.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.TimeUnit;

/** The launcher's WebView check, the web-view host and the Play in-app update check. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() {
        // LauncherActivity turns night mode on for the whole process on a TV.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * Shorthand for TestHost.launch, which merges the extras into a MAIN/LAUNCHER intent; null
     * adds no extras.
     */
    private static ActivityController<LauncherActivity> launch(Intent extras) throws InterruptedException {
        return TestHost.launch(extras);
    }

    /**
     * Registers a WebView provider package with Robolectric so the launcher's check can read a
     * version name; the label is the name the update dialog quotes.
     */
    private static void installWebView(String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Android System WebView";
        ShadowWebView.setCurrentWebViewPackage(info);
    }

    @Test
    public void launcherOpensHostWithExtrasWhenNoWebViewProviderIsFound() throws Exception {
        // No installWebView call, so no provider package is set; the launcher still opens the
        // host, and the extra's arrival there shows incoming extras are forwarded.
        LauncherActivity a = launch(new Intent().putExtra("galtatia_trigger_reason", "alarm")).get();

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AndroidViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("alarm", next.getStringExtra("galtatia_trigger_reason"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void launcherOpensHostForRecentWebView() throws Exception {
        // A version of 90 counts as recent here, so no dialog is shown and the host is started
        // directly.
        installWebView("90.0.4430.91");
        LauncherActivity a = launch(null).get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(AndroidViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void oldWebViewAsksForUpdateAndEachButtonDoesItsPart() throws Exception {
        // A version of 85 makes the launcher show the update dialog and start nothing until a
        // button is pressed.
        installWebView("85.0.4183.101");
        LauncherActivity a = launch(null).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("Update required for Google \"Android System WebView\" to ensure stability.", message.getText().toString());
        assertNull(shadowOf(a).getNextStartedActivity());

        // The positive button opens the store page for the WebView package through a market URI
        // and finishes the launcher.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals("market://details?id=com.google.android.webview", store.getDataString());
        assertTrue(a.isFinishing());

        // Clears the previous dialog so the next launch's polling loop waits for the new dialog
        // instead of stopping at once on the old one.
        ShadowAlertDialog.reset();
        LauncherActivity b = launch(null).get();
        // The neutral button carries on to the host despite the old version.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(AndroidViewActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());

        ShadowAlertDialog.reset();
        LauncherActivity c = launch(null).get();
        // The negative button only finishes the launcher; no activity is started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(c.isFinishing());
        assertNull(shadowOf(c).getNextStartedActivity());
    }

    @Test
    public void screensaverLaunchFadesABlackOverlayAway() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidViewActivity.class)
                .putExtra("essentials_trigger_reason", "screensaver");
        // The host needs a locked keyguard under Robolectric, the same step startHost takes.
        TestHost.lockKeyguard();
        ActivityController<AndroidViewActivity> c = Robolectric.buildActivity(AndroidViewActivity.class, intent).create();
        ViewGroup content = c.get().findViewById(android.R.id.content);
        // After create, the overlay is the last child of the content view, and its background is
        // plain black.
        int children = content.getChildCount();
        assertEquals(Color.BLACK, ((ColorDrawable) content.getChildAt(children - 1).getBackground()).getColor());

        c.start().resume().visible();
        // Advancing 2.5 s of looper time runs the fade to its end, after which the overlay is
        // removed and the child count drops by one.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(children - 1, content.getChildCount());
    }

    @Test
    public void phoneInLightModeGetsAWhiteWebView() throws Exception {
        // Default qualifiers give a phone in light mode, so the user agent must not carry the TV
        // suffix.
        WebView webView = TestHost.startFromLauncher(null).get().getBridge().getWebView();
        assertEquals(Color.WHITE, shadowOf(webView).getBackgroundColor());
        assertTrue(!webView.getSettings().getUserAgentString().endsWith(" GaltatiaTV"));
    }

    @Test
    @Config(qualifiers = "television")
    public void televisionGetsTheTvUserAgentAndABlackWebView() throws Exception {
        // The television qualifier alone is not enough; UiModeManager must also report the
        // television mode type.
        TestHost.television();
        WebView webView = TestHost.startFromLauncher(null).get().getBridge().getWebView();
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" GaltatiaTV"));
        assertEquals(Color.BLACK, shadowOf(webView).getBackgroundColor());
    }

    @Test
    public void playStoreInstallAsksForUpdateInfoOnCreateAndResume() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // Marking the Play Store as installer makes the host run the update check; under
        // Robolectric the check ends in its failure log, which proves it ran.
        ctx.getPackageManager().setInstallerPackageName(ctx.getPackageName(), "com.android.vending");
        TestHost.startFromLauncher(null);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("CustomLog.PlayStoreUpdateManager").stream()
                .anyMatch(l -> l.msg.contains("FAILED TO CHECK FOR UPDATES")));
    }

    @Test
    public void otherInstallerMakesNoUpdateCheck() throws Exception {
        TestHost.startFromLauncher(null);
        ShadowLooper.idleMainLooper();
        // With no installer set, nothing at all is logged under the update manager's tag.
        assertTrue(ShadowLog.getLogsForTag("CustomLog.PlayStoreUpdateManager").isEmpty());
    }
}
