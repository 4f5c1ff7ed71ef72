/*
 * Configures the host activity so it can appear over the lock screen and keep the display on, then
 * hands creation to BridgeActivity. After creation it may cover the content with a black overlay
 * that fades out, but only when the launching intent marks a screensaver start. Update checks
 * start only when the installer package matches one of two names. load tags the WebView user agent
 * on television devices before the base load, then sets viewport options and a background color
 * that follows night mode. onResume queries the update manager only if onCreate created it.
 */
package com.galtatia.pill.reminder.routine.tracker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.KeyguardManager;
import android.app.UiModeManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sytebex.androidview.BridgeActivity;

public class AndroidViewActivity extends BridgeActivity {

  private PlayStoreUpdateManager mUpdateManager;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Show over lock screen and turn screen on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      // API 27 and later expose these as activity methods; older releases get the equivalent
      // window flags in the else branch.
      setShowWhenLocked(true);
      setTurnScreenOn(true);
      KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
      if (km != null) {
        // The callback is null, so the outcome of the dismissal request is not observed.
        km.requestDismissKeyguard(this, null);
      }
    } else {
      getWindow().addFlags(
          WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
          WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
      );
    }

    // Keep screen on
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // The lock-screen and keep-on flags are set before super.onCreate, so they are already in
    // place when the base class builds its content.
    super.onCreate(savedInstanceState);

    // Runs after super.onCreate so the overlay added through addContentView sits above whatever
    // content the base class has set.
    handleScreensaverTransition();


    if (isInstalledFromPlayStore()) {
      mUpdateManager = new PlayStoreUpdateManager(this);
      mUpdateManager.checkForUpdates();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // mUpdateManager is null unless the install-source check passed in onCreate, so other installs
    // skip this call.
    if (mUpdateManager != null) {
      mUpdateManager.checkPendingUpdate();
    }
  }

  /**
   * When the activity is launched with 'essentials_trigger_reason' = 'screensaver',
   * covers the content with an opaque black overlay, holds it for 1000ms and
   * then fades it out over 1000ms before removing it.
   */
  private void handleScreensaverTransition() {
    if (isFinishing()) return;

    Intent intent = getIntent();
    if (intent == null) return;
    // Calling equals on the literal also returns false when the extra is missing and
    // getStringExtra yields null.
    if (!"screensaver".equals(intent.getStringExtra("essentials_trigger_reason"))) return;

    // Reset so this doesn't re-trigger for the same intent.
    intent.removeExtra("essentials_trigger_reason");

    final FrameLayout overlay = new FrameLayout(this);
    overlay.setBackgroundColor(Color.BLACK);
    // Clickable so touches during the hold and the fade are taken by the overlay instead of
    // reaching the content below.
    overlay.setClickable(true);
    addContentView(overlay, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    // Timing: the overlay stays fully opaque for the 1000 ms start delay, then fades to alpha 0
    // over 1000 ms, so it disappears about 2000 ms after onCreate.
    overlay.animate()
        .alpha(0f)
        .setStartDelay(1000)
        .setDuration(1000)
        .setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            ViewGroup parent = (ViewGroup) overlay.getParent();
            // removeView runs only while the overlay still has a parent.
            if (parent != null) parent.removeView(overlay);
          }
        })
        .start();
  }

  @Override
  public void load() {
    // The user agent is changed before super.load, so the suffix is already set when the base load
    // runs.
    WebView webView = findViewById(com.sytebex.R.id.webview);
    if (webView != null && isAndroidTV()) {
      WebSettings settings = webView.getSettings();
      String userAgent = settings.getUserAgentString();
      // Appends a fixed suffix to the existing agent string instead of replacing it; on non-TV
      // devices the agent is left unchanged.
      settings.setUserAgentString(userAgent + " GaltatiaTV");
    }

    super.load();

    // Optimization for multiple device sizes
    if (getBridge() != null && getBridge().getWebView() != null) {
      // If the bridge or its WebView is null, the viewport and background settings are skipped.
      WebSettings settings = getBridge().getWebView().getSettings();
      settings.setUseWideViewPort(true);
      settings.setLoadWithOverviewMode(true);
      
      // Match WebView background with App Theme
      boolean isTV = isAndroidTV();
      int nightModeFlags = getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
      // Example: a TV is always dark; a phone whose night bits equal UI_MODE_NIGHT_YES is dark;
      // NIGHT_NO or UNDEFINED gives a white background.
      boolean isDark = isTV || (nightModeFlags == android.content.res.Configuration.UI_MODE_NIGHT_YES);
      
      getBridge().getWebView().setBackgroundColor(isDark ? Color.BLACK : Color.WHITE);
    }
  }

  private boolean isInstalledFromPlayStore() {
    try {
      // Any exception here, such as the package name not being found, makes the method return
      // false.
      String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
      return "com.android.vending".equals(installerPackageName) ||
          "com.google.android.feedback".equals(installerPackageName);
    } catch (Exception e) {
      return false;
    }
  }

  private boolean isAndroidTV() {
    try {
      UiModeManager uiModeManager = (UiModeManager) getSystemService(
          android.content.Context.UI_MODE_SERVICE);
      // False when the service is unavailable, for any mode other than television, or on any
      // exception.
      return uiModeManager != null
          && uiModeManager.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
    } catch (Exception e) {
      return false;
    }
  }
}
