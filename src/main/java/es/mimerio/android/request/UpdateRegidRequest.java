package es.mimerio.android.request;

import android.util.Log;

import com.android.volley.Response;

import es.mimerio.android.promo.hash.HashException;
import es.mimerio.android.promo.hash.ShaHasher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the new push registration id (as "token") to "/updateRegid", with the hash of the device
 * password and terminal data.
 */
public class UpdateRegidRequest extends ServerRequest {

    private final static String TAG = UpdateRegidRequest.class.getName();
    private String token;
    private long terminalId;
    private String password;
    private String version;

    public UpdateRegidRequest(String token, long terminalId, String password, String version, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(responseListener, errorListener);
        this.token = token;
        this.terminalId = terminalId;
        this.password = password;
        this.version = version;
    }

    @Override
    protected String getPath() {
        return "/updateRegid"; //$NON-NLS-1$
    }

    /**
     * The password never leaves in plain form; only its ShaHasher digest is put under
     * "hash". If hashing fails the error is only logged and the value stays null. org.json's put
     * with a null value removes the key, so the body then has no "hash".
     */
    @Override
    protected JSONObject buildBody() {

        String hash = null;
        try {
            hash = ShaHasher.hashString(password);
        }
        catch (HashException e) {
            Log.d(TAG, e.getMessage());
        }

        // Note that the terminal key here is "terminal_id", while the registration body uses
        // "idterminal".
        JSONObject body = new JSONObject();
        try {
            body.put("token", token);//$NON-NLS-1$
            body.put("hash", hash);//$NON-NLS-1$
            body.put("terminal_id", terminalId);//$NON-NLS-1$
            body.put("app", "TRANSITAPP"); //$NON-NLS-1$ //$NON-NLS-2$
            body.put("vers", version); //$NON-NLS-1$
            body.put("so", "ANDROID"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }

        return body;
    }

}
