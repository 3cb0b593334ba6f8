/*
 * When Firebase refreshes the instance token, logs the new value and starts
 * MyRegistrationIntentService, which fetches the token again itself and sends it to the backend.
 */
package es.mimerio.android.fcm;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import es.mimerio.android.promo.AndroidUtils;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        AndroidUtils.log("WUL4BUS","Refreshed token: " + refreshedToken);
        // No token is put in the intent; the started service reads the current token on its own.
        Intent intent = new Intent(this, MyRegistrationIntentService.class);
        this.startService(intent);
    }
}
