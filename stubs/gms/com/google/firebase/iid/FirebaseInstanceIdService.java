// A plain stand-in for Firebase's FirebaseInstanceIdService (gone from every firebase-iid a registry
// serves): a Service whose subclasses hear of token refreshes through onTokenRefresh().
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /**
     * Called when the instance id token changes; does nothing here.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
