/*
 * Builds the body from only the terminal id and app version, through terminalBody, and names
 * "/ticket" as the path; getPath and buildBody are the two ServerRequest hooks it fills in.
 */
package es.mimerio.android.request;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Asks "/ticket" for a new ticket (bono) for the terminal's registered user.
 */
public class TicketRequest extends ServerRequest {

    private long terminalId;
    private String version;

    public TicketRequest(long terminalId, String version,
                         Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(responseListener, errorListener);
        this.terminalId = terminalId;
        this.version = version;
    }

    @Override
    protected String getPath() {
        return "/ticket"; //$NON-NLS-1$
    }

    @Override
    protected JSONObject buildBody() {
        // No fields are added to the terminal's own, unlike the favourites sync, which adds its
        // list.
        return terminalBody(terminalId, version);
    }

}
