package es.mimerio.android.request.listener;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Error listener of an arrival-estimate query that keeps the query (terminal, client, position,
 * line, sub-line and stop) and logs it with the error and the time it took.
 */
public class EstimacionErrorRequest implements Response.ErrorListener {

    private static final String TAG = EstimacionErrorRequest.class.getName();

    private String query;
    private long requestTime;

    public EstimacionErrorRequest(long terminalId, String client, double lon, double lat,
                                  String numLinea, String numSublinea, String numParada, long requestTime) {
        // Same describe as the success listener, so ok and error lines of one query read alike.
        this.query = BusStopEstimationListener.describe(terminalId, client, lon, lat, numLinea, numSublinea, numParada);
        this.requestTime = requestTime;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Elapsed time is measured the same way as in BusStopEstimationListener.
        Log.e(TAG, query + " error en " + (System.currentTimeMillis() - requestTime) + " ms", error); //$NON-NLS-1$
    }

}
