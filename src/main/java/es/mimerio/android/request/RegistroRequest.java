/*
 * Builds the JSON body of a registration request sent to the "/registro" path. The constructor
 * stores the terminal id, the app version and the user's personal data, and hands both listeners
 * to ServerRequest. buildBody then writes these fields together with fixed app, system and
 * operation values.
 */
package es.mimerio.android.request;

import android.util.Log;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistroRequest extends ServerRequest {

    private long terminalId;
    private String version;
    private String name;
    private String surname;
    private String email;
    private String phone;
    private String birthdate;
    private String sex;

    public RegistroRequest(Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener,
                           long terminalId, String version, String name, String surname, String email, String phone,
                           String birthdate, String sex) {
        super(responseListener, errorListener);
        this.terminalId = terminalId;
        this.version = version;
        this.name = name;
        this.surname = surname;
        this.email = email;
        this.phone = phone;
        this.birthdate = birthdate;
        this.sex = sex;
    }

    @Override
    protected String getPath() {
        return "/registro"; //$NON-NLS-1$
    }

    @Override
    protected JSONObject buildBody() {

        JSONObject body = null;

        try {
            body = new JSONObject();
            // The terminal id is a long and goes out as a JSON number. org.json's put removes a
            // key whose value is null, so any null String field is left out of the body rather
            // than sent as null.
            body.put("idterminal", terminalId); //$NON-NLS-1$
            body.put("app", "TRANSITAPP"); //$NON-NLS-1$ //$NON-NLS-2$
            body.put("vers", version); //$NON-NLS-1$
            body.put("so", "ANDROID");//$NON-NLS-1$ //$NON-NLS-2$
            body.put("name", name);//$NON-NLS-1$
            body.put("surname", surname);//$NON-NLS-1$
            body.put("email", email);//$NON-NLS-1$
            body.put("birthdate", birthdate);//$NON-NLS-1$
            body.put("sex", sex);//$NON-NLS-1$
            body.put("tlfno", phone);//$NON-NLS-1$
            body.put("op", "registro"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        catch (JSONException e) {
            // Only a debug log is written, and the object built so far is returned without the
            // keys after the failing one.
            Log.d("/registro", e.getMessage()); //$NON-NLS-1$
        }

        return body;
    }

}
