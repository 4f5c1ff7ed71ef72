/*
 * Shows a plain launch screen, checks on a background thread which WebView provider the device
 * uses and its major version, then either forwards to AndroidViewActivity or asks the user to
 * update that provider. onCreate starts the check. checkWebViewVersionAndLaunch finds the
 * provider, parses its version and hands control back to the UI thread. There,
 * launchTargetActivity passes on this activity's extras and finishes it, or showUpdateDialog
 * offers Cancel, Run Anyway or a Play Store link through openAppOnGooglePlay. Each UI step
 * rechecks that the activity is not finishing or destroyed, since the thread can outlive it.
 */
package com.galtatia.pill.reminder.routine.tracker;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LauncherActivity extends AppCompatActivity {
    private static final String TAG = "CustomLog.LauncherActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // On a TV the app is forced into night mode, and this must happen before super.onCreate so
        // the activity is created in that mode.
        if (isAndroidTV()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        super.onCreate(savedInstanceState);
        // The background is black on a TV or when the current configuration's night bits are set,
        // otherwise white, so the window shows a matching plain colour while the check runs.
        boolean isDark = isAndroidTV() ||
                (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        getWindow().setBackgroundDrawable(new ColorDrawable(isDark ? Color.BLACK : Color.WHITE));
        // The package lookups run off the UI thread, and their results come back through
        // runOnUiThread.
        new Thread(this::checkWebViewVersionAndLaunch).start();
    }

    /**
     * Unless the activity is already going away, this ends in one UI-thread action: the update
     * dialog when the parsed major version is below 90, otherwise the launch. An exception
     * anywhere in the check is logged and falls through to the launch.
     */
    private void checkWebViewVersionAndLaunch() {
        try {

            // The activity may have closed before the thread ran, in which case nothing is posted.
            if (isFinishing() || isDestroyed()) {
                return;
            }

            // Use WebView.getCurrentWebViewPackage() on API 26+
            PackageInfo webViewPackage = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This may return null, which falls back to the fixed list below.
                webViewPackage = WebView.getCurrentWebViewPackage();
            }
            
            // Fallback if API < 26 or if package is null
            if (webViewPackage == null) {
                // The packages are probed in this order and the first installed one wins. A
                // missing package throws NameNotFoundException, which moves on to the next. If
                // none is installed, webViewPackage stays null and the launch goes ahead.
                String[] webviewPackages = {
                        "com.google.android.webview",
                        "com.android.chrome",
                        "com.android.webview"
                };
                
                for (String webviewPackage : webviewPackages) {
                    try {
                        webViewPackage = getPackageManager().getPackageInfo(webviewPackage, 0);
                        if(webViewPackage != null) {
                            break;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        /* ignore */
                    }
                }
            }



            // Check again after the package lookup
            if (isFinishing() || isDestroyed()) {
                return;
            }

            if(webViewPackage != null && webViewPackage.versionName != null) {
                Log.d(TAG, "checkWebViewVersionAndLaunch: WebView provider=" + webViewPackage.packageName + " version=" + webViewPackage.versionName + " label=" + webViewPackage.applicationInfo.loadLabel(getPackageManager()));
                // Only a leading run of digits that ends the string or is followed by a dot is
                // taken. For example, "89.0.4389.105" gives 89 and shows the dialog, and "120"
                // gives 120 and launches. "120-beta" does not match at all, so it launches without
                // any comparison.
                Pattern pattern = Pattern.compile("^(\\d+)($|\\.)");
                Matcher matcher = pattern.matcher(webViewPackage.versionName);
                if (matcher.find()) {
                    int version = Integer.parseInt(matcher.group(1));
                    if (version < 90) {
                        Log.w(TAG, "checkWebViewVersionAndLaunch: WebView too old (major=" + version + "), prompting update");
                        // The value is copied to a final local so the lambda can capture it.
                        final PackageInfo finalPackage = webViewPackage;
                        runOnUiThread(() -> {
                            if (!isFinishing() && !isDestroyed()) {
                                showUpdateDialog(finalPackage.packageName, finalPackage.applicationInfo.loadLabel(getPackageManager()).toString());
                            }
                        });
                        // Returning here skips the launch below, so from now on only the dialog's
                        // buttons decide what happens.
                        return;
                    }
                }
            } else {
                Log.w(TAG, "checkWebViewVersionAndLaunch: Could not determine WebView provider or version");
            }
        } catch (Exception e) {
            Log.e(TAG, "checkWebViewVersionAndLaunch: Error checking WebView", e);
        }

        // This is reached when the version is new enough, unparseable or unknown, or after an
        // exception.
        runOnUiThread(() -> {
            if (!isFinishing() && !isDestroyed()) {
                launchTargetActivity();
            }
        });
    }

    /**
     * Besides the background check, this is also called by the dialog's Run Anyway button, on the
     * UI thread.
     */
    private void launchTargetActivity() {
        Intent intent = getIntent();
        Intent targetIntent = new Intent(this, AndroidViewActivity.class);
        // The launch extras are forwarded so the target receives what this activity was started
        // with. Without extras, the target starts with none.
        if (intent != null && intent.getExtras() != null) {
            targetIntent.putExtras(intent.getExtras());
        }
        // Disabling animation both on the intent and through overridePendingTransition, then
        // finishing, swaps this screen for the target without a visible transition and removes it
        // from the back stack.
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(targetIntent);
        overridePendingTransition(0, 0);
        finish();
    }

    private void showUpdateDialog(String packageName, String appLabel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The message gets the prefix "Google " when the package name contains "google" or is
        // com.android.chrome, e.g. com.google.android.webview. Other providers get no prefix.
        String message = "Update required for " +
                (packageName.contains("google") || packageName.equals("com.android.chrome") ? "Google " : "") +
                "\"" + appLabel + "\" to ensure stability.";

        // The dialog is not cancelable, so back or an outside tap cannot dismiss it, and each
        // button either finishes or launches.
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton("Cancel", (dialog, id) -> {
                    finish();
                })
                .setNeutralButton("Run Anyway", (dialog, id) -> {
                    launchTargetActivity();
                })
                .setPositiveButton("Update Now", (dialog, id) -> {
                    openAppOnGooglePlay(packageName);
                    finish();
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * This first targets the Play Store app with a market URI. If starting it throws, for instance
     * when that app is absent, the same details page is opened over https by whatever handles it.
     * If both attempts fail, the error is swallowed and the caller still finishes.
     */
    private void openAppOnGooglePlay(String packageName) {
        try {
            // Try to open with Google Play app
            Intent playIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            playIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            playIntent.setPackage("com.android.vending");
            startActivity(playIntent);
        } catch (Exception exception) {
            try {
                // Fallback to web browser
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(webIntent);
            } catch (Exception ex) {
                // If both methods fail, do nothing
            }
        }
    }

    private boolean isAndroidTV() {
        try {
            // Any failure to reach the UI mode service counts as not a TV.
            UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
            return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        } catch (Exception exception) {
            return false;
        }
    }
}
