/*
 * Handles incoming push messages by starting the main screen or posting a notification, and by
 * forwarding beacon readings carried in the payload. onMessageReceived copies the data map into a
 * Bundle and passes it to processMessage, which always starts PayThunderService first. It then
 * shows either a text message or a ticket, and finally decodes an optional "json" entry. Both
 * display paths share the notificationManager field and the same notification id, so a newer
 * notification replaces the one still on screen.
 */
package es.mimerio.android.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import es.mimerio.android.R;
import es.mimerio.android.beacon.BeaconReading;
import es.mimerio.android.promo.AndroidUtils;
import es.mimerio.android.model.Ticket;
import es.mimerio.android.services.PayThunderService;
import es.mimerio.android.ui.Main;

import java.util.Map;

import org.json.JSONObject;

public class MyFcmListenerService extends FirebaseMessagingService {

	/**
	 * Both notification paths post under this id, so a ticket can replace a message and the other
	 * way round.
	 */
	private static final int ID_NOTIFICATION = 1;
	/** Android 8 and later show a notification only on a channel. */
	private static final String CHANNEL_ID = "messages";
	/**
	 * Looked up again in each display method just before use.
	 */
	private NotificationManager notificationManager;

	/**
	 * When Main.isActive is set, the activity is started directly and no notification is posted;
	 * otherwise the channel is created (Android 8 and later) and a notification opens Main with
	 * the ticket extra.
	 */
	private void showTicketNotification(Ticket ticket) {
		Intent i = new Intent(this, Main.class);
		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context;
		// CLEAR_TOP brings an existing Main forward and drops the activities above it.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("EXTRA_NOTIF_TICKET", ticket);

		if (Main.isActive) {
			startActivity(i);
		} else {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			// Both display methods use request code 0 and target Main, and extras do not count in
			// PendingIntent matching, so FLAG_UPDATE_CURRENT overwrites the extras of any earlier
			// pending notification intent with this one.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
					.setSmallIcon(R.drawable.ic_notif_ticket)
					.setContentTitle(getString(R.string.app_name))
					.setStyle(new NotificationCompat.BigTextStyle().bigText("Ticket línea "+ticket.getLine()))
					.setContentText(ticket.getLiteral())
					.setVibrate(new long[]{100, 100, 200, 300})
					.setDefaults(Notification.DEFAULT_SOUND)
					.setAutoCancel(true)
					.setLights(Color.GREEN, 300, 1000);
			notificationBuilder.setContentIntent(pendingIntent);

			// Dispatch notification
			notificationManager.notify(ID_NOTIFICATION, notificationBuilder.build());
		}
	}

	/**
	 * Follows the same path as showTicketNotification but carries the text in EXTRA_NOTIF_MESSAGE,
	 * uses the launcher icon and shows the same text collapsed and expanded.
	 */
	private void showMessageNotification(String message) {
		Intent i = new Intent(this, Main.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("EXTRA_NOTIF_MESSAGE", message);

		if (Main.isActive) {
			startActivity(i);
		} else {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(getString(R.string.app_name))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.setContentText(message)
					.setVibrate(new long[]{100, 100, 200, 300})
					.setDefaults(Notification.DEFAULT_SOUND)
					.setAutoCancel(true)
					.setLights(Color.GREEN, 300, 1000);
			notificationBuilder.setContentIntent(pendingIntent);

			// Dispatch notification
			notificationManager.notify(ID_NOTIFICATION, notificationBuilder.build());
		}
	}

	/**
	 * Copies every data entry into a Bundle as a string, so processMessage takes the same Bundle
	 * shape whatever its caller.
	 */
	@Override
	public void onMessageReceived(RemoteMessage message) {
		String from = message.getFrom();
		Map<String, String> data = message.getData();
		AndroidUtils.log("#####", "MENSAJE RECIBIDO #######");
		AndroidUtils.log("#####FROM", from);
		AndroidUtils.log("#####DATA", data.toString());
		Bundle bundle = new Bundle();
		for (Map.Entry<String, String> pair : data.entrySet()) {
			bundle.putString(pair.getKey(), pair.getValue());
		}
		processMessage(from, bundle);
	}

	/**
	 * Steps run in a fixed order: the service is started, then at most one notification is shown,
	 * then the "json" entry is handled, whatever the notification branch did.
	 */
	public void processMessage(String from, Bundle data) {
		String message = data.getString("message");
		AndroidUtils.log("#####", "From: " + from);
		AndroidUtils.log("#####", "Message: " + message);

		// Starts PayThunderService on every message, before any parsing.
		startService(new Intent(this, PayThunderService.class));

		// Mensaje genérico (notificación)
		if (message != null)
			showMessageNotification(message);
			// Ticket (notificación)
		else {
			// A ticket is shown only when all five keys are present; if any is missing and there
			// is no "message", nothing is displayed.
			String identificador = data.getString("ID");
			String linea = data.getString("LIN");
			String sublinea = data.getString("SUB");
			String fecha = data.getString("FEC");
			String literal = data.getString("LIT");
			if (identificador != null && linea != null && sublinea != null && fecha != null && literal != null)
				showTicketNotification(new Ticket(identificador, linea, sublinea, fecha, literal));
		}

		// Handled separately from the branch above, so one push can carry both a notification and
		// a beacon operation.
		String jsonData = data.getString("json");
		if (jsonData != null) {
			try {
				// The Base64 text is decoded to bytes and turned into a string with the platform
				// default charset before JSON parsing.
				byte[] bytesData = Base64.decode(jsonData, Base64.DEFAULT);
				String sData = new String(bytesData);
				JSONObject json = new JSONObject(sData);
				// Bad Base64, invalid JSON, a missing or non-string "op", "uuid", "major" or
				// "minor", or a non-numeric number all end in the outer catch, and the reading is
				// dropped without notice.
				String op = (String) json.get("op");
				if (op.equals("beacon")) {
					String uuid = (String) json.get("uuid");
					String major = (String) json.get("major");
					String minor = (String) json.get("minor");
					// For example, major "12" and minor "7" become the integers 12 and 7; the
					// signal fields are zeroed, and a failure while setting them is ignored so the
					// reading is still sent.
					BeaconReading beacon = new BeaconReading();
					beacon.setId1(uuid);
					beacon.setId2(Integer.parseInt(major));
					beacon.setId3(Integer.parseInt(minor));
					try {
						beacon.setRssi(0);
						beacon.setTxPower(0);
						beacon.setDistance(0d);
					} catch (Throwable e) {
					}
					PayThunderService.getInstance().sendDelayed(beacon);
				}
			} catch (Throwable e) {
			}
		}

	}


}
