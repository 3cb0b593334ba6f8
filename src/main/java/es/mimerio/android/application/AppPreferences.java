/*
 * Keeps the app's state between launches in one private SharedPreferences file: the terminal id
 * and push token, the config flags, the stored bono and last ticket, the registered user, the NFC
 * and UI choices, and whether the line tables were loaded. Every accessor opens the file through
 * prefs, and every setter writes with apply, so the new value can be read at once while the disk
 * write finishes in the background. A bono is kept as two string keys, its prefix plus
 * "_timestamp" and "_firma", and putBono writes or removes both in one edit. Getters return their
 * default for any key never written.
 */
package es.mimerio.android.application;

import android.content.Context;
import android.content.SharedPreferences;

import es.mimerio.android.model.Bono;
import es.mimerio.android.model.UsuarioRegistrado;

/**
 * The values the app keeps between launches, in one SharedPreferences file.
 */
public class AppPreferences {

	/**
	 * Name of the file every value lives in; changing it makes all earlier values unreadable, so
	 * each getter falls back to its default.
	 */
	private static final String PREFS_NAME = "WUL4BUS";

	/**
	 * Each constant is the key under which its value is stored; renaming one loses the value saved
	 * under the old key.
	 */
	private static final String TERMINAL_ID = "terminalId";
	private static final String REGISTRATION_ID = "registrationId";
	private static final String CONFIG_RECEIVED = "configReceived";
	private static final String ABONO_ENABLED = "abonoEnabled";
	private static final String BONO = "bono";
	private static final String LAST_TICKET = "lastTicket";
	/**
	 * Suffixes appended to BONO or LAST_TICKET, giving keys such as "lastTicket_timestamp" and
	 * "lastTicket_firma".
	 */
	private static final String TIMESTAMP = "_timestamp";
	private static final String FIRMA = "_firma";
	private static final String USER_REGISTERED = "userRegistered";
	private static final String BONO_USER_ID = "bonoUserId";
	private static final String USER_ID = "user_id";
	private static final String USER_NAME = "user_name";
	private static final String USER_SURNAME = "user_surname";
	private static final String USER_EMAIL = "user_email";
	private static final String USER_PHONE = "user_phone";
	private static final String NFC_ENABLED = "nfcEnabled";
	private static final String SHOW_RATE_FAB = "showRateFab";
	private static final String TAP_TARGET_PRESSED = "tapTargetPressed";
	private static final String LINE_SELECTED_IN_SCHEME = "lineSelectedInScheme";
	private static final String FULL_LINE_NAME = "fullLineName";
	private static final String CERTIFICATE_ACCEPTED = "certificateAccepted";
	private static final String LAST_TAB_SELECTED = "lastTabSelected";
	private static final String LINE_DATA_LOADED = "lineDataLoaded";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * -1 while the API has not given this terminal an id.
	 */
	public static long getTerminalId(Context context) {
		// Any negative check against this default tells whether registration has happened yet.
		return prefs(context).getLong(TERMINAL_ID, -1);
	}

	public static void setTerminalId(Context context, long id) {
		// apply queues the disk write, so a process killed right after may not keep the value.
		prefs(context).edit().putLong(TERMINAL_ID, id).apply();
	}

