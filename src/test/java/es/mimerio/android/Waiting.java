package es.mimerio.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Volley, the loaders and the stub server answer on their own threads: the tests idle the main
 * looper until what they wait for holds.
 */
public class Waiting {

    /** Idles the main looper until the condition holds, at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        // 500 rounds of about 20 ms make the 10 s limit, not counting the time idle and the
        // condition take.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more after the last idle, so a condition met in the final
        // round passes.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
