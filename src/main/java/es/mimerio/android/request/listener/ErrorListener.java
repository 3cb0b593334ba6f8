package es.mimerio.android.request.listener;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Error listener for calls whose failure needs no handling: the error is only logged.
 */
public class ErrorListener implements Response.ErrorListener {

    private static final String TAG = ErrorListener.class.getName();

    @Override
    public void onErrorResponse(VolleyError error) {
        // The throwable is logged with its stack trace. Nothing else runs, so no caller state is
        // reset on failure.
        Log.e(TAG, "Volley error", error); //$NON-NLS-1$
    }

}
