package es.mimerio.android.ui.fragments.callbacksInterfaces;

import android.location.Location;

/**
 * Source of the device's last known position, so fragments can read coordinates without holding
 * the location machinery themselves.
 */
public interface LocationHandler {
	
	/**
	 * Método que devuelve la ultima posición conocica del dispositivo.
	 * @return
	 */
	public Location getLastLocation();
	
	/**
	 * Obtiene la latitud del último Fix conocido
	 * @return Latitud del último fix
	 */
	public double getLatitude();
	
	/**
	 * Obtiene la longitud del último Fix conocido
	 * @return Longitud del último fix
	 */
	public double getLongitude();

}
