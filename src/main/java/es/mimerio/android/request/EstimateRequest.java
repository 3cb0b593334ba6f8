package es.mimerio.android.request;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import es.mimerio.android.R;
import es.mimerio.android.application.ApplicationState;

/**
 * Asks the estimate service (setting estimate_url) for the arrival estimate of one line at a stop.
 * The reply is the XML PasoParadaParser reads.
 */
public class EstimateRequest extends StringRequest {

    public EstimateRequest(String numLinea, String numParada, Response.Listener<String> listener,
                           Response.ErrorListener errorListener) {
        // Line and stop go into the query as given, so they must already be URL-safe.
        // getInstance() must not be null, so the request is built only after the app's onCreate.
        super(Method.GET, ApplicationState.getInstance().getString(R.string.estimate_url)
                + "/linea?linea=" + numLinea + "&parada=" + numParada, //$NON-NLS-1$ //$NON-NLS-2$
                listener, errorListener);
    }

}
