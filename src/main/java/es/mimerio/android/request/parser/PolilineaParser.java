/*
 * Parses a server JSON response into the points of a route polyline for a line and sub-line. The
 * constructor throws ApiException unless the status code is 0. It then stores the "l" and "sl"
 * values and turns each item of "polilineas" into a LatLng, keeping array order. The getters
 * expose the results.
 */
package es.mimerio.android.request.parser;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import es.mimerio.android.request.exception.ApiException;
import es.mimerio.android.request.json.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PolilineaParser {

    private final static String TAG = PolilineaParser.class.getName();
    private String linea;
    private String sublinea;
    private ArrayList<LatLng> polilinea = new ArrayList<LatLng>(200);

    public PolilineaParser(JSONObject json) throws ApiException {

        Log.d(TAG, json.toString());

        // Leemos el status
        ResponseStatus status = new ResponseStatus(json);

        // Si hay error dejamos el rastro y salimos.
        if (status.getCode() != 0) {
            throw new ApiException(status.getCode(), status.getMessage());
        }

        // ---- Polilinea ----

        linea = JsonUtils.getString(json, "l"); //$NON-NLS-1$
        sublinea = JsonUtils.getString(json, "sl"); //$NON-NLS-1$
        JSONArray jsonArr = JsonUtils.getArray(json, "polilineas"); //$NON-NLS-1$

        // When getArray gives null, the polyline stays empty instead of failing, while the line
        // and sub-line are still kept.
        if (jsonArr != null) {

            for (int i = 0; i < jsonArr.length(); i++) {

                try {

                    JSONObject poligonoItem = jsonArr.getJSONObject(i);

                    double longitud = poligonoItem.getDouble("lon"); //$NON-NLS-1$
                    double latitud = poligonoItem.getDouble("lat"); //$NON-NLS-1$

                    // Longitude is read first, but LatLng takes latitude first. For example,
                    // {"lat":40.4,"lon":-3.7} becomes LatLng(40.4, -3.7).
                    LatLng p = new LatLng(latitud, longitud);

                    polilinea.add(p);

                }
                catch (JSONException e) {
                    // A point missing lat or lon, or holding a non-numeric value, is logged and
                    // skipped. The polyline then runs straight from the previous point to the next
                    // one.
                    Log.e(TAG, e.getMessage());
                }

            }

        }

    }

    public String getLinea() {
        return linea;
    }

    public String getSublinea() {
        return sublinea;
    }

    public ArrayList<LatLng> getPolilinea() {
        return polilinea;
    }

}
