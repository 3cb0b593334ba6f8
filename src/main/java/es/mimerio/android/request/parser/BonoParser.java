/*
 * Turns a server JSON response into a Bono. A status code other than 0 becomes an ApiException;
 * otherwise the "timestamp" and "firma" strings build the Bono.
 */
package es.mimerio.android.request.parser;

import android.util.Log;

import es.mimerio.android.model.Bono;
import es.mimerio.android.request.exception.ApiException;

import org.json.JSONException;
import org.json.JSONObject;

public class BonoParser {

    public static Bono parseBono(JSONObject json) throws ApiException {
        Log.d(BonoParser.class.getName(), json.toString());

        ResponseStatus status = new ResponseStatus(json);

        //Si hay error dejamos el rastro y salimos.
        if (status.getCode() != 0) {
            throw new ApiException(status.getCode(), status.getMessage());
        }

        // If either key is missing, the stack trace is printed and null is returned, so callers
        // must handle a null Bono.
        Bono bono = null;
        try {
            bono = new Bono(json.getString("timestamp"), json.getString("firma"));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return bono;
    }

}
