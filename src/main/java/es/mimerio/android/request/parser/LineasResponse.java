package es.mimerio.android.request.parser;

import android.util.Log;

import es.mimerio.android.model.Linea;
import es.mimerio.android.model.Sublinea;
import es.mimerio.android.request.exception.ApiException;
import es.mimerio.android.request.json.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the lines file into Linea and Sublinea lists. It also offers lookups by line number that
 * work on the raw JSON.
 */
public class LineasResponse {

    private final static String TAG = LineasResponse.class.getName();
    private ArrayList<Linea> lineas = new ArrayList<Linea>();
    private ArrayList<Sublinea> sublineas = new ArrayList<Sublinea>();

    public LineasResponse(JSONObject json) throws ApiException {

        Log.d(TAG, json.toString());

        // Leemos el status
        ResponseStatus status = new ResponseStatus(json);

        // Si hay error dejamos el rastro y salimos.
        if (status.getCode() != 0) {
            throw new ApiException(status.getCode(), status.getMessage());
        }

        // ---- Lineas ----
        JSONArray jsonArr = JsonUtils.getArray(json, "datosLineas"); //$NON-NLS-1$

        // The line is added before its sub-lines. A JSONException in one sub-line skips the rest
        // of that entry's sub-lines but keeps the line and the sub-lines already added. A bad
        // entry is logged and the next entry is processed.
        for (int i = 0; i < jsonArr.length(); i++) {
            try {
                // Lineas
                JSONObject linItem = jsonArr.getJSONObject(i).getJSONObject("linea"); //$NON-NLS-1$
                Linea linea = parseLinea(linItem);
                lineas.add(linea);

                // ---- Sublineas ----

                JSONArray sublineasArr = jsonArr.getJSONObject(i).getJSONArray("subLineas"); //$NON-NLS-1$
                for (int j = 0; j < sublineasArr.length(); j++) {
                    sublineas.add(parseSublinea(sublineasArr.getJSONObject(j), linea));
                }

            }
            catch (JSONException e) {
                Log.d(TAG, "JSONException leyendo lineas: " + e.getMessage()); //$NON-NLS-1$
            }

        }

    }

    private Linea parseLinea(JSONObject linItem) throws JSONException {

        Linea linea = new Linea(linItem.getString("estado"), //$NON-NLS-1$
                linItem.getString("nombre"), //$NON-NLS-1$
                linItem.getString("numLinea"), //$NON-NLS-1$
                linItem.getString("tipo"), //$NON-NLS-1$
                linItem.getString("version"), //$NON-NLS-1$
                linItem.getInt("color"));//$NON-NLS-1$

        return linea;
    }

    private Sublinea parseSublinea(JSONObject sublineasItem, Linea linea) throws JSONException {

        // A colour of -1 means "inherit": the sub-line takes its line's colour. Any other value,
        // including 0, is used as given.
        int color = JsonUtils.getInt(sublineasItem, "color"); //$NON-NLS-1$
        if (color == -1) {
            color = linea.getColor();
        }

        // The sub-line carries its parent line's name as well as its own.
        Sublinea sublinea = new Sublinea(sublineasItem.getString("numLinea"), //$NON-NLS-1$
                sublineasItem.getString("numSubLinea"), //$NON-NLS-1$
                linea.getNomLinea(),
                sublineasItem.getString("nombre"), //$NON-NLS-1$
                sublineasItem.getString("estado"), //$NON-NLS-1$
                sublineasItem.getString("idVersion"), //$NON-NLS-1$
                color);

        return sublinea;
    }

    /**
     * Busca el color correspondiente a la linea que se le pasa como parametro.
     *
     * @param json El JSON con la informacion que ha sido leida de lineasSub.json
     * @param line La linea de la que se quiere saber el color.
     * @return El color en el que debe aparecer la linea, o 0 si no se encuentra.
     */
    public int getColor(JSONObject json, String line) throws JSONException {
        // Scans "datosLineas" in order and returns the colour of the first line whose "numLinea"
        // equals the given text exactly. Returns 0 when there is no match. An entry lacking
        // "linea", "numLinea" or "color" before a match throws JSONException.
        JSONArray jsonArr = json.getJSONArray("datosLineas");
        int color = 0;

        for (int i = 0; i < jsonArr.length(); i++) {
            if (line.equals(jsonArr.getJSONObject(i).getJSONObject("linea").getString("numLinea"))) {
                color = jsonArr.getJSONObject(i).getJSONObject("linea").getInt("color");
                break;
            }
        }

        return color;
    }

    /**
     * Returns the list held by this object, not a copy; changes to it are visible here.
     */
    public ArrayList<Sublinea> getSublineas() {
        return sublineas;
    }

    /**
     * Busca el nombre de la linea que se le proporciona como parametro.
     *
     * @param json El JSON con la informacion que ha sido leida de lineasSub.json
     * @param line La linea de la que se quiere saber el nombre.
     * @return El nombre de la primera sublinea de la linea, o null si no se encuentra.
     */
    public String getNombreLinea(JSONObject json, String line) throws JSONException {
        // The name returned is that of the first sub-line of the first matching line, not the
        // line's own "nombre". A matching line with an empty "subLineas" array throws
        // JSONException. Returns null when no line matches.
        JSONArray jsonArr = json.getJSONArray("datosLineas");
        String nombreLinea = null;

        for (int i = 0; i < jsonArr.length(); i++) {
            if (line.equals(jsonArr.getJSONObject(i).getJSONObject("linea").getString("numLinea"))) {
                nombreLinea = jsonArr.getJSONObject(i).getJSONArray("subLineas").getJSONObject(0).getString("nombre");
                break;
            }
        }

        return nombreLinea;
    }

}
