/*
 * Feeds MyFcmListenerService data bundles built the way Firebase does and checks each kind of
 * message. A plain message posts a notification whose tap opens Main with a dialog of linked text.
 * A complete ticket with Main active starts Main's ticket dialog instead of notifying, and removes
 * the stored bono timestamp. A ticket missing a field does nothing. A base64 JSON beacon is stored
 * and later reported as a product, while a malformed one is dropped. The stub server is started
 * before each test.
 */
package es.mimerio.android.fcm;

import static es.mimerio.android.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import es.mimerio.android.R;
import es.mimerio.android.application.AppPreferences;
import es.mimerio.android.database.products.BeaconDao;
import es.mimerio.android.database.products.ProductDao;
import es.mimerio.android.model.Bono;
import es.mimerio.android.ui.Main;
import es.mimerio.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        StubServer.ensureStarted();
        // No Main in front: a Main of an earlier test leaves this static set.
        Main.isActive = false;
    }

    @Test
    public void aMessageIsNotifiedAndShownByMainWithItsLinks() {
        push("message", "Nuevo horario: http://127.0.0.1:18080/offers/page/x");

        // The notification posted by the push is read from Robolectric's record of the manager.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // Android 8 shows it only on a channel; Android 12 refuses a tap intent not marked immutable or mutable.
        String channel = notification.getChannelId();
        assertTrue(channel != null && notifications.getNotificationChannel(channel) != null);
        // The tap intent must be immutable.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Opening Main with the saved tap intent is what shows the message dialog.
        Robolectric.buildActivity(Main.class, tap).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message sits in the first child of the dialog's custom view. Its URLSpans show that
        // the address in the text was turned into a link.
        TextView text = (TextView) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        // The link's target is the whole address exactly as it was pushed.
        assertEquals("http://127.0.0.1:18080/offers/page/x", links[0].getURL());
    }

    @Test
    public void withMainInFrontATicketOpensItsDialogAndClearsTheBono() {
        // A bono is stored first so that the test can see the ticket clear it.
        AppPreferences.setBono(app, new Bono("1", "firma"));
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        // ID, LIN, SUB, FEC and LIT together make a ticket message.
        push("ID", "7", "LIN", "03", "SUB", "1", "FEC", "12/12/2026 20:00", "LIT", "Ticket validado");

        // With Main active, nothing is posted; Main is asked to start a new Main, read here from
        // the first Main's started activities.
        assertEquals(0, shadowOf(notifications).size());
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        Robolectric.buildActivity(Main.class, opened).setup();
        // Building the started Main shows the ticket dialog, whose date field holds the pushed FEC
        // value unchanged.
        TextView date = ShadowDialog.getLatestDialog().findViewById(R.id.tvDate);
        assertEquals("12/12/2026 20:00", date.getText().toString());
        // The bono's timestamp key is gone from the shared preferences file named here.
        assertFalse(app.getSharedPreferences("WUL4BUS", Context.MODE_PRIVATE).contains("bono_timestamp"));
    }

    @Test
    public void aTicketMissingAFieldShowsNothing() {
        // LIT is missing, so the ticket is ignored.
        push("ID", "7", "LIN", "03", "SUB", "1", "FEC", "12/12/2026 20:00");
        assertEquals(0, shadowOf(notifications).size());
        // Neither a notification nor an activity start is recorded.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The beacon's times are read from Robolectric's clock, which idleFor moves on. */
    @Test
    @Config(instrumentedPackages = {"es.mimerio.android.services", "es.mimerio.android.database.products"})
    public void aPushedBeaconIsReportedOnceValidAndNotAgainWhileItSleeps() throws Exception {
        // The beacon message is JSON with op, uuid, major and minor as strings, base64-encoded
        // under the key json.
        String beacon = Base64.encodeToString(("{\"op\":\"beacon\",\"uuid\":\"" + UUID
                + "\",\"major\":\"1\",\"minor\":\"2\"}").getBytes(), Base64.DEFAULT);
        push("json", beacon);
        // The push stores the beacon at once, before any time passes.
        assertEquals(1, BeaconDao.getBeacons(UUID, 1, 2).size());

        // The product id is built as "beacon-", the uuid, the major and the minor, joined by
        // dashes.
        String productId = "beacon-" + UUID + "-1-2";
        // Moving Robolectric's clock 11 s passes the ten-second start of validity. The report is
        // written off the main thread, so waitFor polls for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitFor(() -> ProductDao.getProductById(productId) != null);

        // Pushed again while it sleeps: not reported again.
        ProductDao.getProductById(productId).delete();
        push("json", beacon);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // About 0.5 s of real time (25 times 20 ms) gives a report time to be written. The null
        // below shows none was made while the beacon sleeps.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(ProductDao.getProductById(productId));
    }

    @Test
    public void aMalformedBeaconIsIgnored() {
        // Major "x" is not a number, so no beacon row is stored.
        push("json", Base64.encodeToString("{\"op\":\"beacon\",\"uuid\":\"u\",\"major\":\"x\",\"minor\":\"2\"}"
                .getBytes(), Base64.DEFAULT));
        assertTrue(BeaconDao.getAllBeacons().isEmpty());
    }

    /** Delivers a push message with these data keys and values, as Firebase does. */
    private static void push(String... keysAndValues) {
        // Keys sit at even positions and values at odd ones; an odd number of arguments throws on
        // the missing value.
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // A new service for each message; onMessageReceived runs directly on the test thread.
        Robolectric.buildService(MyFcmListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
    }
}
