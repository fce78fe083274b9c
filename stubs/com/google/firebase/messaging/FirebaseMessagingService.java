/*
 * Stand-in for Firebase Cloud Messaging's service base class: a started service that hands each
 * delivered intent, off the main thread, to onNewToken (ACTION_NEW_TOKEN with extra "token") or
 * onMessageReceived (ACTION_MESSAGE, the extras as the message).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import app.spark.ui.DownloadSaveTask;

import async.TaskImpl;

import completion.CompletionSink;

import intents.IntentHandler;

import push.PushMessage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service implements IntentHandler {
    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TaskImpl handled = new TaskImpl();
        handled.addOnCompleteListener(task -> stopSelf(startId));
        executor.execute(new DownloadSaveTask(this, intent, new CompletionSink(handled), 1));
        return START_NOT_STICKY;
    }

    @Override
    public void handle(Intent intent) {
        if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        } else if (ACTION_MESSAGE.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            onMessageReceived(new PushMessage(extras == null ? new Bundle() : extras));
        }
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(PushMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
