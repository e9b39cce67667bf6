package com.evrira.pharmacy.model;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Keeps the push token and the app's topic subscription. A refreshed token is announced as the
 * local broadcast "FirebaseTokenRefresh", on which StartActivity sends it to the push server.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
  /**
   * The topic that subscribe adds and unsubscribe removes.
   */
  public static final String Topic = "all";

  /**
   * Static, so the token outlives the service instance that set it.
   */
  private static String mToken = null;

  public static void setToken(String token) {
    mToken = token;
  }

  public static void subscribe() {
    FirebaseMessaging.getInstance().subscribeToTopic(Topic);
  }

  public static void unsubscribe() {
    FirebaseMessaging.getInstance().unsubscribeFromTopic(Topic);
  }

  @Override
  public void onTokenRefresh() {
    // The token is stored before the broadcast goes out, so it is already set when receivers run.
    setToken(FirebaseInstanceId.getInstance().getToken());
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("FirebaseTokenRefresh"));
  }
}
