package es.mimerio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import es.mimerio.android.R;
import es.mimerio.android.application.AppPreferences;
import es.mimerio.android.database.DBParadas;
import es.mimerio.android.database.DBPolyLines;
import es.mimerio.android.model.Parada;
import es.mimerio.android.model.PasoPorParada;
import es.mimerio.android.model.Sublinea;
import es.mimerio.android.promo.AndroidUtils;
import es.mimerio.android.promo.SpinnerFactory;
import es.mimerio.android.request.listener.BusStopEstimationListener;
import es.mimerio.android.request.listener.EstimacionErrorRequest;
import es.mimerio.android.request.parser.PasoParadaParser;
import es.mimerio.android.ui.adapter.PasoPorParadaMapWindowAdapter;
import es.mimerio.android.ui.fragments.callbacksInterfaces.BusStopEstimationHandler;
import es.mimerio.android.ui.fragments.callbacksInterfaces.LocationHandler;
import es.mimerio.android.ui.fragments.callbacksInterfaces.dummyImplementatios.DummyBusStopEstimationHandler;
import es.mimerio.android.ui.fragments.callbacksInterfaces.dummyImplementatios.DummyLocationHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The map tab: the route of the sub-line chosen in the spinner, drawn in the line's colour, with
 * its stops as markers. Tapping a stop asks for its arrival estimate and shows it in the marker's
 * info window.
 */
public class TabMap extends Fragment implements OnMapReadyCallback {

	private static final String TAG = TabMap.class.getName();

	/**
	 * Zoom used to centre the map on the chosen route.
	 */
	private static final float ROUTE_ZOOM = 13f;
	/**
	 * Width of the route line in screen pixels.
	 */
	private static final float ROUTE_WIDTH = 8f;

	/**
	 * No-op handlers used while detached, so callbacks never meet a null handler.
	 */
	private static BusStopEstimationHandler busStopsDummyCallbacks = new DummyBusStopEstimationHandler();
	private static LocationHandler locationDummyCallbacks = new DummyLocationHandler();

	private BusStopEstimationHandler busStopEstimationHandler = busStopsDummyCallbacks;
	private LocationHandler locationHandler = locationDummyCallbacks;

	private View parentView;
	private Context context;
	private GoogleMap map;
	private Sublinea currentLine;
	private PasoPorParadaMapWindowAdapter windowAdapter;

