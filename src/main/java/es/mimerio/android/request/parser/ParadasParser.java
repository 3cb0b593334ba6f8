/*
 * Parses a server JSON response into a list of bus stops. The constructor does all the work: a
 * status code other than 0 throws ApiException. Then each item of the "paradas" array becomes a
 * Parada built from its stop number, name, line, sub-line and coordinates. The list is read
 * afterwards through getParadas.
 */
package es.mimerio.android.request.parser;

import android.util.Log;

import es.mimerio.android.model.Parada;
import es.mimerio.android.request.exception.ApiException;
import es.mimerio.android.request.json.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParadasParser {

    private final static String TAG = ParadasParser.class.getName();
    private String linea;
    private String sublinea;
    /**
     * The initial capacity of 25 is only a sizing hint; the list grows past it as needed.
     */
    private ArrayList<Parada> paradas = new ArrayList<Parada>(25);

    public ParadasParser(JSONObject json) throws ApiException {

        Log.d(TAG, json.toString());

        // Leemos el status
        ResponseStatus status = new ResponseStatus(json);

        // Si hay error dejamos el rastro y salimos.
        if (status.getCode() != 0) {
            throw new ApiException(status.getCode(), status.getMessage());
        }

        // ---- Parada ----

        linea = JsonUtils.getString(json, "l"); //$NON-NLS-1$
        sublinea = JsonUtils.getString(json, "sl"); //$NON-NLS-1$
        JSONArray jsonArr = JsonUtils.getArray(json, "paradas"); //$NON-NLS-1$

        for (int i = 0; i < jsonArr.length(); i++) {

            // An item missing any of the six keys, or holding a non-numeric latitude or longitude,
            // is logged as an error and skipped. The other stops are still added, so the list can
            // be shorter than the array.
            try {

                JSONObject paradaItem = jsonArr.getJSONObject(i);

                String numParada = paradaItem.getString("numParada"); //$NON-NLS-1$
                String nombreParada = paradaItem.getString("nombre"); //$NON-NLS-1$
                String numLinea = paradaItem.getString("numLinea"); //$NON-NLS-1$
                String numSubLinea = paradaItem.getString("numSubLinea"); //$NON-NLS-1$
                double latitud = paradaItem.getDouble("latitud"); //$NON-NLS-1$
                double longitud = paradaItem.getDouble("longitud"); //$NON-NLS-1$

                // The fifth argument is always an empty string, and latitude comes before
                // longitude in the call.
                Parada parada = new Parada(numParada,
                        nombreParada,
                        numLinea,
                        numSubLinea,
                        "", //$NON-NLS-1$
                        latitud,
                        longitud);

                paradas.add(parada);

            }
            catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }

        } // for paradas

    }

    public ArrayList<Parada> getParadas() {
        return paradas;
    }

}
