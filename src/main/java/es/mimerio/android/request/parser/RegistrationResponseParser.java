package es.mimerio.android.request.parser;

import android.util.Log;

import es.mimerio.android.request.exception.ApiException;
import es.mimerio.android.request.json.JsonUtils;

import org.json.JSONObject;

/**
 * Reads the reply to a bono user registration.
 */
public class RegistrationResponseParser {

    /**
     * Returns the new bono user's "idUsuario", or -1 when the reply has none. Any status code
     * other than 0 becomes an ApiException with the server's code and message.
     */
    public static int parseUserId(JSONObject json) throws ApiException {
        // The whole reply is logged before the status check, so failing replies appear in the log
        // too.
        Log.d(RegistrationResponseParser.class.getName(), json.toString());

        //Leemos el status
        ResponseStatus status = new ResponseStatus(json);

        //Si hay error dejamos el rastro y salimos.
        if (status.getCode() != 0) {
            throw new ApiException(status.getCode(), status.getMessage());
        }

        return JsonUtils.getInt(json, "idUsuario"); //$NON-NLS-1$
    }

}
