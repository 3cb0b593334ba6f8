package es.mimerio.android.request;

import android.util.Log;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the terminal at "/alta" with its push registration id and per-device password; the
 * reply carries the new terminal id.
 */
public class RegisterRequest extends ServerRequest {

    private String regId;
    private String password;
    private String version;

    public RegisterRequest(String regId, String password, String version,
                           Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(responseListener, errorListener);
        this.regId = regId;
        this.password = password;
        this.version = version;
    }

    @Override
    protected String getPath() {
        return "/alta"; //$NON-NLS-1$
    }

    @Override
    protected JSONObject buildBody() {

        JSONObject body = new JSONObject();
        try {
            // These keys are the API's field names; renaming one changes the request.
            body.put("regid", regId); //$NON-NLS-1$
            body.put("password", password); //$NON-NLS-1$
            body.put("app", "TRANSITAPP"); //$NON-NLS-1$ //$NON-NLS-2$
            body.put("vers", version); //$NON-NLS-1$
            body.put("so", "ANDROID"); //$NON-NLS-1$ //$NON-NLS-2$
            // Unlike terminalBody there is no idterminal: the terminal id is what the reply gives.
            body.put("op", "alta"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        catch (JSONException e) {
            // On failure the body goes out with the fields put so far.
            Log.d("/alta", e.getMessage()); //$NON-NLS-1$
        }

        return body;
    }

}
