package com.talvavex.sypusers.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's push receiver. A push message reaches it as an Intent with a "payload" extra; it then
 * broadcasts "action.updateUI" with that payload, and the open screens refresh.
 */
public class DemoIntentService extends Service {

    public static final String ACTION_UPDATEUI = "action.updateUI";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("payload")) {
            sendBroadcast(new Intent(ACTION_UPDATEUI).putExtra("payload", intent.getStringExtra("payload")));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
