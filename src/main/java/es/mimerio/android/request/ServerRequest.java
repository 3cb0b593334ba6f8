package es.mimerio.android.request;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import es.mimerio.android.R;
import es.mimerio.android.application.ApplicationState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the app's API calls: each one posts its body as JSON to the API address (setting
 * api_url) followed by its path, and hands the JSON reply to the listener.
 */
public abstract class ServerRequest {

    private Response.Listener<JSONObject> responseListener;
    private Response.ErrorListener errorListener;

    public ServerRequest(Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        this.responseListener = responseListener;
        this.errorListener = errorListener;
    }

    protected abstract String getPath();

    protected abstract JSONObject buildBody();

    /**
     * The fields of a terminal's call: its id, the app, its version, the platform and the
     * operation, named after the path.
     */
    protected JSONObject terminalBody(long terminalId, String version) {
        JSONObject body = new JSONObject();
        try {
            body.put("idterminal", terminalId); //$NON-NLS-1$
            body.put("app", "TRANSITAPP"); //$NON-NLS-1$ //$NON-NLS-2$
            body.put("vers", version); //$NON-NLS-1$
            body.put("so", "ANDROID"); //$NON-NLS-1$ //$NON-NLS-2$
            // Drops the leading "/", e.g. "/config" gives "config"; getPath must therefore start
            // with one character to drop.
            body.put("op", getPath().substring(1)); //$NON-NLS-1$
        }
        catch (JSONException e) {
            // On failure the body goes out with the fields put so far.
            Log.d(getPath(), e.getMessage());
        }
        return body;
    }

    /**
     * The Volley request to queue with RequestManager.
     */
    public Request<JSONObject> buildRequest() {
        // The path is appended as is, so getPath starts with "/" and api_url should not end with
        // one.
        String url = ApplicationState.getInstance().getString(R.string.api_url) + getPath();
        // Always a POST. buildBody runs on each call, so the body holds the field values of that
        // moment.
        return new JsonObjectRequest(Request.Method.POST, url, buildBody(), responseListener, errorListener);
    }

}
