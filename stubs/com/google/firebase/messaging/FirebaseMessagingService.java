/*
 * Stand-in for firebase-messaging's FirebaseMessagingService: a plain Service to which the push
 * service (here: whoever holds the service, e.g. a test) hands each message and each new token.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding gives null here, while the library's service returns its own binder for message
        // delivery.
        return null;
    }
}
