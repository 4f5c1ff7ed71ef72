// Stand-in for the push plugin of the web bridge (Capacitor's push-notifications plugin, not served
// by any registry here): only the two static calls the app's messaging service makes. While the
// bridge has the plugin loaded they reach the web app's side as events of "PushNotifications";
// before that, and after its activity is destroyed, they go nowhere.
package com.capacitorjs.plugins.pushnotifications;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

@CapacitorPlugin(name = "PushNotifications")
public class PushNotificationsPlugin extends Plugin {

    private static volatile PushNotificationsPlugin loaded;

    @Override
    public void load() {
        loaded = this;
    }

    @Override
    public void handleOnDestroy() {
        if (loaded == this) {
            loaded = null;
        }
    }

    /** Sends "pushNotificationReceived" with the message's id and its data map. */
    public static void sendRemoteMessage(RemoteMessage remoteMessage) {
        PushNotificationsPlugin plugin = loaded;
        if (plugin == null) return;
        JSObject data = new JSObject();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            data.put(entry.getKey(), entry.getValue());
        }
        JSObject notification = new JSObject();
        notification.put("id", remoteMessage.getMessageId());
        notification.put("data", data);
        plugin.notifyListeners("pushNotificationReceived", notification, true);
    }

    /** Sends "registration" with the new token as "value". */
    public static void onNewToken(String token) {
        PushNotificationsPlugin plugin = loaded;
        if (plugin == null) return;
        JSObject data = new JSObject();
        data.put("value", token);
        plugin.notifyListeners("registration", data, true);
    }
}
