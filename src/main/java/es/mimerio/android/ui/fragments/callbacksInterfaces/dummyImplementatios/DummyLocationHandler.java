package es.mimerio.android.ui.fragments.callbacksInterfaces.dummyImplementatios;

import android.location.Location;

import es.mimerio.android.ui.fragments.callbacksInterfaces.LocationHandler;

/**
 * No-op location handler: no known position, and 0 for both coordinates, as Main reports while it
 * has no fix.
 */
public class DummyLocationHandler implements LocationHandler {

	/**
	 * Always null: this handler never has a position, so a caller has to handle the missing fix
	 * itself.
	 */
	@Override
	public Location getLastLocation() {
		// No se hace nada
		return null;
	}

	@Override
	public double getLatitude() {
		// No se hace nada
		return 0;
	}

	@Override
	public double getLongitude() {
		// No se hace nada
		return 0;
	}

}
