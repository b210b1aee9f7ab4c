/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, written from the app's calls;
 * not the vendor's code. A push arrives when a caller builds a RemoteMessage and hands it to onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * This stub never calls this method; Firebase calls it when the registration token changes.
     */
    public void onNewToken(String token) {
    }
}
