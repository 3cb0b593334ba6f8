/*
 * Shows the stops of a selected bus line as a list and, when a stop is tapped, asks the attached
 * activity for arrival estimations. A spinner picks the line, and its position is saved in
 * AppPreferences. Its listener sets currentLine and calls setUpParadas, which reads stops and
 * favourites from the local databases and builds the list adapter. Taps go through static handler
 * fields that point at the activity while it is attached and at dummy handlers otherwise. The
 * success and error listeners built here update the static dialog state held by
 * DetailBusStopDialogFragment. The fragment also hosts a rate-app button backed by the Play in-app
 * review flow, and a promo button.
 */
package es.mimerio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import es.mimerio.android.R;
import es.mimerio.android.application.AppPreferences;
import es.mimerio.android.request.parser.PasoParadaParser;
import es.mimerio.android.request.listener.BusStopEstimationListener;
import es.mimerio.android.request.listener.EstimacionErrorRequest;
import es.mimerio.android.promo.PaythunderPromo;
import es.mimerio.android.promo.AndroidUtils;
import es.mimerio.android.database.DBFavoritos;
import es.mimerio.android.database.DBParadas;
import es.mimerio.android.model.Favorito;
import es.mimerio.android.model.Parada;
import es.mimerio.android.model.PasoPorParada;
import es.mimerio.android.model.Sublinea;
import es.mimerio.android.ui.Main;
import es.mimerio.android.ui.adapter.ParadasAdapter;
import es.mimerio.android.ui.fragments.callbacksInterfaces.BusStopEstimationHandler;
import es.mimerio.android.ui.fragments.callbacksInterfaces.LocationHandler;
import es.mimerio.android.ui.fragments.callbacksInterfaces.dummyImplementatios.DummyBusStopEstimationHandler;
import es.mimerio.android.ui.fragments.callbacksInterfaces.dummyImplementatios.DummyLocationHandler;
import es.mimerio.android.ui.fragments.fragmentsBehaviourInterfaces.FavoritosChangesListener;
import es.mimerio.android.promo.SpinnerFactory;

import java.util.ArrayList;

public class TabScheme extends Fragment implements FavoritosChangesListener {
	
	private View parentView;
	private ListView schemeList;
	/**
	 * Set to the framework-created fragment in onCreateView, and lazily by getInstance; it is
	 * static, so other code reaches the live tab through it.
	 */
	public static TabScheme mInstance;
	
	/**
	 * Last parsed estimations, replaced on each successful response.
	 */
	private ArrayList<PasoPorParada> pasoPorParadas;
	
	/**
	 * Activity captured in onCreateView and used for databases, dialogs and parsing, so it is null
	 * until the view has been created.
	 */
	private Context context;
	/**
	 * Line chosen in the spinner; setUpParadas does nothing while this is null or its line number
	 * is empty.
	 */
	private Sublinea currentLine;
	
	private boolean mensajeCerradoBonoBusAucorsa = true;
	
	private ViewGroup viewGroup;
	
	private FloatingActionButton recargasAucorsaFAB;
	
	/**
	 * A dummy implementation of the callbacks interface, used while no activity is attached.
	 * Allows to avoid null checks on the calling fragment
	 */
	private static BusStopEstimationHandler sDummyCallbacks = new DummyBusStopEstimationHandler();

	private static LocationHandler locationDummyCallbacks = new DummyLocationHandler();
	
	/**
	 * Reference to the current callbacks receiver
	 */
	private static BusStopEstimationHandler busStopEstimationHandler = sDummyCallbacks;
	/**
	 * Both handler fields are static, so every instance shares them; onAttach points them at the
	 * activity and onDetach points them back at the dummies, so listeners can call them without
	 * null checks.
	 */
	private static LocationHandler locationHandler = locationDummyCallbacks;

	private static final String TAG = TabScheme.class.getName();
	
	private FloatingActionButton opinionFAB;

	private ReviewManager reviewManager;
	
