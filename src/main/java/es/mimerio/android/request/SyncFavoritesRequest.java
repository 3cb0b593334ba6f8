package es.mimerio.android.request;

import android.util.Log;

import com.android.volley.Response;

import es.mimerio.android.model.Favorito;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the local favourites, each with its pending action, to "/favoritos"; the reply is the
 * server's list, read by FavoritosParser with the same keys.
 */
public class SyncFavoritesRequest extends ServerRequest {

    private long terminalId;
    private String version;
    private ArrayList<Favorito> favoritos;

    public SyncFavoritesRequest(long terminalId, String version, ArrayList<Favorito> favoritos,
                                Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(responseListener, errorListener);
        this.terminalId = terminalId;
        this.version = version;
        this.favoritos = favoritos;
    }

    @Override
    protected String getPath() {
        return "/favoritos"; //$NON-NLS-1$
    }

    /**
     * The action goes as its name (ALTA, BAJA or ACTUALIZADO).
     */
    @Override
    protected JSONObject buildBody() {

        // Starts from the terminal fields that terminalBody gives every ServerRequest body. The
        // favourites are added to it under "favoritos".
        JSONObject body = terminalBody(terminalId, version);
        try {
            JSONArray favs = new JSONArray();
            // An empty list still sends an empty "favoritos" array.
            for (Favorito favorito : favoritos) {
                JSONObject fav = new JSONObject();
                fav.put("idFavorito", favorito.getIdFavorito()); //$NON-NLS-1$
                fav.put("linea", favorito.getLinea()); //$NON-NLS-1$
                fav.put("subLinea", favorito.getSublinea()); //$NON-NLS-1$
                fav.put("parada", favorito.getParada()); //$NON-NLS-1$
                // Every favourite must have an action: name() is called on it without a null
                // check.
                fav.put("accion", favorito.getAccion().name()); //$NON-NLS-1$
                favs.put(fav);
            }
            body.put("favoritos", favs); //$NON-NLS-1$
        }
        catch (JSONException e) {
            // A failed put leaves the body without "favoritos" at all. The body is still returned
            // with the terminal fields.
            Log.d("/favoritos", e.getMessage()); //$NON-NLS-1$
        }

        return body;
    }

}
