/*
 * Stand-in for the Play Store's in-app review service, which never answers here: the review request
 * fails, as on a phone without the Play Store. Only a test's own call to setReviewAvailable makes it
 * succeed, with Play Core's FakeReviewManager.
 */
package es.mimerio.host;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.android.play.core.tasks.Task;
import com.google.android.play.core.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReviewManagerFactory.class)
public class ShadowReviewManagerFactory {

    private static boolean reviewAvailable;

    @Implementation
    protected static ReviewManager create(Context context) {
        if (reviewAvailable) {
            return new FakeReviewManager(context);
        }
        // Both requests fail at once; the real manager asks the Play Store.
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                // Play Core's own failed task (FakeReviewManager makes its failures with it too).
                return Tasks.b(new Exception("Play Store not found"));
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                return Tasks.b(new Exception("Play Store not found"));
            }
        };
    }

    /**
     * Review managers created from now on succeed (true) or fail as without the Play Store (false,
     * as HostReset sets it before each test).
     */
    public static void setReviewAvailable(boolean available) {
        reviewAvailable = available;
    }
}
