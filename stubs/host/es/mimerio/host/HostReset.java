/*
 * Puts the host's stand-ins back before each test. Robolectric runs @Resetter methods only for its own
 * shadows, so this plugin (named in META-INF/services) does it for ours, and drops Firebase's apps,
 * whose static state would otherwise keep the previous test's application.
 */
package es.mimerio.host;

import com.google.firebase.FirebaseApp;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public class HostReset implements TestEnvironmentLifecyclePlugin {

    private static boolean testRan;

    @Override
    public void onSetupApplicationState() {
        ShadowFirebaseInstanceId.setToken(null);
        ShadowReviewManagerFactory.setReviewAvailable(false);
        // Before the first test there is nothing to drop, and FirebaseApp can't load yet (no main
        // looper).
        if (testRan) {
            FirebaseApp.clearInstancesForTest();
        }
        testRan = true;
    }
}
