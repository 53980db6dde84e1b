package com.alsavex.gallery.notification;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * A refreshed token requires registering again and resubscribing to every topic.
 */
public class GcmInstanceIDListenerService extends InstanceIDListenerService {

  @Override
  public void onTokenRefresh() {
    // Fetch the updated Instance ID token and subscribe to topics again.
    Intent intent = new Intent(this, RegistrationIntentService.class);
    startService(intent);
  }
}