	/**
	 * Must run after parentView is inflated, since it looks up the rate button there; onCreateView
	 * calls it last.
	 */
	private void init() {
		reviewManager = ReviewManagerFactory.create(getContext());
		opinionFAB = (FloatingActionButton) parentView.findViewById(R.id.opinionFAB);

		// The fallback dialog's neutral button clears this preference, and from then on the button
		// stays hidden.
		if (AppPreferences.isShowRateFab(getContext())) {
			opinionFAB.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showRateApp();
				}
			});
		} else {
			opinionFAB.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shown when the in-app review request fails. The positive button opens the store page and the
	 * negative one only closes the dialog. The neutral one hides the rate button and stores that
	 * choice, so init and onResume keep it hidden.
	 */
	private void showRateAppFallbackDialog() {
		MaterialAlertDialogBuilder alertRateApp = new MaterialAlertDialogBuilder(getContext());
		alertRateApp.setTitle(R.string.rate_app_title);
		alertRateApp.setMessage(R.string.rate_app_message);

		// set positive button: Yes message
		alertRateApp.setPositiveButton(R.string.rate_btn_pos, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				redirectToPlayStore();
			}
		});

		// set negative button: No message
		alertRateApp.setNegativeButton(R.string.rate_btn_neg, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		// set neutral button: hide the rate button and don't ask again
		alertRateApp.setNeutralButton(R.string.rate_btn_nut, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				opinionFAB.setVisibility(View.GONE);
				AppPreferences.setShowRateFab(getContext(), false);
			}
		});

		// dismiss listener
		alertRateApp.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});

		// show alert
		alertRateApp.show();
	}
	
	/**
	 * Creates an instance only when none is stored; once onCreateView has run, this returns the
	 * fragment the framework created.
	 */
	public static TabScheme getInstance () {
		if (mInstance == null) {
			mInstance = new TabScheme ();
		}
		return mInstance;
	}
	
	/**
	 * Builds the Volley success callback for one stop's request. It passes the base listener the
	 * terminal id, client info, current coordinates, the stop's line, subline and stop numbers,
	 * and the request time.
	 */
	public BusStopEstimationListener createGetEstimacionSuccessListener(final Parada parada, long tiempoGetEstimacion) {
		return new BusStopEstimationListener (AppPreferences.getTerminalId(getActivity()), AndroidUtils.getClientInfo(getActivity()), locationHandler.getLongitude(), locationHandler.getLatitude(),
		parada.getNumLinea(), parada.getNumSublinea(), parada.getNumParada(), tiempoGetEstimacion) {
			@Override
			public void onResponse(String response) {
				// The base class handles the response first; this override then parses it and
				// refreshes the UI.
				super.onResponse(response);
				
				Log.d(TAG, response);
				
				// Parse response
				pasoPorParadas = PasoParadaParser.parsePasosParadaWithContext(response, context);
				
				PasoPorParada pp = new PasoPorParada();
				
				// Collect the passes with a valid estimation
				ArrayList<PasoPorParada> listaParadasDesocupadas = new ArrayList<>();
				ArrayList<Integer> listaMinutos = new ArrayList<>();
				
				for (PasoPorParada paso : pasoPorParadas) {
					if (paso.getStatus() == PasoPorParada.STATUS_OK) {
						listaParadasDesocupadas.add(paso);
						if (paso.getEstimacion1().getMinutos() >= 0)
							listaMinutos.add(paso.getEstimacion1().getMinutos());
						if (paso.getEstimacion2().getMinutos() >= 0)
							listaMinutos.add(paso.getEstimacion2().getMinutos());
					}
				}

				
				// Update data to dialog
				busStopEstimationHandler.updateDialogNextBusMultiple(currentLine, parada, pasoPorParadas);
				// Update list
				if (DetailBusStopDialogFragment.progressDialog != null && DetailBusStopDialogFragment.progressDialog.isShowing()) {
					DetailBusStopDialogFragment.progressDialog.dismiss();
					DetailBusStopDialogFragment.progressDialog = null;
				}
				// Sets the dialog's static adapter on its list after the handler has been given
				// the new passes.
				DetailBusStopDialogFragment.listaParadasEnBusStopDialog.setAdapter(DetailBusStopDialogFragment.adaptadorPasoPorParada);
			}
		};
	}

	/**
	 * Builds the matching error callback with the same request metadata. On failure it closes the
	 * loading and stop dialogs and shows a connection error in their place.
	 */
	public EstimacionErrorRequest createGetEstimationErrorListener(final Parada parada, long tiempoGetEstimacion) {
        return new EstimacionErrorRequest (AppPreferences.getTerminalId(getActivity()), AndroidUtils.getClientInfo(getActivity()), locationHandler.getLongitude(), locationHandler.getLatitude(),
		parada.getNumLinea(), parada.getNumSublinea(), parada.getNumParada(), tiempoGetEstimacion) {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (DetailBusStopDialogFragment.progressDialog != null && DetailBusStopDialogFragment.progressDialog.isShowing()) {
					DetailBusStopDialogFragment.progressDialog.dismiss();
					DetailBusStopDialogFragment.progressDialog = null;
				}

				// Eliminamos el dialogo deslizable.

                DetailBusStopDialogFragment.alertDialog.dismiss();
				DetailBusStopDialogFragment.alertDialog.cancel();

				// Not cancelable, so only the close button or the delayed task below removes it.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.errorconecction);
				builder.setMessage(R.string.txt_no_conection).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setNegativeButton(
						R.string.close, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								dialog.cancel();
							}
						});

				final AlertDialog alertDialog = builder.create();
				alertDialog.show();

				// Hide after 10 seconds
				final Handler handler  = new Handler();
				final Runnable runnable = new Runnable() {
					@Override
					public void run() {
						// Skips the dismiss if the user has already closed the dialog with its
						// button.
						if (alertDialog.isShowing()) {
							alertDialog.dismiss();
							alertDialog.cancel();
						}
					}
				};
				handler.postDelayed(runnable, 10000);
			}
		};
	}
	
	public BusStopEstimationHandler getBusStopEstimationHandler() {
		return busStopEstimationHandler;
	}
	
	public LocationHandler getLocationHandler() {
		return locationHandler;
	}
	
	@Override
	public void notifyFavoritosSetInvalidated() {
		setUpParadas();
	}
	
	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		
		// Activities containing this fragment must implement its callbacks
		if (!(activity instanceof BusStopEstimationHandler) && !(activity instanceof LocationHandler)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		//Create reference to the activity
		busStopEstimationHandler = (BusStopEstimationHandler) activity;
		locationHandler = (LocationHandler) activity;
	}

	@SuppressLint("RestrictedApi")
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		
		this.context = this.getActivity();
		this.viewGroup = container;
		
		// Keeps this instance across activity recreation, so its fields survive configuration
		// changes.
		setRetainInstance (true);
		parentView = inflater.inflate(R.layout.esquematico, container, false);
		
		SpinnerFactory spinnerFactory = new SpinnerFactory(this.context);
		
		Spinner spinnerEsquema = spinnerFactory.createSpinner(parentView, context, R.id.spinneresquema);
		
		mInstance = this;
		
		schemeList = (ListView)parentView.findViewById(R.id.schemelist);
		
		Toast.makeText(this.context, this.context.getString(R.string.toseeclick), Toast.LENGTH_SHORT).show();
		
		spinnerEsquema.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterParent, View clickedView, int position, long id) {
				// Positions above the adapter count are reset to 0 before being stored.
				if (position > spinnerEsquema.getAdapter().getCount()) {
					AndroidUtils.log("### Impido CRASH [4] ", " - IndexOutOfBoundsException -");
					position = 0;
				}
				
				// The position is saved before the item is read, so it is the one restored the
				// next time the view is created.
				AppPreferences.setLineSelectedInScheme(getActivity(), position);
				
				// Any failure while reading the item or loading stops is only logged, and the
				// previous list stays in place.
				try {
					currentLine = (Sublinea) adapterParent.getItemAtPosition(position);
					AppPreferences.setFullLineName(getActivity(), currentLine.getNumLinea());
					setUpParadas();
				} catch (Throwable e) {
					Log.e("Error", e.getMessage());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterParent) {}
		});
		
		// Restores the saved line. A stored position that no longer exists, such as 7 when there
		// are only 5 lines, falls back to 0 and clears the saved line name.
		int item = AppPreferences.getLineSelectedInScheme(getActivity());
		
        if (item < spinnerEsquema.getAdapter().getCount() ) {
        	spinnerEsquema.setSelection(item);	
		} else {
			AndroidUtils.log("### Impido CRASH [5] ", " - IndexOutOfBoundsException -");
			AppPreferences.setLineSelectedInScheme(getActivity(), 0);
			AppPreferences.setFullLineName(getActivity(), "");
			spinnerEsquema.setSelection(0);
		}
        // Display the option for more actions in the action bar
        this.setHasOptionsMenu(true);

        opinionFAB = (FloatingActionButton) parentView.findViewById(R.id.opinionFAB);
		recargasAucorsaFAB = (FloatingActionButton)parentView.findViewById(R.id.recargaAucorsaFAB);
		// The promo is shown here and again in onResume, both only while PaythunderPromo.enabled is
		// set.
		if (PaythunderPromo.enabled) {
			PaythunderPromo.showPromo(getActivity(), getContext(), recargasAucorsaFAB);
		}

		init();

		return parentView;
	}
	
	
	@Override
	public void onDetach () {
		super.onDetach();
		busStopEstimationHandler = sDummyCallbacks;
		locationHandler = locationDummyCallbacks;
	}
	
	@SuppressLint("RestrictedApi")
	@Override
	public void onResume() {
		super.onResume();
		
		if (PaythunderPromo.enabled) {
			PaythunderPromo.showPromo(getActivity(), getContext(), recargasAucorsaFAB);
		}

		if (!AppPreferences.isShowRateFab(getContext())) {
			opinionFAB.setVisibility(View.GONE);
		}
	}


	/**
	 * Opens the store page through the market scheme and falls back to the web address when no
	 * installed app handles that scheme.
	 */
	public void redirectToPlayStore() {

		final String appPackageName = Main.getInstance().getMainPackageName();
		try {
			startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}

	/**
	 * Rebuilds the stop list for currentLine from the local database, with favourites passed to
	 * the adapter. It is called on spinner selection and whenever favourites change.
	 */
	public void setUpParadas(){
		
		if (currentLine != null && !currentLine.getNumLinea().contentEquals("")) {
			// Filled in place by getParadasByLinea; the click listener captures this list, so each
			// position maps to the stop loaded here.
			ArrayList<Parada> paradas = new ArrayList<Parada>();
			DBParadas db = new DBParadas(context);
			db.getParadasByLinea(paradas, currentLine.getNumLinea(), currentLine.getNumSublinea());
			
			DBFavoritos dbFav = new DBFavoritos(context);
			ArrayList<Favorito> favoritos = dbFav.getFavoritos();
			
			ParadasAdapter adaptadorParadas = new ParadasAdapter(context, paradas, currentLine, favoritos);
			
			schemeList.setAdapter(adaptadorParadas);
			
			schemeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterParent, View clickedView, int position, long id) {
					
					//Show dialog with bus stop data
					busStopEstimationHandler.showDialogNextBus(currentLine, paradas.get(position), null);
					
					// Place the request for the timer current stop info
					//Current time is sent with the request
					busStopEstimationHandler.requestGetEstimationMultiple(currentLine.getNumLinea (), paradas.get(position).getNumParada(), 
						createGetEstimacionSuccessListener(paradas.get(position), System.currentTimeMillis()), createGetEstimationErrorListener(paradas.get(position), System.currentTimeMillis()));
				}
			});
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
	    // Make sure that we are currently visible
	    if (this.isVisible()) {
            if (isVisibleToUser) {
                PaythunderPromo.showPromo(getActivity(), getContext(), recargasAucorsaFAB);
            } else {
                PaythunderPromo.dismissShowcase();
            }

	    } else {
	        // Forzamos a que se muestre otra vez la promo
	        PaythunderPromo.enabled = true;
	    }

	}

	/**
	 * Asks Play for review info. On failure the fallback dialog is shown; otherwise the review
	 * flow is launched over the current activity with an empty completion listener.
	 */
	public void showRateApp() {
		com.google.android.play.core.tasks.Task<ReviewInfo> request = reviewManager.requestReviewFlow();
		request.addOnCompleteListener(new com.google.android.play.core.tasks.OnCompleteListener<ReviewInfo>() {
			@Override
			public void onComplete(com.google.android.play.core.tasks.Task<ReviewInfo> task) {
				if (!task.isSuccessful()) {
					showRateAppFallbackDialog();
				} else {
					ReviewInfo reviewInfo = task.getResult();
					com.google.android.play.core.tasks.Task<Void> showTask = reviewManager.launchReviewFlow(getActivity(), reviewInfo);
					showTask.addOnCompleteListener(new com.google.android.play.core.tasks.OnCompleteListener<Void>() {
						@Override
						public void onComplete(com.google.android.play.core.tasks.Task<Void> showTask) {
						}
					});
				}
			}
		});
	}
}
