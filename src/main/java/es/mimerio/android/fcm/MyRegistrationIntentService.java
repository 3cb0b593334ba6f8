/*
 * Registers this device's Firebase token with the backend on an IntentService worker thread.
 * onHandleIntent loads the stored terminal id into terminalId and fetches the token; registerToken
 * then either asks for a new terminal or sends a token update. The response listeners store the
 * terminal id and send a local "REGISTRATION_COMPLETE" broadcast. terminalId must be loaded before
 * registerToken runs, because both the choice and the update request read it.
 */
package es.mimerio.android.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.google.firebase.iid.FirebaseInstanceId;

import es.mimerio.android.application.AppPreferences;
import es.mimerio.android.request.RegisterRequest;
import es.mimerio.android.request.UpdateRegidRequest;
import es.mimerio.android.request.exception.ApiException;
import es.mimerio.android.request.listener.ErrorListener;
import es.mimerio.android.request.parser.ObjectIdParser;
import es.mimerio.android.request.queue.RequestManager;
import es.mimerio.android.promo.AndroidUtils;
import es.mimerio.android.promo.ContactSuggestions;

import org.json.JSONObject;

public class MyRegistrationIntentService extends IntentService {

    private static final String[] TOPICS = {"global"};
    /**
     * Reloaded from preferences at the start of each onHandleIntent; both -1 and 0 count as having
     * no terminal.
     */
    private long terminalId;

    public MyRegistrationIntentService() {
        super("RegIntentService");
    }

    /**
     * On success, parses the terminal id from the response, stores it and broadcasts completion;
     * if parsing throws ApiException, the error is only logged and nothing is stored or broadcast.
     */
    private Response.Listener<JSONObject> createRegistrationListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    long id = ObjectIdParser.parseObjectId(response);
                    AppPreferences.setTerminalId(getApplicationContext(), id);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                            new Intent("REGISTRATION_COMPLETE"));
                } catch (ApiException e) {
                    AndroidUtils.log("###", "error " + e.getCode() + " " + e.getMessage());
                }
            }
        };
    }

    /**
     * The new token is saved before the decision, whatever the request later returns. With a saved
     * token and a terminal id, an unchanged token sends nothing and a different one sends an
     * update. A missing saved token or a terminal id of 0 or -1 requests a new terminal, e.g. on
     * first launch.
     */
    private void registerToken(String token) {
        String savedToken = AppPreferences.getRegistrationId(getApplicationContext());
        // Guardamos el identificador de registro en la aplicación.
        AppPreferences.setRegistrationId(getApplicationContext(), token);
        boolean hasId = (terminalId != -1L && terminalId != 0);
        if (savedToken != null && hasId) {
            if (!savedToken.equals(token))
                updateRegistration(token);
        } else {
            /* Si es la primera vez que se abre, se solicita un TerminalID */
            requestRegistration(token);
        }
    }

    /**
     * Broadcasts completion without reading the response body.
     */
    private Response.Listener<JSONObject> createUpdateListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(new Intent("REGISTRATION_COMPLETE"));
            }
        };
    }

    /**
     * Requesting the API to generate a new Terminal ID and register a FCM token
     * @param regId FCM token
     */
    private void requestRegistration(String regId) {
        AndroidUtils.log("###", "Requesting Terminal ID");
        // The request is queued on the shared RequestManager; failures go to ErrorListener and
        // skip the registration listener.
        RequestManager.getInstance().add(new RegisterRequest(regId,
                ContactSuggestions.getPassword(getApplicationContext()),
                AndroidUtils.getAppVersion(getApplicationContext()),
                createRegistrationListener(),
                new ErrorListener()).buildRequest());
    }

    /**
     * Requesting the API to replace FCM token
     * @param regId New FCM token
     */
    private void updateRegistration(String regId) {
        AndroidUtils.log("###", "Updating Reg ID");
        // Sends the current terminalId, so the backend replaces the token of that existing
        // terminal instead of creating a new one.
        RequestManager.getInstance().add(new UpdateRegidRequest(regId,
                terminalId,
                ContactSuggestions.getPassword(getApplicationContext()),
                AndroidUtils.getAppVersion(getApplicationContext()),
                createUpdateListener(),
                new ErrorListener()).buildRequest());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any exception from preferences, Firebase or request setup is logged and the intent ends
        // without retry.
        try {
			/* Terminal ID obtenido desde las preferencias */
            terminalId = AppPreferences.getTerminalId(getApplicationContext());

			/* FCM token obtenido */
            String token = FirebaseInstanceId.getInstance().getToken();
            AndroidUtils.log("###", "FCM Registration Token: " + token);
            registerToken(token);
        } catch (Exception e) {
            Log.e("RegIntentService", "Failed to complete token refresh", e);
        }
    }
}
