/*
 * Receives Firebase Cloud Messaging callbacks: each new token is passed to Configs.updateFCMToken,
 * and incoming messages are ignored.
 */
package ir.cybero.Tracker.Services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ir.cybero.Tracker.Configs;

public class FirebaseService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        Configs.updateFCMToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
