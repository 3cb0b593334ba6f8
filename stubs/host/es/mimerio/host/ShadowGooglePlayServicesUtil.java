/*
 * Stand-in for the host's Google Play services: Robolectric has none, so GooglePlayServicesUtil would
 * report SERVICE_INVALID. This shadow reports them present, as on a phone that has them.
 */
package es.mimerio.host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtil.class)
public class ShadowGooglePlayServicesUtil {

    @Implementation
    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS whatever the device, unlike the real check.
        return ConnectionResult.SUCCESS;
    }
}
