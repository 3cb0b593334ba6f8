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

    private String query;
    private long requestTime;

    public BusStopEstimationListener(long terminalId, String client, double lon, double lat,
                                     String numLinea, String numSublinea, String numParada, long requestTime) {
        // The text is built here, at request time, so the logged position is the one the query was
        // asked with.
        this.query = describe(terminalId, client, lon, lat, numLinea, numSublinea, numParada);
        this.requestTime = requestTime;
    }

    /**
     * The query as it is logged, with its reply or its error.
     */
    static String describe(long terminalId, String client, double lon, double lat,
                           String numLinea, String numSublinea, String numParada) {
        // Package-private so EstimacionErrorRequest logs the same text, and a query's ok and error
        // lines match.
        return "estimacion terminal=" + terminalId + " cliente=" + client + " lon=" + lon
                + " lat=" + lat + " linea=" + numLinea + " sublinea=" + numSublinea + " parada="
                + numParada; //$NON-NLS-1$
    }

    @Override
    public void onResponse(String response) {
        // Wall-clock time since requestTime, which the caller reads just before asking. It covers
        // queueing as well as the network.
        Log.d(TAG, query + " ok en " + (System.currentTimeMillis() - requestTime) + " ms"); //$NON-NLS-1$
    }

}
