/*
 * Extracts the "idObjeto" value from a server JSON response as a long, after turning any status
 * code other than 0 into an ApiException.
 */
package es.mimerio.android.request.parser;

import android.util.Log;

import es.mimerio.android.request.exception.ApiException;
import es.mimerio.android.request.json.JsonUtils;

import org.json.JSONObject;

public class ObjectIdParser {

    /**
     * The status is checked before the id is read, so a failed response never yields an id.
     */
    public static long parseObjectId(JSONObject json) throws ApiException {
        Log.d(ObjectIdParser.class.getName(), json.toString());

        //Leemos el status
        ResponseStatus status = new ResponseStatus(json);

        //Si hay error dejamos el rastro y salimos.
        if (status.getCode() != 0) {
            throw new ApiException(status.getCode(), status.getMessage());
        }

        return JsonUtils.getLong(json, "idObjeto"); //$NON-NLS-1$
    }

}
