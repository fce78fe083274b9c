/*
 * Stand-in for Firebase Cloud Messaging's client (the push service is not rebuilt here): it hands
 * out one opaque random registration token per process, completed on a worker thread.
 */
package com.google.firebase.messaging;

import app.credentials.CredentialDispatcher;

import async.TaskImpl;

import completion.CompletionSink;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {
    private static final String TOKEN = newToken();
    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /** The token task; dispatcher kind 22 completes it with blockingGetToken() on a worker thread. */
    public TaskImpl getToken() {
        TaskImpl task = new TaskImpl();
        new Thread(new CredentialDispatcher(this, new CompletionSink(task), 22), "push-token").start();
        return task;
    }

    /** This process's token. */
    public String blockingGetToken() {
        return TOKEN;
    }

    private static String newToken() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
