package es.mimerio.android.request;

import android.util.Log;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks "/config" for the terminal's configuration: whether the bono is enabled, and the bono.
 */
public class ConfigRequest extends ServerRequest {

    private long terminalId;
    private String version;

    public ConfigRequest(long terminalId, String version,
                         Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(responseListener, errorListener);
        this.terminalId = terminalId;
        this.version = version;
    }

    @Override
    protected String getPath() {
        return "/config"; //$NON-NLS-1$
    }

    @Override
    protected JSONObject buildBody() {

        JSONObject body = new JSONObject();
        try {
            body.put("idterminal", terminalId); //$NON-NLS-1$
            body.put("app", "TRANSITAPP"); //$NON-NLS-1$ //$NON-NLS-2$
            body.put("vers", version); //$NON-NLS-1$
            body.put("so", "ANDROID"); //$NON-NLS-1$ //$NON-NLS-2$
            body.put("op", "config"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        catch (JSONException e) {
            Log.d("/config", e.getMessage()); //$NON-NLS-1$
        }

        return body;
    }

}
