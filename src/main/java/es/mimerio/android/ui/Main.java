/*
 * Runs the app's main screen and its server sync. onCreate installs a default uncaught-exception
 * handler and starts the payment service. When Google Play services are available, it builds the
 * location client and the tab pager, then either starts FCM registration or, if a registration id
 * and terminal id are already stored, requests config and favourites at once. Favourite edits go
 * to the local database and then to the server, whose returned list replaces the local rows before
 * resumed tabs refresh. Estimate responses end in one shared detail dialog that later responses
 * update in place. The location client connects in onStart and disconnects in onStop.
 */
package es.mimerio.android.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;

import es.mimerio.android.R;
import es.mimerio.android.application.AppPreferences;
import es.mimerio.android.application.ApplicationState;
import es.mimerio.android.promo.AndroidUtils;
import es.mimerio.android.promo.DeviceInfo;
import es.mimerio.android.request.ConfigRequest;
import es.mimerio.android.request.EstimateRequest;
import es.mimerio.android.request.StopEstimateRequest;
import es.mimerio.android.request.SyncFavoritesRequest;
import es.mimerio.android.request.exception.ApiException;
import es.mimerio.android.request.listener.BusStopEstimationListener;
import es.mimerio.android.request.listener.ErrorListener;
import es.mimerio.android.request.listener.EstimacionErrorRequest;
import es.mimerio.android.request.queue.RequestManager;
import es.mimerio.android.request.parser.BonoResponse;
import es.mimerio.android.request.parser.FavoritosParser;
import es.mimerio.android.request.parser.ObjectIdParser;
import es.mimerio.android.request.parser.PasoParadaParser;
import es.mimerio.android.database.DBFavoritos;
import es.mimerio.android.database.DBSublineas;
import es.mimerio.android.fcm.MyRegistrationIntentService;
import es.mimerio.android.model.Favorito;
import es.mimerio.android.model.Parada;
import es.mimerio.android.model.PasoPorParada;
import es.mimerio.android.model.Sublinea;
import es.mimerio.android.model.Ticket;
import es.mimerio.android.services.PayThunderService;
import es.mimerio.android.ui.adapter.TabsAdapter;
import es.mimerio.android.ui.fragments.BonoSelectorFragment;
import es.mimerio.android.ui.fragments.DetailBusStopDialogFragment;
import es.mimerio.android.ui.fragments.OffersFragment;
import es.mimerio.android.ui.fragments.TabAbout;
import es.mimerio.android.ui.fragments.TabFav;
import es.mimerio.android.ui.fragments.TabMap;
import es.mimerio.android.ui.fragments.TabPlanificador;
import es.mimerio.android.ui.fragments.TabScheme;
import es.mimerio.android.ui.fragments.callbacksInterfaces.BusStopEstimationHandler;
import es.mimerio.android.ui.fragments.callbacksInterfaces.FavoritosHandler;
import es.mimerio.android.ui.fragments.callbacksInterfaces.LocationHandler;
import es.mimerio.android.ui.fragments.fragmentsBehaviourInterfaces.FavoritosChangesListener;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Main screen: builds the tab pager, drives registration, config and favourites sync, and shows
 * bus stop estimates. Holds a static reference to the last created instance, until it is
 * destroyed, so other code can reach it.
 */
