/*
 * Reads a server JSON response into three results: whether the request counts as accepted, a flag,
 * and a Bono. Status 0 or 26 gives ok and flag true. Status 24 gives ok with flag false. Status 25
 * gives not ok. Any other code throws ApiException.
 */
package es.mimerio.android.request.parser;

import android.util.Log;

import es.mimerio.android.model.Bono;
import es.mimerio.android.request.exception.ApiException;

import org.json.JSONException;
import org.json.JSONObject;

public class BonoResponse {

    private static final String TAG = BonoResponse.class.getName();
    private boolean ok = false;
    private Boolean flag = false;
    private Bono bono = null;

    public BonoResponse(JSONObject json) throws ApiException {
        Log.d(TAG, json.toString());

        //Leemos el status
        ResponseStatus status = new ResponseStatus(json);
        // Los codigos 24, 25 y 26 no se tratan como error
        if (status.getCode() != 0) {
            if (status.getCode() == 24) {
                this.ok = true;
                flag = false;
            }
            else if (status.getCode() == 25) {
                this.ok = false;
            }
            else if (status.getCode() == 26) {
                this.ok = true;
                flag = true;
            }
            else {
                throw new ApiException(status.getCode(), status.getMessage());
            }
        }
        else {
            this.ok = true;
            flag = true;
        }

        // The Bono is read for every status that does not throw, including 25. If timestamp or
        // firma is missing, it stays null and only the stack trace is printed.
        try {
            bono = new Bono(json.getString("timestamp"), json.getString("firma"));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isOk() {
        return ok;
    }

    public Boolean getFlag() {
        return flag;
    }

    public Bono getBono() {
        return bono;
    }

}
