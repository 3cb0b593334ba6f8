/*
 * Starts the main activity under Robolectric as the launcher would, then checks the action bar
 * tabs it builds, which page the pager shows, and what happens to uncaught exceptions. start() is
 * the shared entry point: it builds the activity through setup() and then drains the main looper,
 * so work the activity posts has run before any assertion. Preferences written in a test stay for
 * later start() calls in that same test, which is how each test checks what a second start
 * restores.
 */
package es.mimerio.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import es.mimerio.android.R;
import es.mimerio.android.application.AppPreferences;
import es.mimerio.android.ui.fragments.TabPlanificador;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Main start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start, resume and visible, so the action bar
        // and its tabs exist when this returns.
        Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
        // Runs tasks posted to the main looper during startup, so pager and fragment work queued
        // there is reflected before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static List<String> tabs(Main main) {
        ActionBar actionBar = main.getSupportActionBar();
        List<String> tabs = new ArrayList<String>();
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            tabs.add(actionBar.getTabAt(i).getText().toString());
        }
        return tabs;
    }

    private List<String> strings(int... ids) {
        List<String> strings = new ArrayList<String>();
        for (int id : ids) {
            strings.add(context.getString(id));
        }
        return strings;
    }

    /** The page the pager shows: the one fragment its adapter marks visible. */
    private static Class<?> shownPage(Main main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Returns the first fragment with the hint set, or null if none has it, which fails
            // the class comparison in the test.
            if (fragment.getUserVisibleHint()) {
                return fragment.getClass();
            }
        }
        return null;
    }

    @Test
    public void startsWithItsTabsAndTheBonoTabBeforeOffersWhenTheConfigSaysSo() {
        assertEquals(strings(R.string.map, R.string.scheme, R.string.fav, R.string.planner,
                R.string.offers, R.string.about), tabs(start()));

        // The preference store is shared within the test, so the next start() reads this flag and
        // inserts the abono tab between planner and offers, giving seven tabs instead of six.
        AppPreferences.setAbonoEnabled(context, true);
        assertEquals(strings(R.string.map, R.string.scheme, R.string.fav, R.string.planner,
                R.string.abono, R.string.offers, R.string.about), tabs(start()));
    }

    @Test
    public void aSelectedTabShowsItsPageAndIsSelectedOnTheNextStart() {
        Main main = start();
        main.getSupportActionBar().getTabAt(3).select();
        // Selecting a tab posts work to the pager, so the looper is drained before its current
        // item is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(TabPlanificador.class, shownPage(main));

        // This is a second activity, not a recreation: index 3 comes back only through what the
        // first one saved when its tab was selected.
        Main next = start();
        assertEquals(3, next.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(TabPlanificador.class, shownPage(next));
    }

    @Test
    public void anUncaughtExceptionGoesOnToTheHandlerBeforeMain() {
        final List<Throwable> seen = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler earlier = Thread.getDefaultUncaughtExceptionHandler();
        // The recorder is installed before start(), so any handler Main sets up afterwards finds
        // this one as the handler already in place.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> seen.add(ex));
        try {
            start();
            RuntimeException crash = new RuntimeException("crash");
            // The handler is fetched again after start() and may be one Main installed; the
            // exception must still reach the recorder through it.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertTrue(seen.contains(crash));
        } finally {
            // Restores the previous default handler so the recording lambda does not outlive this
            // test in the JVM.
            Thread.setDefaultUncaughtExceptionHandler(earlier);
        }
    }
}
