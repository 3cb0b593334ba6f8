package es.mimerio.android.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import es.mimerio.android.R;
import es.mimerio.android.application.AppPreferences;
import es.mimerio.android.application.ApplicationState;
import es.mimerio.android.beacon.BeaconReading;
import es.mimerio.android.database.products.BeaconDao;
import es.mimerio.android.database.products.ProductDao;
import es.mimerio.android.request.listener.ErrorListener;
import es.mimerio.android.request.queue.RequestManager;
import es.mimerio.android.ui.ProductNavigationActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports each stop query and each met beacon to the offers service, and keeps the offers it
 * answers as ProductDao rows, with a notification for each new one. The instance is reached through
 * getInstance(); it works with the application context, so it serves callers whether or not the
 * system has started it yet.
 */
public class PayThunderService extends Service {

    private static final String TAG = "PayThunderService";

    private static final String CHANNEL_ID = "offers";

    /**
     * BeaconDao.isValidBeacon holds only once more than 10 s have passed since the meeting, so the
     * check waits a little longer.
     */
    private static final long VALID_BEACON_DELAY = 11000L;

    /**
     * Set by onCreate when the system starts the service. Until then it is a plain instance made
     * by getInstance.
     */
    private static PayThunderService mInstance;

    /**
     * Main looper, so the delayed beacon checks and their database reads run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Returns the running service, or a new instance when the system has not created it yet.
     */
    public static PayThunderService getInstance() {
        if (mInstance == null) {
            mInstance = new PayThunderService();
        }
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered. Callers go through getInstance.
        return null;
    }

    private Context getContext() {
        // An instance made by getInstance has no context of its own, so every call uses the
        // application's.
        return ApplicationState.getInstance();
    }

    /**
     * Reports a stop query (line and stop) to the offers service.
     */
    public void sendBusEvent(String linea, String parada) {
        JSONObject body = new JSONObject();
        try {
            body.put("type", "bus");
            body.put("terminal", AppPreferences.getTerminalId(getContext()));
            body.put("linea", linea);
            body.put("parada", parada);
        } catch (JSONException e) {
            // A JSON error only drops the fields not yet put. The event is sent anyway.
            Log.d(TAG, e.getMessage());
        }
        sendEvent(body);
    }

    /**
     * Keeps the met beacon and reports it once it is valid. A beacon met again while it sleeps
     * (within its sleep seconds of the last meeting) is neither met again nor reported again.
     */
    public void sendDelayed(BeaconReading reading) {
        final String uuid = reading.getId1();
        final int major = reading.getId2();
        final int minor = reading.getId3();

        // Example: met at 1,000,000 ms with 30 sleep seconds, a new meeting before 1,030,000 ms
        // returns early without saving or reporting.
        BeaconDao beacon = findBeacon(uuid, major, minor);
        if (beacon == null) {
            beacon = new BeaconDao(reading);
        } else if (beacon.getMeetingTimeStamp() + beacon.getSleepSeconds() * 1000L > System.currentTimeMillis()) {
            return;
        } else {
            // A new meeting time restarts the 10 s that isValidBeacon waits for.
            beacon.setMeetingTimeStamp(System.currentTimeMillis());
        }
        // Saved before the delay, so the later lookup reads this meeting.
        beacon.save();

        // The stored row is read again when the delay is over, so the check sees its saved state.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Null when the row is gone by then, and nothing is sent.
                BeaconDao met = findBeacon(uuid, major, minor);
                if (met != null && met.isValidBeacon()) {
                    sendBeaconEvent(met);
                }
            }
        }, VALID_BEACON_DELAY);
    }

    private BeaconDao findBeacon(String uuid, int major, int minor) {
        List<BeaconDao> beacons = BeaconDao.getBeacons(uuid, major, minor);
        // Of several rows with the same ids, only the first is used.
        return (beacons != null && beacons.size() > 0) ? beacons.get(0) : null;
    }

    private void sendBeaconEvent(BeaconDao beacon) {
        JSONObject body = new JSONObject();
        try {
            body.put("type", "beacon");
            body.put("terminal", AppPreferences.getTerminalId(getContext()));
            body.put("uuid", beacon.getUuid());
            body.put("major", beacon.getMajor());
            body.put("minor", beacon.getMinor());
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }
        sendEvent(body);
    }

    /**
     * Posts the event to the offers service; the offers of the reply are kept.
     */
    private void sendEvent(final JSONObject body) {
        // Failures go to ErrorListener, which only logs them. The event is not sent again.
        RequestManager.getInstance().add(new JsonObjectRequest(Request.Method.POST,
                getContext().getString(R.string.offers_url) + "/event", body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The type is read back from the body that was sent, so each offer is
                        // tagged with the event that brought it.
                        saveOffers(body.optString("type"), response);
                    }
                }, new ErrorListener()));
    }

    /**
     * A known offer (same productId) gets a new meeting time; a new one is stored and notified.
     * The event type that brought the offer is kept as its op_type.
     */
    private void saveOffers(String type, JSONObject response) {
        // A reply without "code" counts as an error too, as -1.
        if (response.optInt("code", -1) != 0) {
            Log.d(TAG, "offers: " + response.optString("message"));
            return;
        }
        JSONArray offers = response.optJSONArray("offers");
        if (offers == null) {
            return;
        }
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.optJSONObject(i);
            String productId = offer.optString("productId");

            ProductDao product = ProductDao.getProductById(productId);
            if (product != null) {
                product.setMeetingTimeStamp(System.currentTimeMillis());
                product.save();
            } else {
                // Without "timer" the offer gets 86400. Without "version" it gets 0.
                product = new ProductDao(type, offer.optString("name"), offer.optString("commerce"),
                        productId, offer.optString("url"), offer.optString("description"),
                        offer.optString("price"), offer.optString("currency"), offer.optString("img"),
                        offer.optInt("timer", 86400), System.currentTimeMillis(), offer.optInt("version"));
                product.save();
                showOfferNotification(product);
            }
        }
    }

    /**
     * The notification opens ProductNavigationActivity, which opens the offer's url and cancels
     * the notification by the id it carries. The id comes from the productId, so each offer has
     * its own notification and pending intent.
     */
    private void showOfferNotification(ProductDao product) {
        Context context = getContext();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O. Creating an existing channel again changes
            // nothing, so it is done before every notification.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.offers), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // Two productIds with the same hashCode share one notification and pending intent. The
        // later one replaces the earlier.
        int notificationId = product.getProductId().hashCode();
        Intent i = new Intent(context, ProductNavigationActivity.class);
        // Needed because the activity is started from the application context, not from an
        // activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(ProductNavigationActivity.URL, product.getUrl());
        // Sent as a String extra, so it must be read back as a String.
        i.putExtra(ProductNavigationActivity.NOTIFICATION_ID, String.valueOf(notificationId));
        // The notification id is also the request code, so each offer keeps its own pending
        // intent. UPDATE_CURRENT refreshes the url of an existing one, and newer Android releases
        // require the mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notif_ticket)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(product.getName())
                .setContentIntent(pendingIntent);

        // The same id replaces an offer's earlier notification.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