public class Main extends AppCompatActivity implements
        ConnectionCallbacks, OnConnectionFailedListener,
        BusStopEstimationHandler, FavoritosHandler,
        LocationHandler {
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at the instance being
	 * destroyed, so an older instance's teardown does not drop a newer one.
	 */
	private static Main mInstance;
	/** The default handler found before Main's own; uncaught exceptions are handed on to it. */
	private static Thread.UncaughtExceptionHandler previousExceptionHandler;
	private Context context;
	/**
	 * Filled only in onConnected, so it stays null until the location client first connects.
	 */
	private Location mLastLocation;
	private ViewPager mViewPager;
	private TabsAdapter mTabsAdapter;
	/**
	 * Decides whether the pass tab is added. It is read from preferences on first creation and
	 * from the saved "showAbono" entry on recreation, so a config response in between does not add
	 * or remove the tab until a fresh start.
	 */
	private boolean isAbonoEnabled = false;
	/**
	 * The one detail dialog shared by all estimate responses. Each show call replaces it, and the
	 * update calls refresh it while it is still added.
	 */
	private DetailBusStopDialogFragment detailBusStopDialogFragment;
	/**
	 * Registered with the local broadcast manager in onResume and unregistered in onPause,
	 * filtered to the REGISTRATION_COMPLETE action.
	 */
	private BroadcastReceiver mBroadcastReceiver;
	private IntentFilter mIntentFilter;
	private GoogleCloudMessaging gcm;

	private static final String TAG = "Main";


	/**
	 * Request code passed with the Play services error dialog so that its result can be told apart
	 * from other activity results.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Notification extras read in onCreate. A ticket takes priority over a message, and a message
	 * takes priority over a stop and line pair.
	 */
	public static final String EXTRA_NOTIF_TICKET = "EXTRA_NOTIF_TICKET";
	public static final String EXTRA_NOTIF_MESSAGE = "EXTRA_NOTIF_MESSAGE";

	private GoogleApiClient mGoogleApiClient = null;
	public static final String EXTRA_PARADA = "EXTRA_PARADA";
	public static final String EXTRA_LINEA = "EXTRA_LINEA";
	public static final String REGISTRATION_COMPLETE = "REGISTRATION_COMPLETE";
	private static final int PERMISSIONS_REQUEST = 9001;
	/**
	 * Static and set by every lifecycle callback, so it reflects the most recent onCreate, onStart
	 * or onResume versus onPause, onStop or onDestroy of any instance.
	 */
	public static boolean isActive = false;

	/**
	 * Called only when onCreate has no saved state, so recreating the activity, for example on
	 * rotation, does not show the dialog again.
	 */
	private void checkNfcCompatibilityAndShowDialog() {

		// Verificamos compatibilidad con NFC
		if (DeviceInfo.isNfcCompatible(context)) {
			// Si el NFC está desactivado pintamos alerta de activacion
			if(!AppPreferences.isNfcEnabled(context)) {
				DeviceInfo.showNfcActivationDialog(context);
			}
		}
	}

	/**
	 * Returns true only when Play services report SUCCESS. A user-recoverable status shows the
	 * platform error dialog and returns false while leaving the activity open; any other status
	 * finishes the activity. onCreate skips all location, registration and pager setup on false,
	 * while onResume uses the call only for its dialog or finish side effect.
	 */
	private boolean checkPlayServices() {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (status != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
				GooglePlayServicesUtil.getErrorDialog(status, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Handles the registration response. An id other than -1 or 0 is stored as the terminal id
	 * before favourites and config are requested, since both requests send nothing without that
	 * stored id. A -1 or 0 id, or a parse error, leaves preferences unchanged.
	 */
	private Response.Listener<JSONObject> createAltaSuccessListener() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					long id = ObjectIdParser.parseObjectId(response);
					if (id != -1 && id != 0) {
						AppPreferences.setTerminalId(context, id);
						requestFavoritos(createFavoritosSuccessListener());
						requestConfig();
					}
				} catch (ApiException ex) {
					Log.e(TAG, "error "+ex.getCode()+" "+ex.getMessage());
				}
			}
		};
	}

	/**
	 * Only an ok response marks config as received and overwrites the pass flag and the stored
	 * pass; a null flag counts as false. The new flag does not change tabs already built in
	 * onCreate.
	 */
	private Response.Listener<JSONObject> createConfigSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					BonoResponse bonoResponse = new BonoResponse(response);
					if (bonoResponse.isOk()) {
						AppPreferences.markConfigReceived(context);
						if(bonoResponse.getFlag()!=null && bonoResponse.getFlag()){
							AppPreferences.setAbonoEnabled(context,true);
						}else{
							AppPreferences.setAbonoEnabled(context, false);
						}
						AppPreferences.setBono(context,bonoResponse.getBono());
					}
				} catch (ApiException ex) {
				 	Log.e(TAG, "error "+ex.getCode()+" "+ex.getMessage());
				}
			}
		};
	}

	/**
	 * The server's list replaces the whole local table. Parsing happens before the delete, so an
	 * ApiException leaves the table untouched; otherwise the table ends up holding exactly what
	 * the server returned.
	 */
	private Response.Listener<JSONObject> createFavoritosSuccessListener() {
		return new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					try {
						ArrayList<Favorito> lstFavs = FavoritosParser.parseFavoritos(response);
						DBFavoritos db = new DBFavoritos(context);
						db.eliminarTodosFavoritos();
						db.populateFavoritos(lstFavs);

						updateFavoritosListeners();
					} catch (ApiException ex) {
						Log.e(TAG, "error "+ex.getCode()+" "+ex.getMessage());
					}
				}
		};
	}

	/**
	 * Rebuilds the tag under which the pager's fragments are registered: "android:switcher:", the
	 * pager view id, ":", and the adapter item id. For example, pager id 42 and item id 2 give
	 * "android:switcher:42:2". It returns null for a page whose fragment has not been created.
	 */
	private Fragment findFragmentByPosition(int position) {
		FragmentManager fm = getSupportFragmentManager();
		return fm.findFragmentByTag("android:switcher:" + mViewPager.getId() + ":"
				+ mTabsAdapter.getItemId(position));
	}

	public static Main getInstance() {
		if (mInstance == null) {
			mInstance = new Main();
		}
		return mInstance;
	}

	/**
	 * Does nothing until a terminal id other than -1 or 0 is stored, so before registration
	 * completes the call is a no-op. The response goes to the config listener and errors go to a
	 * plain ErrorListener.
	 */
	private void requestConfig() {
		long idTerminal = AppPreferences.getTerminalId(context);
		if (idTerminal != -1 && idTerminal != 0) {
			RequestManager.getInstance().add(new ConfigRequest(
					idTerminal, AndroidUtils.getAppVersion(context),
					createConfigSuccessListener(), new ErrorListener()
			).buildRequest());
		}
	}

	/**
	 * Sends the local favourites with the terminal id, and the caller's listener receives the
	 * server's reply. Like requestConfig, it does nothing without a valid terminal id.
	 */
	private void requestFavoritos(Response.Listener<JSONObject> listener) {
		long idTerminal = AppPreferences.getTerminalId(context);
		if (idTerminal != -1 && idTerminal != 0) {
			ArrayList<Favorito> favoritos = new DBFavoritos(
					context).getTodosFavoritos();
			RequestManager.getInstance().add(new SyncFavoritesRequest(
					idTerminal, AndroidUtils.getAppVersion(context), favoritos,
					listener, new ErrorListener()
			).buildRequest());
		}
	}


	/**
	 * Must run before onResume, which registers this receiver with this filter. onCreate calls it
	 * before the Play services check, so both are set even when that check fails.
	 */
	private void setupBroadcastReceiver() {
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(REGISTRATION_COMPLETE);
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
			}
		};
	}


	/**
	 * Notifies only fragments that are added, resumed and implement FavoritosChangesListener. Only
	 * positions below the pager's child count (its number of attached pages) are visited.
	 */
	private void updateFavoritosListeners() {
		for (int i = 0; i < mViewPager.getChildCount(); i++) {
			Fragment fragment = findFragmentByPosition(i);
			if (fragment != null && fragment.isAdded()
					&& (fragment instanceof FavoritosChangesListener) && fragment.isResumed()) {
				((FavoritosChangesListener) fragment)
						.notifyFavoritosSetInvalidated();
			}
		}
	}

	/**
	 * Shrinks and fades pages as they slide. Position is the page's offset in page widths: 0 when
	 * centred, -1 or 1 when one full page to either side, and pages further out are made
	 * invisible. Alpha maps the scale linearly from 0.5 at scale 0.78 up to 1 at full size, so a
	 * scale of 0.89 gives alpha 0.75.
	 */
	@TargetApi(11)
	public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
		private static final float MIN_SCALE = 0.78f;
		private static final float MIN_ALPHA = 0.5f;

		@Override
		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();
			int pageHeight = view.getHeight();

			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			} else if (position <= 1) { // [-1,1]
				// Modify the default slide transition to shrink the page as
				// well
				float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
				// Scale never drops below 0.78, so from an absolute position of 0.22 outward the
				// page keeps that size. The margins are the space scaling frees on each side, and
				// the translation pulls the shrunk page toward the centre. For example, position
				// 0.5 on a 1000 by 1600 page gives scale 0.78, horzMargin 110 and vertMargin 176,
				// so translationX is -110 + 88 = -22.
				float vertMargin = pageHeight * (1 - scaleFactor) / 2;
				float horzMargin = pageWidth * (1 - scaleFactor) / 2;
				if (position < 0) {
					view.setTranslationX(horzMargin - vertMargin / 2);
				} else {
					view.setTranslationX(-horzMargin + vertMargin / 2);
				}

				// Scale the page down (between MIN_SCALE and 1)
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

				// Fade the page relative to its size.
				view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE)
						/ (1 - MIN_SCALE) * (1 - MIN_ALPHA));

			} else { // (1,+Infinity]
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
		}
	}

	@Override
	public void addFavorito(Parada parada) {
		// An existing row for the same line, subline and stop that is not marked BAJA is updated
		// rather than inserted again. Id 0 marks the row as not yet known to the
		// server.
		Favorito fav = new Favorito(0, parada.getNumLinea(), parada.getNumSublinea(),
				parada.getNumParada(), Favorito.Acciones.ALTA);
		DBFavoritos db = new DBFavoritos(context);
		// The lookup is by line, subline and stop. An existing row is overwritten with this new
		// ALTA record instead of getting a second row.
		if(db.getFavorito(parada.getNumLinea(), parada.getNumSublinea(), parada.getNumParada())==null) {
			db.insertFavorito(fav);
		}else {
			db.actualizarFavorito(fav);
		}
        // Listeners refresh from the local table first, so the tab shows the change before the
        // sync below, whose response replaces the table again.
        updateFavoritosListeners();

        Snackbar.make(mViewPager, R.string.favourites_added, Snackbar.LENGTH_SHORT).show();
		requestFavoritos(createFavoritosSuccessListener());
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult result) {
		Log.e(TAG, "Connection Failed: "+result.getErrorMessage());
	}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
		// The last location can only be read from a connected client.
		mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	public void onDisconnected() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The default handler requests garbage collection on OutOfMemoryError, then hands every
        // uncaught exception on to the handler that was there before it. One set by an earlier
        // Main is replaced rather than handed on to.
        Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Comparing classes with equals matches only OutOfMemoryError itself, not its
                // subclasses.
                if (ex.getClass().equals(OutOfMemoryError.class)) {
                    System.gc();
                }
                if (previousExceptionHandler != null) {
                    previousExceptionHandler.uncaughtException(thread, ex);
                }
            }
        };
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Each onCreate builds a new anonymous handler, but all of them share one class, so
        // comparing classes detects a handler installed by an earlier Main.
        if (current == null || current.getClass() != exceptionHandler.getClass()) {
            previousExceptionHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

		isActive = true;
		// The listeners and request helpers all read context, so it must be set before any of them
		// run.
		context = this;
		mInstance = this;

		setupBroadcastReceiver();
		// Started on every creation; onResume starts the service again only when it is not already
		// running.
		context.startService(new Intent(context, PayThunderService.class));

		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(context);

			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();

			String prefRegId = AppPreferences.getRegistrationId(context);
			long idTerminal = AppPreferences.getTerminalId(context);

			//Reviso Token FCM
			String regId = FirebaseInstanceId.getInstance().getToken();
			// With no FCM token yet, the stored id is used instead, so the token comparison below
			// passes. In that case only a missing stored id or terminal id forces registration.
			if (regId == null)
				regId = prefRegId;

			AndroidUtils.log("#####", "###RegID-PREF: "+ prefRegId + " | TermID: "+idTerminal);
			AndroidUtils.log("#####", "####RegID-FCM: "+regId);

			// Registration runs when no id is stored, no valid terminal id exists, or the FCM
			// token differs from the stored one. Otherwise config and favourites are requested
			// right away with the stored terminal id.
			if (prefRegId.isEmpty() || idTerminal == -1 || idTerminal == 0 || !regId.equals(prefRegId)) {
				AndroidUtils.log("#####", "####Actualizamos Registro");
				startService(new Intent(this, MyRegistrationIntentService.class));
			} else {
				requestConfig();
				requestFavoritos(createFavoritosSuccessListener());
			}


			setContentView(R.layout.main);
			mViewPager = findViewById(R.id.pager);
			mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());


			final ActionBar actionBar = getSupportActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			// Tabs are added in display order, so later positions depend on the pass tab. With it,
			// offers is at index 5 and about at 6; without it, they are at 4 and 5.
			mTabsAdapter = new TabsAdapter(this, mViewPager);
			mTabsAdapter.addTab(actionBar.newTab().setText(R.string.map),TabMap.class, null);
			mTabsAdapter.addTab(actionBar.newTab().setText(R.string.scheme),TabScheme.class, null);
			mTabsAdapter.addTab(actionBar.newTab().setText(R.string.fav),TabFav.class, null);
			mTabsAdapter.addTab(actionBar.newTab().setText(R.string.planner),TabPlanificador.class, null);
			boolean abonoEnabled = false;
			if (savedInstanceState == null) {
				// FIRST CREATION

				checkNfcCompatibilityAndShowDialog();

				abonoEnabled = AppPreferences.isAbonoEnabled(context);
			} else {
				// SAVED INSTANCE
				abonoEnabled = savedInstanceState.getBoolean("showAbono");
			}

			isAbonoEnabled = abonoEnabled;
			if (isAbonoEnabled) {
				mTabsAdapter.addTab(actionBar.newTab().setText(R.string.abono), BonoSelectorFragment.class, null);
			}

			mTabsAdapter.addTab(actionBar.newTab().setText(R.string.offers),OffersFragment.class, null);
			mTabsAdapter.addTab(actionBar.newTab().setText(R.string.about),TabAbout.class, null);

			// Applied after all tabs exist. Because the pass tab shifts later positions, the same
			// stored index can select a different tab once the pass flag changes.
			actionBar.setSelectedNavigationItem(AppPreferences.getLastTabSelected(this));
		}

		// Verificamos si se accede por notificacion
		if(getIntent().getExtras() != null) {

			// A ticket shows the ticket dialog and clears the stored pass. Otherwise a non-empty
			// message shows a linkified alert. Otherwise a stop with its line requests a fresh
			// estimate, and the detail dialog opens when the response arrives.
			Ticket myTicket = getIntent().getParcelableExtra(EXTRA_NOTIF_TICKET);
			String myMessage = getIntent().getStringExtra(EXTRA_NOTIF_MESSAGE);

			Parada myParada = getIntent().getParcelableExtra(EXTRA_PARADA);
			Sublinea myLinea = getIntent().getParcelableExtra(EXTRA_LINEA);

			if (myTicket != null) {
				//Mostramos Dialog con el ticket
				View inflatedLayout= LayoutInflater.from(context).inflate(R.layout.ticket_dialog, null);
				TextView txtLine = inflatedLayout.findViewById(R.id.tvLine);
				txtLine.setText(getResources().getString(R.string.lineWithNumber, myTicket.getLine()));
				TextView txtDate = inflatedLayout.findViewById(R.id.tvDate);
				txtDate.setText(myTicket.getDate());
				TextView txtText = inflatedLayout.findViewById(R.id.tvText);
				txtText.setText(myTicket.getLiteral());
				AppPreferences.setBono(context, null);

				AppCompatDialog dialog = new AppCompatDialog(context);
				dialog.setContentView(inflatedLayout);
				// The transparent window background leaves only the inflated ticket layout
				// visible, without the dialog's default window background.
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.show();
			}else if(myMessage!=null && !myMessage.isEmpty()){
				TextView text = new TextView(context);
				text.setPadding(40,40,40,40);
				text.setGravity(Gravity.CENTER);
				text.setTextSize(20);

				final SpannableString s = new SpannableString(myMessage);
				// Only web URLs become links, and LinkMovementMethod is what makes those spans
				// respond to taps inside the TextView.
				Linkify.addLinks(s, Linkify.WEB_URLS);
				text.setText(s);
				text.setMovementMethod(LinkMovementMethod.getInstance());

				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle(getString(R.string.app_name));
				builder.setView(text);
				builder.setPositiveButton(android.R.string.ok, null);
				builder.create().show();
			}else if (myParada != null && myLinea != null) {
				// The success listener and the error request both capture coordinates now. These
				// are 0 here, because the location client only connects in onStart, which runs
				// after onCreate.
				requestGetEstimation(myParada.getNumLinea(), myParada.getNumParada(),
						createGetEstimacionSuccessListener(myParada, System.currentTimeMillis()),
						new EstimacionErrorRequest(AppPreferences.getTerminalId(context),
								AndroidUtils.getAppVersion(context), getLongitude(), getLatitude(),
								myParada.getNumLinea(), myParada.getNumSublinea(),
								myParada.getNumParada(), System.currentTimeMillis()));
			}
		}

	}

	public String getMainPackageName(){
		return getPackageName();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		isActive = false;
		if (mInstance == this)
			mInstance = null;
		if (mGoogleApiClient != null)
			mGoogleApiClient.disconnect();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		// Only the exit item reports the event as handled. The NFC item opens the deactivation or
		// activation dialog depending on the current preference.
		switch (item.getItemId()) {
			case R.id.nfc:
				if(AppPreferences.isNfcEnabled(context)){
					DeviceInfo.showNfcDeactivationDialog(context);
				} else {
					DeviceInfo.showNfcActivationDialog(context);
				}
				processed = false;
				break;
			case R.id.salir:
				finish();
				processed = true;
				break;
		}

		return processed;
	}

	@Override
	protected void onPause() {
		isActive = false;
		// Paired with the registration in onResume, so the receiver gets no broadcasts while the
		// activity is paused.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each menu display, so the NFC item is hidden on devices without NFC support.
		menu.findItem(R.id.nfc).setVisible(DeviceInfo.isNfcCompatible(context));
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;

		// The result is ignored here; the call matters only for showing the Play services dialog
		// or finishing the activity.
		checkPlayServices();
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, mIntentFilter);

		// Si el servicio no está en ejecución, volvemos a arrancarlo
		if(! AndroidUtils.isServiceRunning(PayThunderService.class, context)) {
			Intent intent = new Intent(context, PayThunderService.class);
			context.startService(intent);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        outState.putBoolean("showAbono", isAbonoEnabled);
	}

	@Override
	protected void onStart() {
		super.onStart();
		isActive = true;
		// The connection result arrives in onConnected or onConnectionFailed. Until onConnected
		// runs, the coordinate getters return 0.
		if (mGoogleApiClient != null  && ! mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
		}
	}

	@Override
	protected void onStop() {
		isActive = false;
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
			mGoogleApiClient.disconnect();
		super.onStop();
	}
	
	/**
	 * The superclass gets the terminal id, app version, the coordinates as they are now, the stop
	 * identifiers and the request time, and its onResponse runs first. The stop's line is then
	 * looked up locally, and every parsed pass, whatever its status, goes to the detail dialog.
	 */
	public BusStopEstimationListener createGetEstimacionSuccessListener(final Parada parada, long requestSystemTime) {
		return new BusStopEstimationListener(AppPreferences.getTerminalId(context), AndroidUtils.getAppVersion(context), getLongitude(), getLatitude(), parada.getNumLinea(), parada.getNumSublinea(), parada.getNumParada(), requestSystemTime){
			
			@Override
			public void onResponse(String response) {
				super.onResponse(response);

				Log.d(TAG, response);

				Sublinea linea = DBSublineas.getLineaFromParada(context, parada);
				// With no matching local line, no dialog is shown or updated.
				if (linea == null)
					return;

				ArrayList<PasoPorParada> pasos = PasoParadaParser.parsePasosParada(response);

				PasoPorParada paso = new PasoPorParada();
				ArrayList<PasoPorParada> first = new ArrayList<>();
				ArrayList<Integer> minutes = new ArrayList<>();


				for (Iterator<PasoPorParada> iterator = pasos.iterator(); iterator.hasNext(); ) {
					paso = iterator.next();
					if(paso.getStatus() == PasoPorParada.STATUS_OK){
						first.add(paso);
						if(paso.getEstimacion1().getMinutos()>=0) {
							minutes.add(paso.getEstimacion1().getMinutos());
						}
						if(paso.getEstimacion2().getMinutos()>=0) {
							minutes.add(paso.getEstimacion2().getMinutos());
						}
					}
				}
				updateDialogNextBusMultiple(linea, parada, pasos);
			}
		};
	}

	/**
	 * Nothing is deleted locally: the given record is written over its row. The server sync that
	 * follows then sets the final table contents through the favourites listener.
	 */
	@Override
	public void deleteFavorito(Favorito fav) {
		DBFavoritos fd = new DBFavoritos(context);
		fd.actualizarFavorito(fav);
        Snackbar.make(mViewPager, R.string.favourites_deleted, Snackbar.LENGTH_SHORT).show();
        updateFavoritosListeners();
		requestFavoritos(createFavoritosSuccessListener());
	}

	public void seePrivacyPolicy(View v) {
		Intent browse = new Intent(Intent.ACTION_VIEW,
				Uri.parse(getString(R.string.politica_privacidad_url)));
		startActivity(browse);
	}

	/**
	 * Queues the estimate request and then reports the lookup to the payment service. Any
	 * Throwable from that report is swallowed, so it cannot affect the request already queued.
	 */
	@Override
	public void requestGetEstimation(String numLinea, String numParada, BusStopEstimationListener listener, EstimacionErrorRequest request) {
		RequestManager.getInstance().add(
				new EstimateRequest(numLinea, numParada,
						listener, request));
		try {
			PayThunderService.getInstance().sendBusEvent(numLinea, numParada);
		} catch (Throwable ignore) {}
	}

	/**
	 * Same flow as requestGetEstimation, with a StopEstimateRequest in place of an
	 * EstimateRequest.
	 */
	@Override
	public void requestGetEstimationMultiple(String numLinea, String numParada,
			BusStopEstimationListener listener, EstimacionErrorRequest request) {
		RequestManager.getInstance().add(
				new StopEstimateRequest(numLinea, numParada,
						listener, request));
		try {
			PayThunderService.getInstance().sendBusEvent(numLinea, numParada);
		} catch (Throwable ignore) {}
	}

	/**
	 * Always creates a new fragment and stores it in the field, so later updates reach this newest
	 * dialog. The single and multiple forms use the same tag.
	 */
	@Override
	public void showDialogNextBus(Sublinea sublinea, Parada parada, PasoPorParada paso) {
		FragmentManager fragManager = getSupportFragmentManager();
		detailBusStopDialogFragment = DetailBusStopDialogFragment
				.newInstance(sublinea, parada, paso);
		detailBusStopDialogFragment.show(fragManager,
				"detailBusStopDialogFragment");
	}
	
	@Override
	public void showDialogNextBusMultiple(Sublinea sublinea, Parada parada,
			ArrayList<PasoPorParada> pasos) {
		FragmentManager fragManager = getSupportFragmentManager();
		detailBusStopDialogFragment = DetailBusStopDialogFragment
				.newInstanceMulitple(sublinea, parada, pasos);
		detailBusStopDialogFragment.show(fragManager,
				"detailBusStopDialogFragment");
	}
	
	@Override
	public void updateDialogNextBus(Sublinea sublinea, Parada parada,
			PasoPorParada paso) {
		// Once a dialog has been created, later updates only refresh it while it is added, so a
		// dialog the user closed stays closed; a tap on a stop opens a new one through
		// showDialogNextBus. A null pass becomes an empty one.
		if (detailBusStopDialogFragment != null) {
			if (detailBusStopDialogFragment.isAdded()) {
				if(paso==null) {
					paso = new PasoPorParada();
				}
				detailBusStopDialogFragment.updateData(sublinea, parada, paso);
			}
		} else {
			showDialogNextBus(sublinea, parada, paso);
		}
	}
	
	/**
	 * Follows the same rule as updateDialogNextBus: it refreshes only a dialog that is still
	 * added, substitutes an empty list for null, and creates the dialog only when the field has
	 * never been set.
	 */
	@Override
	public void updateDialogNextBusMultiple(Sublinea sublinea, Parada parada,
			ArrayList<PasoPorParada> pasos) {
		if (detailBusStopDialogFragment != null) {
			if (detailBusStopDialogFragment.isAdded()) {
				if(pasos==null) {
					pasos = new ArrayList<>();
				}
				detailBusStopDialogFragment.updateDataMultiple(sublinea, parada, pasos);
			}
		} else {
			showDialogNextBusMultiple(sublinea, parada, pasos);
		}		
	}
	
	@Override
	public Location getLastLocation() {
		return mLastLocation;
	}

	/**
	 * Returns 0 whenever the client is not connected, for example between onStop and the next
	 * onStart, even if mLastLocation still holds a value.
	 */
	@Override
	public double getLatitude() {
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()
				&& mLastLocation != null) {
			return mLastLocation.getLatitude();
		}
		return 0;
	}

	/**
	 * Uses the same connection check and 0 fallback as getLatitude.
	 */
	@Override
	public double getLongitude() {
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()
				&& mLastLocation != null) {
			return mLastLocation.getLongitude();
		}
		return 0;
	}
}
