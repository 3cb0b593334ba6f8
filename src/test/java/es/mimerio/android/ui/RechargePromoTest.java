/*
 * Checks the showcase that points at the recharge button when the main activity starts, and checks
 * the button itself. Each test sets a saved tab, starts Main through start(), finds the showcase
 * and the button by walking the window's views, and taps through the window so the showcase
 * overlay gets the touch as it would from a finger. Before starting Main a second time, tests set
 * PaythunderPromo.enabled back to true, so the saved tap-target-pressed preference is what decides
 * whether that start shows the showcase. The button opens the store page unless a matching
 * launcher activity is installed, in which case that activity is started.
 */
package es.mimerio.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.getkeepsafe.taptargetview.TapTargetView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import es.mimerio.android.R;
import es.mimerio.android.application.AppPreferences;
import es.mimerio.android.promo.PaythunderPromo;
import es.mimerio.android.ui.fragments.TabScheme;

/**
 * The recharge promo: the showcase over the recharge button at start (on the Scheme tab its button
 * is on screen), and the button itself.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargePromoTest {

    /**
     * One package name serves both the store URI and the fake installed app.
     */
    private static final String RECHARGE_APP = "com.paythunder.paythunderexpress";

    /**
     * Set by each start(); the helpers read it, so they are called only after start().
     */
    private Main main;

    @Before
    public void newProcess() {
        // A static that a new process starts with.
        PaythunderPromo.enabled = true;
    }

    private void start() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        // Time for the showcase to open before it takes taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The index-th view in the window whose class has that simple name, breadth first. */
    private View find(String className, int index) {
        List<View> views = new ArrayList<View>();
        views.add(main.getWindow().getDecorView());
        // The list is both queue and visited store; i walks it while children are appended, which
        // gives breadth-first order from the decor view.
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            // Because && short-circuits, index is decremented only when the class name matches, so
            // it counts matches: index 1 returns the second match, such as the second TabView.
            if (view.getClass().getSimpleName().equals(className) && index-- == 0) {
                return view;
            }
            // Children of a matching view that was skipped are still queued, so nested matches are
            // counted too.
            for (int j = 0; view instanceof ViewGroup && j < ((ViewGroup) view).getChildCount(); j++) {
                views.add(((ViewGroup) view).getChildAt(j));
            }
        }
        // Returns null when fewer than index + 1 views match, as showcase() does when no showcase
        // opened.
        return null;
    }

    private TapTargetView showcase() {
        return (TapTargetView) find("TapTargetView", 0);
    }

    private View rechargeButton() {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TabScheme) {
                // The button is taken from the Scheme fragment's view; the method returns null if
                // no such fragment is attached.
                return fragment.getView().findViewById(R.id.recargaAucorsaFAB);
            }
        }
        return null;
    }

    /** A finger tap on the middle of the view, through the window as a user's. */
    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre of the view in window coordinates: a 100 by 40 view at (20, 300) is tapped at
        // (70, 320).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = main.getWindow().getDecorView();
        // Sent to the decor view rather than clicking the view, so whatever lies on top at that
        // point, such as the showcase, receives the touch first.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the showcase's closing and the click's work finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void assertOpensTheStorePage() {
        // The install notice toast marks the path taken when the recharge app is not installed.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.aviso_instalacion_paythunder)));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + RECHARGE_APP), store.getData());
    }

    @Test
    public void showcaseLeadsToTheRechargeStorePageOnce() {
        // Saved tab 1 is the Scheme tab, whose recharge button is on screen under the showcase.
        AppPreferences.setLastTabSelected(RuntimeEnvironment.getApplication(), 1);
        start();
        TapTargetView showcase = showcase();
        assertTrue(showcase.isVisible());

        // The tap goes through the showcase to the button: the store page opens, and the showcase
        // closes and is recorded as pressed.
        tap(rechargeButton());
        assertOpensTheStorePage();
        assertFalse(showcase.isVisible());
        assertTrue(AppPreferences.isTapTargetPressed(main));

        // The button opens the same page at any time.
        ShadowToast.reset();
        // Clicked directly, after the earlier toast was cleared, so the toast check below sees
        // only this click's toast.
        rechargeButton().performClick();
        assertOpensTheStorePage();

        // Seen once, it does not come back.
        PaythunderPromo.enabled = true;
        start();
        assertNull(showcase());
    }

    @Test
    public void showcaseOpensTheInstalledRechargeApp() throws Exception {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo app = new PackageInfo();
        app.packageName = RECHARGE_APP;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = RECHARGE_APP;
        // Registers the package, then a launcher activity with a MAIN and LAUNCHER filter, so the
        // package manager can resolve a launch intent for the app.
        packageManager.installPackage(app);
        ComponentName launcher = new ComponentName(RECHARGE_APP, RECHARGE_APP + ".Start");
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter launch = new IntentFilter(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, launch);

        AppPreferences.setLastTabSelected(RuntimeEnvironment.getApplication(), 1);
        start();
        tap(rechargeButton());

        // The installed launcher component is started, and the install notice does not appear.
        assertEquals(launcher, shadowOf(main).getNextStartedActivity().getComponent());
        assertFalse(ShadowToast.showedToast(main.getString(R.string.aviso_instalacion_paythunder)));
    }

    @Test
    public void closingTheShowcaseAnyWayMarksItSeen() {
        start();
        TapTargetView showcase = showcase();
        // The back key is sent as a full down and up pair.
        showcase.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        showcase.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(showcase.isVisible());
        assertTrue(AppPreferences.isTapTargetPressed(main));

        // A tap on the tabs closes it too, without changing tab.
        AppPreferences.setTapTargetPressed(main, false);
        // Both the preference and the static are reset, so the next start() shows the showcase
        // again.
        PaythunderPromo.enabled = true;
        start();
        showcase = showcase();
        // The second TabView is the tab at index 1; the showcase takes the tap, so selection stays
        // at index 0 and nothing is launched.
        tap(find("TabView", 1));
        assertFalse(showcase.isVisible());
        assertTrue(AppPreferences.isTapTargetPressed(main));
        assertEquals(0, main.getSupportActionBar().getSelectedNavigationIndex());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void noShowcaseOnOtherTabs() {
        // Saved tab 3 is the planner tab, so no showcase appears and the pressed flag stays unset.
        AppPreferences.setLastTabSelected(RuntimeEnvironment.getApplication(), 3);
        start();

        assertNull(showcase());
        assertFalse(AppPreferences.isTapTargetPressed(main));
    }
}
