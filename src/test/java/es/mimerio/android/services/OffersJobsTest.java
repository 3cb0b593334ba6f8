/*
 * Runs the app under Robolectric against the local stub server and checks the offers flow. Tapping
 * a stop in the Scheme tab makes an offer appear in ProductDao with the id "bus-<line>-<stop>" and
 * posts a notification whose id is that string's hashCode. Tapping the notification opens
 * ProductNavigationActivity, which removes the notification and starts a view of the offer's URL.
 * A second tap only moves the stored offer's meeting time. The other tests check when Main's
 * resume starts PayThunderService and that a URL without a scheme is opened as http.
 */
package es.mimerio.android.services;

import static es.mimerio.android.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import es.mimerio.android.R;
import es.mimerio.android.database.products.ProductDao;
import es.mimerio.android.model.Parada;
import es.mimerio.android.ui.Main;
import es.mimerio.android.ui.ProductNavigationActivity;
import es.mimerio.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OffersJobsTest {

    /**
     * The service and activity queues of this Application are what startsPayThunderService drains.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Run before each test, since the stop tap and the offer come from the stub server.
        StubServer.ensureStarted();
    }

    @Test
    public void aStopQueryBringsAnOfferWhoseNotificationOpensIt() {
        // setup() runs create, start and resume, so the service must have started by then.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertTrue(startsPayThunderService());

        // The Scheme tab: a line, then a tap on its first stop.
        main.getSupportActionBar().setSelectedNavigationItem(1);
        // Lets the selected tab's fragment build its views before the spinner is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) main.findViewById(R.id.spinneresquema)).setSelection(1);
        // Lets the chosen line's stops fill the list.
        shadowOf(Looper.getMainLooper()).idle();
        ListView stops = main.findViewById(R.id.schemelist);
        // The stop is read from the adapter before the tap so that the expected product id can be
        // built.
        Parada stop = (Parada) stops.getItemAtPosition(0);
        stops.performItemClick(null, 0, 0);

        String productId = "bus-" + stop.getNumLinea() + "-" + stop.getNumParada();
        // The offer is stored off the main thread, so the test polls until it appears.
        waitFor(() -> ProductDao.getProductById(productId) != null);
        ProductDao offer = ProductDao.getProductById(productId);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the product id's hashCode.
        Notification notification = shadowOf(notifications).getNotification(productId.hashCode());
        assertEquals(offer.getName(), notification.extras.getString(Notification.EXTRA_TEXT));

        // Tapping the notification: it goes, and the offer's page opens.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Building the activity from the notification's saved intent stands for the user's tap.
        ProductNavigationActivity nav = Robolectric.buildActivity(ProductNavigationActivity.class, tap).setup().get();
        // Opening the offer cancels its notification.
        assertNull(shadowOf(notifications).getNotification(productId.hashCode()));
        // The activity hands the offer's URL on to a view intent.
        assertEquals(offer.getUrl(), shadowOf(nav).getNextStartedActivity().getDataString());

        // The same stop again: the known offer only gets a new meeting time.
        long met = offer.getMeetingTimeStamp();
        stops.performItemClick(null, 0, 0);
        // Strictly greater: the second tap must store a later meeting time, not just keep the old
        // one.
        waitFor(() -> ProductDao.getProductById(productId).getMeetingTimeStamp() > met);
        // Still one offer, and no new notification for it.
        assertEquals(1, ProductDao.getAllProducts().size());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void theServiceStartsAgainOnResumeOnlyWhenNotRunning() {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        // Drains the start made by setup, so the next check sees only what resume starts.
        startsPayThunderService();
        main.pause().resume();
        // With no running services reported, resume starts the service again.
        assertTrue(startsPayThunderService());

        // Reports PayThunderService as running through the shadow ActivityManager.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, PayThunderService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        main.pause().resume();
        // Now resume leaves it alone.
        assertFalse(startsPayThunderService());
    }

    @Test
    public void anOfferUrlWithoutSchemeOpensAsHttp() {
        Intent tap = new Intent(app, ProductNavigationActivity.class)
                .putExtra(ProductNavigationActivity.URL, "127.0.0.1:18080/offers/page/x");
        ProductNavigationActivity nav = Robolectric.buildActivity(ProductNavigationActivity.class, tap).setup().get();
        assertEquals("http://127.0.0.1:18080/offers/page/x", shadowOf(nav).getNextStartedActivity().getDataString());
    }

    /** Whether PayThunderService was among the services started since the last call. */
    private boolean startsPayThunderService() {
        // getNextStartedService takes each intent off the queue, so a call sees only the services
        // started since the previous call.
        boolean started = false;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // The |= keeps looping after a match, so the whole queue is drained.
            started |= PayThunderService.class.getName().equals(i.getComponent().getClassName());
        }
        return started;
    }

}
