package es.mimerio.android.request.parser;

import android.util.Log;

import es.mimerio.android.model.Favorito;
import es.mimerio.android.model.Favorito.Acciones;
import es.mimerio.android.request.exception.ApiException;
import es.mimerio.android.request.json.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritosParser {

    private static final String TAG = FavoritosParser.class.getName();

    public static ArrayList<Favorito> parseFavoritos(JSONObject json) throws ApiException {
        Log.d(TAG, json.toString());

        //Leemos el status
        ResponseStatus status = new ResponseStatus(JsonUtils.getObject(json, "messageObj")); //$NON-NLS-1$

        //Si hay error dejamos el rastro y salimos.
        if (status.getCode() != 0) {
            throw new ApiException(status.getCode(), status.getMessage());
        }

        ArrayList<Favorito> favoritosList = new ArrayList<Favorito>();

        JSONArray json_arr = JsonUtils.getArray(json, "favoritos");//$NON-NLS-1$

        // An entry that raises a JSONException is logged and skipped, so one bad favourite does
        // not drop the rest. The list may therefore be shorter than the array.
        for (int i = 0; i < json_arr.length(); i++) {

            try {

                // ---- Favorito ----
                JSONObject favoritoItemJson = json_arr.getJSONObject(i);

                int codigo = JsonUtils.getInt(favoritoItemJson, "idFavorito"); //$NON-NLS-1$
                String linea = JsonUtils.getString(favoritoItemJson, "linea"); //$NON-NLS-1$
                String parada = JsonUtils.getString(favoritoItemJson, "parada"); //$NON-NLS-1$
                String sublinea = JsonUtils.getString(favoritoItemJson, "subLinea"); //$NON-NLS-1$
                Acciones accion;
                // Only the exact upper-case values ALTA, BAJA and ACTUALIZADO are recognised. Any
                // other value, or none, yields a favourite with a null action.
                String accionString = JsonUtils.getString(favoritoItemJson, "accion"); //$NON-NLS-1$
                if ("ALTA".equals(accionString)) { //$NON-NLS-1$
                    accion = Acciones.ALTA;
                }
                else if ("BAJA".equals(accionString)) { //$NON-NLS-1$
                    accion = Acciones.BAJA;
                }
                else if ("ACTUALIZADO".equals(accionString)) { //$NON-NLS-1$
                    accion = Acciones.ACTUALIZADO;
                }
                else {
                    accion = null;
                }

                // The order of arguments is code, line, sub-line, stop; it differs from the order
                // the fields are read in. The action is set apart, as it may be null.
                Favorito favorito = new Favorito(codigo, linea, sublinea, parada);
                favorito.setAccion(accion);

                favoritosList.add(favorito);

            }
            catch (JSONException e) {
                Log.d(TAG, "JSONException leyendo favoritos: " + e.getMessage());
            }

        }

        return favoritosList;
    }

}