	/**
	 * Both maps are keyed by the marker id, as PasoPorParadaMapWindowAdapter reads them.
	 */
	private HashMap<String, Parada> paradasHashMap = new HashMap<String, Parada>();
	private HashMap<String, PasoPorParada> pasoPorParadaHashMap = new HashMap<String, PasoPorParada>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks
		if (!(activity instanceof BusStopEstimationHandler) && !(activity instanceof LocationHandler)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		busStopEstimationHandler = (BusStopEstimationHandler) activity;
		locationHandler = (LocationHandler) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Back to the no-op handlers, so the fragment keeps no reference to the old activity.
		busStopEstimationHandler = busStopsDummyCallbacks;
		locationHandler = locationDummyCallbacks;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.context = getActivity();
		parentView = inflater.inflate(R.layout.tab_map, container, false);

		Spinner spinnerMapa = new SpinnerFactory(context).createSpinner(parentView, context, R.id.spinnermapa);
		spinnerMapa.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterParent, View clickedView, int position, long id) {
				// This may come before the map is ready. setUpLinea then waits for onMapReady to
				// draw.
				currentLine = (Sublinea) adapterParent.getItemAtPosition(position);
				setUpLinea();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterParent) {}
		});

		// A recreated view finds the map fragment the child fragment manager restored.
		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
		if (mapFragment == null) {
			mapFragment = SupportMapFragment.newInstance();
			getChildFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();
		}
		// onMapReady runs later. By then the spinner may already have chosen a line.
		mapFragment.getMapAsync(this);

		return parentView;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;

		// The adapter holds these same HashMap objects. They are cleared and refilled, never
		// replaced, so it keeps seeing them.
		windowAdapter = new PasoPorParadaMapWindowAdapter(getActivity(), paradasHashMap, pasoPorParadaHashMap);
		map.setInfoWindowAdapter(windowAdapter);

		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Markers of an earlier line are gone from the map after setUpLinea and give null
				// here.
				Parada parada = paradasHashMap.get(marker.getId());
				if (parada != null) {
					// The window shows the loading text until the new estimate arrives.
					pasoPorParadaHashMap.remove(marker.getId());
					// Taken before the request so the logged time includes queueing.
					long now = System.currentTimeMillis();
					busStopEstimationHandler.requestGetEstimation(parada.getNumLinea(), parada.getNumParada(),
							createGetEstimacionSuccessListener(marker, parada, now),
							createGetEstimationErrorListener(marker, parada, now));
				}
				// false keeps the default behaviour: the info window opens and the map centres on
				// the marker.
				return false;
			}
		});

		setUpLinea();
	}

	/**
	 * Shows the estimate's first pass in the marker's window; an empty reply shows "no
	 * estimations".
	 */
	private BusStopEstimationListener createGetEstimacionSuccessListener(final Marker marker, final Parada parada, long requestTime) {
		// The location is read here, when the stop is tapped, not when the reply arrives.
		return new BusStopEstimationListener(AppPreferences.getTerminalId(context), AndroidUtils.getClientInfo(context),
				locationHandler.getLongitude(), locationHandler.getLatitude(),
				parada.getNumLinea(), parada.getNumSublinea(), parada.getNumParada(), requestTime) {
			@Override
			public void onResponse(String response) {
				super.onResponse(response);

				Log.d(TAG, response);

				ArrayList<PasoPorParada> pasos = PasoParadaParser.parsePasosParada(response);
				showEstimation(marker, pasos.isEmpty() ? new PasoPorParada() : pasos.get(0));
			}
		};
	}

	/**
	 * A failed request shows "no estimations" instead of leaving the loading text.
	 */
	private EstimacionErrorRequest createGetEstimationErrorListener(final Marker marker, final Parada parada, long requestTime) {
		return new EstimacionErrorRequest(AppPreferences.getTerminalId(context), AndroidUtils.getClientInfo(context),
				locationHandler.getLongitude(), locationHandler.getLatitude(),
				parada.getNumLinea(), parada.getNumSublinea(), parada.getNumParada(), requestTime) {
			@Override
			public void onErrorResponse(VolleyError error) {
				super.onErrorResponse(error);
				showEstimation(marker, new PasoPorParada());
			}
		};
	}

	/**
	 * The window is drawn once when it opens, so it is shown again to draw the new estimate. A
	 * reply for a marker removed by a line change is dropped.
	 */
	private void showEstimation(Marker marker, PasoPorParada paso) {
		if (!paradasHashMap.containsKey(marker.getId())) {
			return;
		}
		pasoPorParadaHashMap.put(marker.getId(), paso);
		// The window is only redrawn if it is still open. Otherwise the stored estimate shows when
		// the user opens it.
		if (marker.isInfoWindowShown()) {
			marker.showInfoWindow();
		}
	}

	/**
	 * Draws the current sub-line once both the map and a line are there. The placeholder entry
	 * (empty line number) leaves the map empty.
	 */
	private void setUpLinea() {
		// Called from both the spinner and onMapReady. Whichever of the two comes second draws the
		// line.
		if (map == null || currentLine == null) {
			return;
		}
		// Clearing the map removes every marker, so both lookups are emptied with it, in place.
		map.clear();
		paradasHashMap.clear();
		pasoPorParadaHashMap.clear();

		if (currentLine.getNumLinea().contentEquals("")) {
			return;
		}
		// windowAdapter is set in onMapReady together with map, so it is not null here.
		windowAdapter.setLinea(currentLine);

		ArrayList<LatLng> puntos = new DBPolyLines(context).getPolyLine(currentLine.getNumLinea(), currentLine.getNumSublinea());
		map.addPolyline(new PolylineOptions().addAll(puntos).color(currentLine.getColor()).width(ROUTE_WIDTH));

		ArrayList<Parada> paradas = new ArrayList<Parada>();
		new DBParadas(context).getParadasByLinea(paradas, currentLine.getNumLinea(), currentLine.getNumSublinea());

		// The bounds take both the route points and the stops. Only their centre is used, at the
		// fixed ROUTE_ZOOM.
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		for (LatLng punto : puntos) {
			bounds.include(punto);
		}
		for (Parada parada : paradas) {
			Marker marker = map.addMarker(new MarkerOptions()
					.position(parada.getLatLng())
					.title(parada.getNomParada()));
			// The marker id is the key that the click listener and the info window use to look up
			// the stop.
			paradasHashMap.put(marker.getId(), parada);
			bounds.include(parada.getLatLng());
		}

		// LatLngBounds.Builder.build throws when nothing was included, so the camera moves only
		// when there is at least one point.
		if (!puntos.isEmpty() || !paradas.isEmpty()) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.build().getCenter(), ROUTE_ZOOM));
		}
	}
}
