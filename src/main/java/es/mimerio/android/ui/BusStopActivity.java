/*
 * Opens a bus-stop link. It shows the stop key in a toast when the link carries a
 * "#wm-tiempos?parada=" fragment, and otherwise hands the link to Chrome.
 */
package es.mimerio.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import es.mimerio.android.R;
import es.mimerio.android.application.ApplicationState;

public class BusStopActivity extends AppCompatActivity {

    private final static String TAG = "BusStopActivity";

    private void handleIntent(Intent intent) {

        Log.wtf(TAG, "Intent data: " + intent.getDataString());

        String queryString = intent.getDataString();
        // Removing "#" turns the fragment into a query the sanitizer can parse, so
        // "…/#wm-tiempos?parada=123" becomes "…/wm-tiempos?parada=123" and parada yields "123".
        if (queryString.contains("#wm-tiempos?parada=")) {
            queryString = queryString.replace("#", "");

            UrlQuerySanitizer urlSanitizer = new UrlQuerySanitizer();
            // No parameter sanitizers are registered, so without this flag the parada value would
            // be dropped.
            urlSanitizer.setAllowUnregisteredParamaters(true);
            urlSanitizer.parseUrl(queryString);

            if (urlSanitizer.hasParameter("parada")) {
                String busStopKey = urlSanitizer.getValue("parada");
                Log.wtf(TAG, "Parameter: " + busStopKey);

                Toast.makeText(this, busStopKey, Toast.LENGTH_LONG).show();

                return;
            }
        }

        // Any link without a parada parameter falls through to here.
        runInChrome(intent.getData());
    }

    private void runInChrome(Uri url) {
        Intent chromeIntent = new Intent();
        chromeIntent.setPackage("com.android.chrome");
        chromeIntent.setAction(Intent.ACTION_VIEW);
        chromeIntent.setData(url);

        try {
            startActivity(chromeIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bus_stop);

        handleIntent(getIntent());

        ApplicationState.getInstance().trackScreen(getTitle().toString());
    }
}
