/*
 * Tests the planner tab by driving its WebView through Robolectric's shadows instead of a real
 * page. Each test starts the stub server, builds Main, switches to the fourth tab and keeps that
 * tab's view as `web`. The tests then call the WebView's own clients directly: page-finished
 * callbacks, the geolocation prompt and certificate errors. They answer whatever dialog the tab
 * opens through `answer`, then check stored products, the permission callback, started activities
 * or the SSL handler.
 */
package es.mimerio.android.ui.fragments;

import static es.mimerio.android.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import es.mimerio.android.database.products.ProductDao;
import es.mimerio.android.ui.Main;
import es.mimerio.stubserver.StubServer;

/**
 * The planner tab (the fourth tab of Main): its page, the stop queries it reports, the page's
 * location prompt and certificate errors.
 */
@RunWith(RobolectricTestRunner.class)
public class TabPlanificadorTest {

    /**
     * Prefix of the pages the tab reports; a page under it with both linea and parada becomes
     * product "bus-<linea>-<parada>", so "linea=01&parada=1001" gives "bus-01-1001".
     */
    private static final String TIMES = "http://m.transit-operator.example/#wm-tiempos?";

    private Main main;
    private WebView web;

    @Before
    public void openPlanner() {
        StubServer.ensureStarted();
        main = Robolectric.buildActivity(Main.class).setup().get();
        // Index 3 is the planner tab; idling the main looper lets the fragment transaction run, so
        // the fragment's view exists before it is looked up.
        main.getSupportActionBar().setSelectedNavigationItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        // If no TabPlanificador is attached, `web` stays null and every test fails on its first
        // use.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TabPlanificador) {
                web = (WebView) fragment.getView();
            }
        }
    }

    @Test
    public void plannerLoadsItsPageAndReportsStopQueries() throws InterruptedException {
        assertEquals("https://www.transit-operator.example/planificador-sostenible/",
                shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Not under the TIMES prefix, so it must not be reported even though it has a line and a
        // stop.
        client.onPageFinished(web, "https://www.transit-operator.example/planificador-sostenible/?linea=03&parada=2001");
        // Under the prefix but with no linea, so it must not be reported either.
        client.onPageFinished(web, TIMES + "parada=2002");
        client.onPageFinished(web, TIMES + "linea=01&parada=1001");

        // The report is checked by polling rather than at once. Waiting for the last page's
        // product gives the two earlier pages time to be stored, had they been reported, before
        // the null checks below.
        waitFor(() -> ProductDao.getProductById("bus-01-1001") != null);
        // Pages outside the times prefix, or without a line, are not reported.
        assertNull(ProductDao.getProductById("bus-03-2001"));
        assertNull(ProductDao.getProductById("bus-null-2002"));
    }

    /**
     * Slot 0 records that the page's callback ran at all, slot 1 the allow flag it got. JUnit
     * builds a new instance per test, so both start false.
     */
    private final boolean[] granted = new boolean[2];

    private void askLocation() {
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.transit-operator.example/",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        granted[0] = true;
                        granted[1] = allow;
                    }
                });
    }

    /**
     * Idling after the click runs whatever the button's handler posted to the main looper before
     * the test checks results.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void locationPromptAsksPermissionWhileGpsIsOn() {
        shadowOf(main.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        askLocation();
        // Refusing still answers the page: the callback runs, with allow false.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(granted[0]);
        assertFalse(granted[1]);

        askLocation();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(granted[1]);
    }

    @Test
    public void locationPromptWithGpsOffOpensTheGpsSettings() {
        LocationManager locationManager = main.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        askLocation();
        // With GPS off, the positive button opens the location settings instead of answering the
        // page, so the callback has not run yet.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        assertFalse(granted[0]);

        // Back from the settings with the GPS switched on, the page gets the location.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Hands Main the result of the settings activity; since GPS is now on, the pending prompt
        // is answered with allow true.
        shadowOf(main).receiveResult(settings, 0, null);
        assertTrue(granted[1]);
    }

    /**
     * Records which of the two answers the tab gave to a certificate error.
     */
    private static class RecordingHandler extends SslErrorHandler {
        boolean proceeded;
        boolean cancelled;

        @Override
        public void proceed() {
            proceeded = true;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    @Test
    public void certificateErrorAsksOnlyOnThePlannerTab() {
        RecordingHandler accepted = new RecordingHandler();
        shadowOf(web).getWebViewClient().onReceivedSslError(web, accepted, null);
        // Both buttons end in cancel: the asserts below require cancelled and not proceeded after
        // the positive and after the negative answer.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(accepted.cancelled);
        assertFalse(accepted.proceeded);

        RecordingHandler refused = new RecordingHandler();
        shadowOf(web).getWebViewClient().onReceivedSslError(web, refused, null);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(refused.cancelled);
        assertFalse(refused.proceeded);

        // Index 2 leaves the planner tab; an error now is cancelled at once, and the latest dialog
        // staying the same object shows no new dialog was shown.
        main.getSupportActionBar().setSelectedNavigationItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog last = ShadowDialog.getLatestDialog();
        RecordingHandler elsewhere = new RecordingHandler();
        shadowOf(web).getWebViewClient().onReceivedSslError(web, elsewhere, null);
        assertTrue(elsewhere.cancelled);
        assertSame(last, ShadowDialog.getLatestDialog());
    }
}
