// Stand-in for Firebase Messaging's FirebaseMessaging: makes a random token and hands it to the app's messaging service.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import java.util.List;
import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /**
     * Gives the String at once where Firebase returns a Task, and the token is a random UUID, not
     * one issued by FCM.
     */
    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            Context context = ActivityThread.currentApplication();
            Intent intent = new Intent(FirebaseMessagingService.ACTION).setPackage(context.getPackageName());
            List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
            if (!services.isEmpty()) {
                intent.setClassName(context, services.get(0).serviceInfo.name);
                context.startService(intent.putExtra("token", token));
            }
        }
        return token;
    }

    public synchronized void deleteToken() {
        token = null;
    }
}
