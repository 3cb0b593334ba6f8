/*
 * Gives every caller one shared Volley RequestQueue, built on the first getInstance call; add
 * hands a request to that queue, which runs it and calls its listeners.
 */
package es.mimerio.android.request.queue;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import es.mimerio.android.application.ApplicationState;

/**
 * Holds the app's one Volley queue, created on first use.
 */
public class RequestManager {

    private static RequestManager instance;
    private RequestQueue queue;

    private RequestManager() {
        queue = Volley.newRequestQueue(ApplicationState.getInstance());
    }

    /**
     * Synchronized so that two first calls made at the same time cannot build two queues.
     */
    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    public void add(Request<?> request) {
        queue.add(request);
    }

}
