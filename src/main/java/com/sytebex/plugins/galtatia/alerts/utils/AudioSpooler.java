package com.sytebex.plugins.galtatia.alerts.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

/**
 * Single audio+vibration spooler for the entire plugin.
 *
 * States:
 * IDLE — nothing playing
 * DELAYED — waiting for configured delay (alarm sound setting)
 * PLAYING — audio loop + vibration active
 *
 * Watchdog:
 * Checks every 2 seconds if the overlay is still active.
 * If the overlay is gone, kills audio + vibration automatically.
 */
public class AudioSpooler {

    private static final String TAG = "CustomLog.GaltatiaAlertsPlugin.AudioSpooler";
    private static final long WATCHDOG_INTERVAL_MS = 2000L;
    private static final long HARD_TIMEOUT_MS = 210_000L; // 3.5min — absolute safety

    private enum State { IDLE, DELAYED, PLAYING }

    private static volatile AudioSpooler instance;

    public static synchronized AudioSpooler getInstance() {
        if (instance == null) {
            instance = new AudioSpooler();
        }
        return instance;
    }

    /**
     * Delay, watchdog, timeout and error-stop callbacks all run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private State state = State.IDLE;
    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;

    private Runnable delayRunnable;
    private Runnable watchdogRunnable;
    private Runnable hardTimeoutRunnable;

    /** Interface for checking if overlay is still active */
    public interface IsActiveCheck {
        boolean isActive();
    }

    private IsActiveCheck activeCheck;

    private AudioSpooler() {}

    /**
     * Start audio (and optionally vibration) for an active overlay.
     * Stops any previous playback first.
     *
     * @param context       application context (or activity context)
     * @param audioMode     "alarm" or "note" (affects sound loaded)
     * @param delayMs       delay before audio starts (from sound settings)
     * @param vibrate       whether to also vibrate
     * @param activeCheck   callback to check if overlay is still active
     */
    public void play(Context context, String audioMode, long delayMs, boolean vibrate,
                     IsActiveCheck activeCheck) {
        // Only one playback exists at a time; any pending delay, watchdog, player and vibration
        // from the previous call is torn down first.
        stop();
        this.activeCheck = activeCheck;

        // The delayed runnable holds the application context so it does not keep the caller's
        // context alive while waiting.
        Context appContext = context.getApplicationContext();
        if (delayMs > 0) {
            state = State.DELAYED;
            delayRunnable = () -> {
                // Cleared before playing so a later stop() does not try to remove a callback that
                // has already run.
                delayRunnable = null;
                playImmediate(appContext, audioMode, vibrate);
            };
            handler.postDelayed(delayRunnable, delayMs);
            PluginLogger.d(TAG, "Audio delayed by " + delayMs + "ms");
        } else {
            playImmediate(context, audioMode, vibrate);
        }
    }

    /**
     * Stop everything: audio, vibration, watchdog, delay timer.
     * Logs the caller for easier debugging.
     */
    public void stop() {
        // Cancel delay
        if (delayRunnable != null) {
            handler.removeCallbacks(delayRunnable);
            delayRunnable = null;
        }

        // Cancel watchdog + hard timeout
        stopWatchdog();

        // Stop vibration
        stopVibration();

        // Stop + release MediaPlayer — null out the field first.
        MediaPlayer mp = mediaPlayer;
        // The field is cleared before stop/release so a watchdog tick or error callback that runs
        // later sees null instead of a released player.
        mediaPlayer = null;
        if (mp != null) {
            boolean playing = false;
            try {
                playing = mp.isPlaying();
            } catch (Exception ignored) {}
            try {
                if (playing) mp.stop();
            } catch (Exception e) {
                PluginLogger.e(TAG, "Failed to stop MediaPlayer", e);
            } finally {
                try {
                    mp.release();
                    PluginLogger.d(TAG, "MediaPlayer released");
                } catch (Exception e) {
                    PluginLogger.e(TAG, "Failed to release MediaPlayer", e);
                }
            }
        }

        state = State.IDLE;
        // Index 1 of the stack trace is the method that called stop(), such as play, release or
        // the watchdog runnable.
        String caller = new Throwable().getStackTrace()[1].getMethodName();
        PluginLogger.d(TAG, "stop() — state=IDLE caller=" + caller);
    }

    /**
     * Full cleanup: stop + remove all callbacks (watchdog, delay, hard timeout).
     * Call this when the hosting overlay is being destroyed to prevent any
     * deferred handler callbacks from firing and attempting a playImmediate on
     * a context that is already gone.
     * Must be called on the main thread.
     */
    public void release() {
        stop();
        // Also drops stop() calls posted by the error listener and any other pending message on
        // this handler.
        handler.removeCallbacksAndMessages(null);
        activeCheck = null;
        PluginLogger.d(TAG, "release() — all handlers cleared");
    }

    /** Returns true if audio or vibration is currently active */
    public boolean isPlaying() {
        // DELAYED counts as playing, so this is true while waiting for the delay.
        return state != State.IDLE;
    }

    // ─── Private ───────────────────────────────────────────────────────────────

