package es.mimerio.android.request.listener;

import android.util.Log;

import com.android.volley.Response;

/**
 * Listener of an arrival-estimate reply that keeps the query it answers (terminal, client, position,
 * line, sub-line and stop) and logs it with the time it took. Subclasses handle the reply after
 * calling super.onResponse.
 */
public class BusStopEstimationListener implements Response.Listener<String> {

    private static final String TAG = BusStopEstimationListener.class.getName();

    private long terminalId;
    private String client;
    private double lon;
    private double lat;
    private String numLinea;
    private String numSublinea;
    private String numParada;
    private long requestTime;

    public BusStopEstimationListener(long terminalId, String client, double lon, double lat,
                                     String numLinea, String numSublinea, String numParada, long requestTime) {
        this.terminalId = terminalId;
        this.client = client;
        this.lon = lon;
        this.lat = lat;
        this.numLinea = numLinea;
        this.numSublinea = numSublinea;
        this.numParada = numParada;
        this.requestTime = requestTime;
    }

    @Override
    public void onResponse(String response) {
        Log.d(TAG, "estimacion terminal=" + terminalId + " cliente=" + client + " lon=" + lon
                + " lat=" + lat + " linea=" + numLinea + " sublinea=" + numSublinea + " parada="
                + numParada + " ok en " + (System.currentTimeMillis() - requestTime) + " ms"); //$NON-NLS-1$
    }

}
