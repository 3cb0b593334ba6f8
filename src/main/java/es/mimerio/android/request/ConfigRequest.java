package es.mimerio.android.request;

import com.android.volley.Response;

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
        // E.g. {"idterminal": 42, "app": "TRANSITAPP", "vers": version, "so": "ANDROID", "op":
        // "config"}.
        return terminalBody(terminalId, version);
    }

}
