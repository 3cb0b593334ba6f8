package es.mimerio.android.application;

import android.app.Application;
import android.app.NotificationManager;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.google.firebase.FirebaseApp;

import es.mimerio.android.database.DBParadas;
import es.mimerio.android.database.DBPolyLines;
import es.mimerio.android.database.DBSublineas;
import es.mimerio.android.promo.AssetJsonReader;
import es.mimerio.android.request.exception.ApiException;
import es.mimerio.android.request.json.JsonUtils;
import es.mimerio.android.request.parser.LineasResponse;
import es.mimerio.android.request.parser.ParadasParser;
import es.mimerio.android.request.parser.PolilineaParser;

import org.json.JSONArray;

/**
 * The app's Application: starts the ORM and Firebase, and fills the line tables on first start.
 */
public class ApplicationState extends Application {

	private static final String TAG = "ApplicationState";

	private static ApplicationState instance;

	public static ApplicationState getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so the steps below and the request classes can reach the app through
		// getInstance(), which is null before this line.
		instance = this;
		ActiveAndroid.initialize(this);
		// Initializing the default Firebase app a second time throws, so it is only done when no
		// app is registered yet.
		if (FirebaseApp.getApps(this).isEmpty()) {
			FirebaseApp.initializeApp(this);
		}
		// Runs on the main thread during app start.
		if (!AppPreferences.isLineDataLoaded(this)) {
			loadLineData();
		}
	}

	/**
	 * Fills SUBLINEAS, PARADAS and POLILINEAS from the assets. The flag is only set when every
	 * file was read, so a failed load is tried again on the next start, over emptied tables.
	 */
	private void loadLineData() {
		DBSublineas sublineas = new DBSublineas(this);
		DBParadas busStops = new DBParadas(this);
		DBPolyLines polyLines = new DBPolyLines(this);
		// The tables are emptied first, so a retry after a failed load does not add rows twice.
		sublineas.clear();
		busStops.clear();
		polyLines.clear();
		try {
			LineasResponse lineas = new LineasResponse(AssetJsonReader.readJson(this, "lineas/lineasSub.json"));
			sublineas.populateSublineas(lineas.getSublineas());
			ParadasParser paradas = new ParadasParser(AssetJsonReader.readJson(this, "lineas/paradas.json"));
			busStops.populateBusStops(paradas.getParadas());
			// One route per sub-line, each in the form PolilineaParser reads.
			JSONArray rutas = JsonUtils.getArray(AssetJsonReader.readJson(this, "lineas/polilineas.json"), "rutas");
			for (int i = 0; i < rutas.length(); i++) {
				PolilineaParser ruta = new PolilineaParser(rutas.optJSONObject(i));
				polyLines.populateTable(ruta.getPolilinea(), ruta.getLinea(), ruta.getSublinea());
			}
			// Set only after all three files were read; an ApiException skips it.
			AppPreferences.setLineDataLoaded(this);
		} catch (ApiException e) {
			Log.e(TAG, "error " + e.getCode() + " " + e.getMessage());
		}
	}

	/**
	 * Screen tracking: logs the screen shown.
	 */
	public void trackScreen(String screenName) {
		Log.d(TAG, "Screen: " + screenName);
	}

	/**
	 * Removes the offer notification with that id.
	 */
	public void cancelNotification(int id) {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(id);
	}
}