    private void playImmediate(Context context, String audioMode, boolean vibrate) {
        IsActiveCheck check = this.activeCheck;
        if (check != null && !check.isActive()) {
            PluginLogger.d(TAG, "playImmediate skipped — not active");
            // A skipped delayed start must leave state IDLE, since it was DELAYED until now.
            state = State.IDLE;
            return;
        }

        try {
            // Only "note" selects the ringtone; any other value, including null, selects the
            // routine sound.
            String assetPath = "note".equals(audioMode)
                    ? "public/sounds/alarm-ringtone.mp3"
                    : "public/sounds/alarm-routine.mp3";

            AssetFileDescriptor afd = context.getAssets().openFd(assetPath);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(1.0f, 1.0f);
            // Synchronous prepare, so it runs on whatever thread called play (the main looper for
            // delayed starts).
            mediaPlayer.prepare();
            mediaPlayer.start();
            state = State.PLAYING;
            PluginLogger.d(TAG, "Audio started (looping=" + mediaPlayer.isLooping()
                    + ", playing=" + mediaPlayer.isPlaying()
                    + ", duration=" + mediaPlayer.getDuration() + "ms): " + assetPath);

            // Log if MediaPlayer ever fires onCompletion despite looping=true
            mediaPlayer.setOnCompletionListener(mp ->
                    PluginLogger.d(TAG, "Audio onCompletion fired — looping=" + mp.isLooping()
                            + " (SHOULD NOT HAPPEN IF LOOPING)"));

            // Stop the spooler if MediaPlayer reports an error
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                PluginLogger.e(TAG, "MediaPlayer error: what=" + what + " extra=" + extra
                        + " — stopping spooler");
                // Posting defers stop() until this listener has returned, so the player is not
                // released while still dispatching its own error.
                handler.post(this::stop);
                // Returning true also keeps MediaPlayer from calling the completion listener after
                // this error.
                return true; // true = we handled it, don't propagate
            });

            startWatchdog();

            if (vibrate) {
                startVibration(context);
            }
        } catch (Exception e) {
            PluginLogger.e(TAG, "Failed to start audio", e);
            MediaPlayer mp = mediaPlayer;
            mediaPlayer = null;
            if (mp != null) {
                try { mp.release(); } catch (Exception ignored) {}
            }
            state = State.IDLE;
            // Still try vibration even if audio failed
            if (vibrate) {
                startVibration(context);
            }
        }
    }

    private void startWatchdog() {
        stopWatchdog();
        watchdogRunnable = new Runnable() {
            @Override
            public void run() {
                IsActiveCheck check = activeCheck;
                // A null check counts as inactive here, while playImmediate treats a null check as
                // active. Playback started without a check is stopped at the first tick, about 2 s
                // later.
                boolean overlayOk = check != null && activeCheck.isActive();
                // Log actual MediaPlayer state every tick
                boolean mpPlaying = false;
                try {
                    mpPlaying = mediaPlayer != null && mediaPlayer.isPlaying();
                } catch (Exception ignored) {}
                PluginLogger.d(TAG, "Watchdog tick — state=" + state
                        + " active=" + overlayOk
                        + " mpPlaying=" + mpPlaying);
                if (!overlayOk) {
                    PluginLogger.d(TAG, "Watchdog triggered — overlay gone, killing audio");
                    stop();
                    return;
                }
                // Reschedules itself only while the overlay stays active.
                handler.postDelayed(this, WATCHDOG_INTERVAL_MS);
            }
        };
        handler.postDelayed(watchdogRunnable, WATCHDOG_INTERVAL_MS);

        // Hard timeout — absolute safety net
        hardTimeoutRunnable = () -> {
            PluginLogger.d(TAG, "Hard timeout (" + HARD_TIMEOUT_MS + "ms) — force killing audio");
            stop();
        };
        // Fires 210 s after audio starts, whatever isActive() reports. It is cancelled only
        // through stopWatchdog().
        handler.postDelayed(hardTimeoutRunnable, HARD_TIMEOUT_MS);
    }

    private void stopWatchdog() {
        if (watchdogRunnable != null) {
            handler.removeCallbacks(watchdogRunnable);
            watchdogRunnable = null;
        }
        if (hardTimeoutRunnable != null) {
            handler.removeCallbacks(hardTimeoutRunnable);
            hardTimeoutRunnable = null;
        }
    }

    private void startVibration(Context context) {
        stopVibration();
        // Respect user's vibration setting from local storage
        try {
            SharedPreferences prefs = context.getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE);
            // A missing key means vibration is on.
            if (!prefs.getBoolean("global::vibrationEnabled", true)) {
                return;
            }
            Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Stored before the hasVibrator check so stopVibration() can cancel whatever was
            // obtained.
            vibrator = vib;
            if (vib != null && vib.hasVibrator()) {
                // Timings in ms: wait 0, then 500 on, 200 off, 500 on, 200 off, 500 on, 1000 off,
                // for a 2900 ms cycle. Repeat index 0 loops from the start until cancel().
                vib.vibrate(new long[]{0, 500, 200, 500, 200, 500, 1000}, 0);
            }
        } catch (Exception e) {
            PluginLogger.e(TAG, "Failed to start vibration", e);
        }
    }

    private void stopVibration() {
        Vibrator vib = vibrator;
        if (vib != null) {
            try {
                vib.cancel();
            } catch (Exception e) {
                // ignore
            }
            vibrator = null;
        }
    }
}
