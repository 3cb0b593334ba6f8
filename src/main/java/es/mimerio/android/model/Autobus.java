/*
 * Tracks a bus by number and sub-line together with its two latest distinct positions. setPosition
 * moves the current position into previousPos only when the position changes, and getOrientation
 * derives a compass direction from that last move.
 */
package es.mimerio.android.model;

import com.google.android.gms.maps.model.LatLng;

public class Autobus {

	public enum Direction {
		NORTE, SUR, ESTE, OESTE, PARADO
	}

	private String num;
	private String subLine;
	private LatLng currentPos;
	private LatLng previousPos;

	/**
	 * Two buses are equal when their num values match; sub-line and positions are ignored.
	 */
	@Override
	public boolean equals(Object o) {

		Autobus b = (Autobus) o;

		return num.equals(b.getNum());
	}

	public String getNum() {
		return num;
	}

	/**
	 * The axis with the larger change decides. For example, from (40.000, -3.000) to (40.001,
	 * -3.0005) the latitude change 0.001 beats 0.0005, giving NORTE. Equal absolute changes, or
	 * fewer than two known positions, give PARADO.
	 */
	public Direction getOrientation() {

		// Dirección por defecto
		Direction orientacion = Direction.PARADO;

		// Se comprueba que la posición actual no sea igual a la anterior antes
		// de continuar
		if (previousPos != null
				&& (previousPos.latitude != currentPos.latitude || previousPos.longitude != currentPos.longitude)) {

			double latDifference = currentPos.latitude - previousPos.latitude;
			double lngDifference = currentPos.longitude - previousPos.longitude;

			// Más importante latitud
			if (Math.abs(latDifference) > Math.abs(lngDifference)) {

				if (latDifference > 0)
					orientacion = Direction.NORTE;
				else
					orientacion = Direction.SUR;

			} else if (Math.abs(latDifference) < Math.abs(lngDifference)) { // Más importante longitud

				if (lngDifference > 0)
					orientacion = Direction.ESTE;
				else
					orientacion = Direction.OESTE;

			} else if (Math.abs(latDifference) == Math.abs(lngDifference)) { // Se mueve en diagonal

				orientacion = Direction.PARADO;

			}
		} else
			orientacion = Direction.PARADO;

		return orientacion;
	}

	public LatLng getPosition() {
		return currentPos;
	}

	public String getSubLine() {
		return subLine;
	}

	public void setNum(String num) {
		this.num = num;
	}

	/**
	 * Repeating the same position leaves previousPos alone, so the last computed direction stays
	 * in place until the bus really moves.
	 */
	public void setPosition(LatLng pos) {
		if (!pos.equals(this.currentPos)) {
			previousPos = currentPos;
			currentPos = pos;
		}
	}

	public void setSubLine(String subLine) {
		this.subLine = subLine;
	}

}