	/**
	 * The FCM token last sent to the API, "" when none.
	 */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(REGISTRATION_ID, "");
	}

	public static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(REGISTRATION_ID, regId).apply();
	}

	/**
	 * Only ever sets true; nothing in this class resets it.
	 */
	public static void markConfigReceived(Context context) {
		prefs(context).edit().putBoolean(CONFIG_RECEIVED, true).apply();
	}

	/**
	 * The flag of the config reply: whether the bono tab is shown.
	 */
	public static void setAbonoEnabled(Context context, boolean enabled) {
		prefs(context).edit().putBoolean(ABONO_ENABLED, enabled).apply();
	}

	public static boolean isAbonoEnabled(Context context) {
		// False until a config reply stores the flag.
		return prefs(context).getBoolean(ABONO_ENABLED, false);
	}

	/**
	 * A null bono clears the stored one.
	 */
	public static void setBono(Context context, Bono bono) {
		// Uses the "bono" prefix, so the keys are "bono_timestamp" and "bono_firma".
		putBono(context, BONO, bono);
	}

	public static Bono getLastTicket(Context context) {
		SharedPreferences prefs = prefs(context);
		// Only the timestamp key decides whether a ticket exists; after setLastTicket(context,
		// null) both keys are gone and this returns null.
		if (!prefs.contains(LAST_TICKET + TIMESTAMP)) {
			return null;
		}
		// A new Bono is built on each call; if the firma key is absent its value is null.
		return new Bono(prefs.getString(LAST_TICKET + TIMESTAMP, null),
				prefs.getString(LAST_TICKET + FIRMA, null));
	}

	public static void setLastTicket(Context context, Bono ticket) {
		putBono(context, LAST_TICKET, ticket);
	}

	/**
	 * Both keys go through one editor, so one apply writes or clears the pair together.
	 */
	private static void putBono(Context context, String key, Bono bono) {
		SharedPreferences.Editor editor = prefs(context).edit();
		if (bono == null) {
			// Removing keys that are not there leaves the file unchanged.
			editor.remove(key + TIMESTAMP).remove(key + FIRMA);
		} else {
			editor.putString(key + TIMESTAMP, bono.getTimeStamp())
					.putString(key + FIRMA, bono.getFirma());
		}
		editor.apply();
	}

	public static boolean isUserRegistered(Context context) {
		return prefs(context).getBoolean(USER_REGISTERED, false);
	}

	public static void setUserRegistered(Context context, boolean registered) {
		prefs(context).edit().putBoolean(USER_REGISTERED, registered).apply();
	}

	/**
	 * Stored under its own key, apart from the USER_ID of setRegisteredUser.
	 */
	public static void setBonoUserId(Context context, int userId) {
		prefs(context).edit().putInt(BONO_USER_ID, userId).apply();
	}

	public static void setRegisteredUser(Context context, UsuarioRegistrado user) {
		// All five fields are written in one apply; a null user throws NullPointerException before
		// anything is stored.
		prefs(context).edit()
				.putInt(USER_ID, user.getUserId())
				.putString(USER_NAME, user.getName())
				.putString(USER_SURNAME, user.getSurname())
				.putString(USER_EMAIL, user.getEmail())
				.putString(USER_PHONE, user.getPhone())
				.apply();
	}

	public static boolean isNfcEnabled(Context context) {
		return prefs(context).getBoolean(NFC_ENABLED, false);
	}

	public static void setNfcEnabled(Context context, boolean enabled) {
		prefs(context).edit().putBoolean(NFC_ENABLED, enabled).apply();
	}

	/**
	 * True until the user asks not to be asked again.
	 */
	public static boolean isShowRateFab(Context context) {
		// Defaults to true, so a new install shows the button.
		return prefs(context).getBoolean(SHOW_RATE_FAB, true);
	}

	public static void setShowRateFab(Context context, boolean show) {
		prefs(context).edit().putBoolean(SHOW_RATE_FAB, show).apply();
	}

	public static boolean isTapTargetPressed(Context context) {
		return prefs(context).getBoolean(TAP_TARGET_PRESSED, false);
	}

	public static void setTapTargetPressed(Context context, boolean pressed) {
		prefs(context).edit().putBoolean(TAP_TARGET_PRESSED, pressed).apply();
	}

	public static int getLineSelectedInScheme(Context context) {
		// Defaults to position 0, the first entry.
		return prefs(context).getInt(LINE_SELECTED_IN_SCHEME, 0);
	}

	public static void setLineSelectedInScheme(Context context, int position) {
		prefs(context).edit().putInt(LINE_SELECTED_IN_SCHEME, position).apply();
	}

	public static String getFullLineName(Context context) {
		// "" when no line name has been stored.
		return prefs(context).getString(FULL_LINE_NAME, "");
	}

	public static void setFullLineName(Context context, String lineName) {
		prefs(context).edit().putString(FULL_LINE_NAME, lineName).apply();
	}

	public static void setCertificateAccepted(Context context, boolean accepted) {
		prefs(context).edit().putBoolean(CERTIFICATE_ACCEPTED, accepted).apply();
	}

	/**
	 * The tab last selected, stored by TabsAdapter.
	 */
	public static int getLastTabSelected(Context context) {
		// Defaults to 0, the first tab.
		return prefs(context).getInt(LAST_TAB_SELECTED, 0);
	}

	public static void setLastTabSelected(Context context, int position) {
		prefs(context).edit().putInt(LAST_TAB_SELECTED, position).apply();
	}

	/**
	 * Whether the line, stop and route tables have been filled from the assets.
	 */
	public static boolean isLineDataLoaded(Context context) {
		return prefs(context).getBoolean(LINE_DATA_LOADED, false);
	}

	public static void setLineDataLoaded(Context context) {
		// Only sets true; the flag stays set across later launches.
		prefs(context).edit().putBoolean(LINE_DATA_LOADED, true).apply();
	}
}
