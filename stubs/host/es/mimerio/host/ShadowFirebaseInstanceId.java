/*
 * Stand-in for Firebase's push token: without Google Play services the real getToken() gives null, so
 * the app would register again on every start. This shadow gives a token made from the instance's id,
 * as Google's service would; a test may set another one.
 */
package es.mimerio.host;

import com.google.firebase.iid.FirebaseInstanceId;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {

    private static String token;

    @RealObject
    private FirebaseInstanceId instanceId;

    @Implementation
    protected String getToken() {
        // Never null, unlike the real getToken before a token exists.
        return token != null ? token : "token-" + instanceId.getId();
    }

    /**
     * The token the app gets from now on, as when Google's service gives it a new one; null for the
     * one made from the id again (HostReset does that before each test).
     */
    public static void setToken(String newToken) {
        token = newToken;
    }
}
