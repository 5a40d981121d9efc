// Stand-in for Firebase Messaging's FirebaseMessaging: without Google's servers, it makes the push
// token itself (random, kept for the process) and completes the task on the main thread.
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
  /**
   * Unlike Firebase, whose token is kept on the device across restarts, this one changes with each
   * process.
   */
  private static final String TOKEN = UUID.randomUUID().toString();

  public static FirebaseMessaging getInstance() {
    return INSTANCE;
  }

  public Task<String> getToken() {
    TaskCompletionSource<String> source = new TaskCompletionSource<>();
    new Handler(Looper.getMainLooper()).post(() -> source.setResult(TOKEN));
    return source.getTask();
  }
}
