/*
 * Runs terminal registration, token refresh, config and the favourites sync against the stub
 * server. The registration service is only recorded by Robolectric, so tests call its
 * onHandleIntent themselves. They count REGISTRATION_COMPLETE broadcasts to know when each run has
 * finished. Later starts are set up by storing a terminal id and token first. The server switches
 * are turned back on in finally blocks.
 */
package es.mimerio.android.fcm;

import static es.mimerio.android.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import es.mimerio.android.application.AppPreferences;
import es.mimerio.android.database.DBFavoritos;
import es.mimerio.android.database.DBParadas;
import es.mimerio.android.model.Favorito;
import es.mimerio.android.model.Parada;
import es.mimerio.android.request.listener.ErrorListener;
import es.mimerio.android.ui.Main;
import es.mimerio.android.ui.fragments.TabFav;
import es.mimerio.host.ShadowFirebaseInstanceId;
import es.mimerio.stubserver.StubServer;

/**
 * Terminal registration, token refresh, config and the favourites sync, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest {

    private Context app;
    /**
     * Number of REGISTRATION_COMPLETE broadcasts received in this test.
     */
    private int completions;

    @Before
    public void setUp() {
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        // A local receiver counts each completed registration, so waitFor can wait for the first,
        // second and later runs.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completions++;
            }
        }, new IntentFilter(Main.REGISTRATION_COMPLETE));
    }

    @Test
    public void firstStartRegistersTheTerminalWithItsPushToken() throws Exception {
        Robolectric.buildActivity(Main.class).setup();
        // No terminal is stored, so the first start asks for the registration service.
        assertTrue(startedService(MyRegistrationIntentService.class));

        runRegistrationService();
        waitFor(() -> completions == 1);

        assertTrue(AppPreferences.getTerminalId(app) > 0);
        // The stored token must be the one FirebaseInstanceId returns at that moment.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), AppPreferences.getRegistrationId(app));
    }

    @Test
    public void aRefreshedTokenUpdatesTheTerminalAndAnUnchangedOneSendsNothing() throws Exception {
        runRegistrationService();
        waitFor(() -> completions == 1);
        // Terminal id after the first registration, compared after the refresh.
        long terminal = AppPreferences.getTerminalId(app);

        ShadowFirebaseInstanceId.setToken("refreshed-token");
        // A new token makes onTokenRefresh start the registration service again.
        Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onTokenRefresh();
        assertTrue(startedService(MyRegistrationIntentService.class));
        runRegistrationService();
        waitFor(() -> completions == 2);
        // The refresh keeps the same terminal id and stores only the new token.
        assertEquals(terminal, AppPreferences.getTerminalId(app));
        assertEquals("refreshed-token", AppPreferences.getRegistrationId(app));

        runRegistrationService();
        // A third run with the same token: after 500 ms the count is still 2, so it broadcasts no
        // completion.
        idleFor(500);
        assertEquals(2, completions);
    }

    @Test
    public void laterStartsFollowTheConfigAndTakeTheServersFavourites() throws Exception {
        // With a terminal and token stored, Main takes this as a later start and does not ask for
        // registration.
        storeTerminal(7001);
        new DBFavoritos(app).insertFavorito(new Favorito(0, "01", "1", "2001", Favorito.Acciones.ALTA));

        Robolectric.buildActivity(Main.class).setup();
        assertFalse(startedService(MyRegistrationIntentService.class));
        // Waits for both the config (abono enabled) and the server's id for the local favourite.
        waitFor(() -> AppPreferences.isAbonoEnabled(app)
                && new DBFavoritos(app).getFavorito("01", "1", "2001").getIdFavorito() > 0);

        // With the bono service off on the stub server, the next start turns abono off. The
        // finally block turns it back on for the other tests.
        StubServer.setBonoServiceOn(false);
        try {
            Robolectric.buildActivity(Main.class).setup();
            waitFor(() -> !AppPreferences.isAbonoEnabled(app));
        } finally {
            StubServer.setBonoServiceOn(true);
        }
    }

    @Test
    public void aFavouriteIsAddedAndDeletedThroughTheServer() throws Exception {
        storeTerminal(7002);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        final DBFavoritos db = new DBFavoritos(app);
        Parada stop = new DBParadas(app).getParada("03", "3002", "1");

        // The row is written at once with id 0; the server's id replaces it later.
        main.addFavorito(stop);
        assertEquals(0, db.getFavorito("03", "1", "3002").getIdFavorito().intValue());
        waitFor(() -> db.getFavorito("03", "1", "3002").getIdFavorito() > 0);

        // Tab 2 holds the favourites list; idleFor(0) lets the fragment show it.
        main.getSupportActionBar().setSelectedNavigationItem(2);
        idleFor(0);
        ListView favourites = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof TabFav) {
                favourites = f.getView().findViewById(android.R.id.list);
            }
        }
        assertEquals(1, favourites.getCount());
        // A long click opens a confirmation dialog, and its positive button deletes the favourite.
        favourites.getOnItemLongClickListener().onItemLongClick(favourites, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, favourites.getCount());
        // getFavorito no longer finds the row, but the full list empties only after the server has
        // answered, hence the wait.
        assertNull(db.getFavorito("03", "1", "3002"));
        waitFor(() -> db.getTodosFavoritos().isEmpty());
    }

    @Test
    public void anUnreachableApiLeavesTheLocalData() throws Exception {
        storeTerminal(7003);
        AppPreferences.setAbonoEnabled(app, true);
        new DBFavoritos(app).insertFavorito(new Favorito(0, "05", "1", "4001", Favorito.Acciones.ALTA));

        // With the API not answering, the start logs errors under ErrorListener's class name; the
        // test waits for two of them.
        StubServer.setApiAnswering(false);
        try {
            Robolectric.buildActivity(Main.class).setup();
            waitFor(() -> ShadowLog.getLogsForTag(ErrorListener.class.getName()).size() == 2);
        } finally {
            StubServer.setApiAnswering(true);
        }
        // Config and favourites stay as they were locally, including the ALTA action.
        assertTrue(AppPreferences.isAbonoEnabled(app));
        assertEquals(Favorito.Acciones.ALTA, new DBFavoritos(app).getFavorito("05", "1", "4001").getAccion());
    }

    private void storeTerminal(long id) {
        // Stores what a finished registration leaves: a terminal id and the current token.
        AppPreferences.setTerminalId(app, id);
        AppPreferences.setRegistrationId(app, FirebaseInstanceId.getInstance().getToken());
    }

    private void runRegistrationService() {
        // Calls onHandleIntent directly with an empty intent, on the test thread.
        Robolectric.buildService(MyRegistrationIntentService.class).create().get().onHandleIntent(new Intent());
    }

    /**
     * Takes recorded service starts off the queue while searching, so a second call sees only
     * starts recorded since.
     */
    private boolean startedService(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Idles, sleeps so Volley's threads can answer, then idles again to deliver what they posted
     * meanwhile.
     */
    private static void idleFor(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
