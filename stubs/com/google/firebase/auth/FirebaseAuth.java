// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served by any
// registry here): a plain sign-in service in this process. A custom token signs in a user whose uid
// is the token's "uid" claim (or, for a token that is not such a JWT, a UUID made from the token);
// auth-state listeners hear of it on the main thread. Tasks are the real play-services-tasks ones.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    /** Hears of the signed-in user on registration and after each sign-in. */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private final List<AuthStateListener> authStateListeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** The signed-in user, or null. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Succeeds for a non-empty token and makes its user the current one; fails otherwise. */
    public Task<AuthResult> signInWithCustomToken(String token) {
        if (token == null || token.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Given token is empty"));
        }
        FirebaseUser user = new FirebaseUser(uidOf(token));
        currentUser = user;
        for (AuthStateListener listener : authStateListeners) {
            notifyListener(listener);
        }
        return Tasks.<AuthResult>forResult(() -> user);
    }

    public void addAuthStateListener(AuthStateListener listener) {
        authStateListeners.add(listener);
        notifyListener(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        authStateListeners.remove(listener);
    }

    private void notifyListener(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (authStateListeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }

    private static String uidOf(String token) {
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
                String uid = new JSONObject(payload).optString("uid");
                if (!uid.isEmpty()) return uid;
            } catch (Exception ignored) {
            }
        }
        return UUID.nameUUIDFromBytes(token.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
