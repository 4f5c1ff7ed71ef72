/*
 * Speaks alert text through Android's TextToSpeech engine using one shared instance, and runs a
 * caller-supplied Runnable whenever speech cannot happen. The first speak call stores its request
 * as pending and builds the engine. onInit then plays that pending request or runs its fallback.
 * Later calls speak at once while the engine is ready, or go straight to the fallback once init
 * has failed. shutdown releases the engine and clears all state, so the next speak starts over.
 */
package com.sytebex.plugins.galtatia.alerts.utils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Speaks an alert message aloud through the device Text-to-Speech engine.
 *
 * The engine is constructed lazily on first use and every call site is wrapped
 * in try/catch. If TTS is unavailable for any reason the supplied fallback
 * runnable is invoked instead.
 *
 * Language: the engine defaults to the device locale; callers may pass a Locale
 * to speak in.
 */
public class TtsSpeaker implements TextToSpeech.OnInitListener {

    private static final String TAG = "TtsSpeaker";
    /**
     * Created on first call to getInstance, which synchronizes only that creation step.
     */
    private static TtsSpeaker instance = null;

    private TextToSpeech tts;
    private boolean isReady = false;
    /**
     * Once set, every speak goes directly to the fallback until shutdown resets it.
     */
    private boolean initFailed = false;
    /**
     * Only one pending request is held, so a second speak before onInit replaces the earlier text,
     * locale and fallback.
     */
    private String pendingText;
    private Locale pendingLocale;
    private Runnable pendingFallback;

    private TtsSpeaker() {
    }

    public static synchronized TtsSpeaker getInstance() {
        if (instance == null) {
            instance = new TtsSpeaker();
        }
        return instance;
    }

    private void init(Context context) {
        try {
            // This object is the listener, so the result arrives later through onInit. If the
            // constructor throws, the pending request's fallback runs immediately.
            tts = new TextToSpeech(context.getApplicationContext(), this);
        } catch (Exception e) {
            PluginLogger.e(TAG, "TTS init constructor failed", e);
            initFailed = true;
            runPendingFallback();
        }
    }

    @Override
    public void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {
                isReady = true;
                PluginLogger.d(TAG, "TTS engine initialized successfully");
                // Plays the request that speak stored while the engine was still starting.
                if (pendingText != null) {
                    speakInternal(pendingText, pendingLocale, pendingFallback);
                    pendingText = null;
                    pendingLocale = null;
                    pendingFallback = null;
                }
            } else {
                PluginLogger.w(TAG, "TTS engine init failed with status: " + status);
                initFailed = true;
                runPendingFallback();
            }
        } catch (Exception e) {
            PluginLogger.e(TAG, "TTS onInit exception", e);
            initFailed = true;
            runPendingFallback();
        }
    }

    /**
     * @param context  used to create the engine on first use (its application context is taken)
     * @param text     what to speak
     * @param target   locale to speak in; null = device default
     * @param fallback run if TTS cannot be used
     */
    public void speak(android.content.Context context, String text, Locale target, Runnable fallback) {
        try {
            if (text == null || text.trim().isEmpty()) return;

            if (initFailed) {
                if (fallback != null) fallback.run();
                return;
            }

            // After the first init, tts is non-null, so further calls made before onInit only
            // replace the pending request and build no second engine.
            if (!isReady) {
                pendingText = text;
                pendingLocale = target;
                pendingFallback = fallback;
                if (tts == null) {
                    init(context);
                }
                return;
            }

            speakInternal(text, target, fallback);

        } catch (Exception e) {
            PluginLogger.e(TAG, "TTS speak failed — falling back", e);
            if (fallback != null) {
                try {
                    fallback.run();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void speakInternal(String text, Locale target, Runnable fallback) {
        try {
            // A null target uses the default locale. If the engine reports missing data or no
            // support for that locale, the fallback runs and nothing is spoken.
            Locale locale = target != null ? target : Locale.getDefault();
            int result = tts.setLanguage(locale);
            if (result == TextToSpeech.LANG_MISSING_DATA
                || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                PluginLogger.w(TAG, "TTS language not supported: " + locale + " — falling back");
                if (fallback != null) fallback.run();
                return;
            }
            tts.setSpeechRate(0.9f);
            tts.setPitch(1.0f);

            Bundle params = new Bundle();
            // Plays on the alarm stream, so loudness follows the alarm volume setting.
            params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_ALARM);
            // QUEUE_FLUSH drops anything still queued or playing, so a new alert cuts off the
            // previous one. The utterance id is made distinct by the current time in milliseconds.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, "galtatia-tts-" + System.currentTimeMillis());
            // Logs at most 50 characters: a 120-character message logs characters 0 to 49 followed
            // by "...".
            PluginLogger.d(TAG, "TTS speaking: " + text.substring(0, Math.min(text.length(), 50)) + "...");
        } catch (Exception e) {
            PluginLogger.e(TAG, "TTS speakInternal failed — falling back", e);
            if (fallback != null) {
                try {
                    fallback.run();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public void shutdown() {
        try {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        } catch (Exception ignored) {
        }
        // Fields reset even if stop or shutdown threw, so the next speak builds a fresh engine.
        tts = null;
        isReady = false;
        initFailed = false;
        pendingText = null;
        pendingLocale = null;
        pendingFallback = null;
    }

    private void runPendingFallback() {
        try {
            if (pendingFallback != null) pendingFallback.run();
        } catch (Exception ignored) {
        }
        // Clearing the pending request means its fallback cannot run a second time.
        pendingText = null;
        pendingLocale = null;
        pendingFallback = null;
    }
}
