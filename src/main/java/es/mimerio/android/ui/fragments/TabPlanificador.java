/*
 * Hosts a web route planner in a WebView and links it to native features. On creation, cookies are
 * cleared on API 21 and later, and the WebView is set up with JavaScript and geolocation before
 * loading a fixed planner page. Web geolocation prompts are answered through native dialogs: the
 * pending origin and callback wait in static fields until the user allows or denies, or returns
 * from location settings with GPS on. When a page under the arrival-times prefix finishes loading,
 * its line and stop query values are sent to a background service. SSL errors always cancel the
 * load.
 */
package es.mimerio.android.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.UrlQuerySanitizer;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import es.mimerio.android.R;
import es.mimerio.android.application.AppPreferences;
import es.mimerio.android.promo.AndroidUtils;
import es.mimerio.android.services.PayThunderService;

public class TabPlanificador extends Fragment {

    private static final String PLANNER_URL = "https://www.transit-operator.example/planificador-sostenible/";
    private static final String PREFIX_TIEMPOS = "http://m.transit-operator.example/#wm-tiempos?";
    /**
     * Request code for the location settings screen, matched in onActivityResult.
     */
    private final int SWITCH_ON_GPS = 11;
    private static final String LINEA = "linea";
    private static final String PARADA = "parada";

    /**
     * Static so that refreshView can reach the WebView without an instance; each onCreateView
     * replaces it.
     */
    private static WebView webview;
    private LocationManager locationManager = null;
    /**
     * Holds the pending web geolocation request between the prompt and the user's answer.
     */
    private static String origin;
    private static GeolocationPermissions.Callback callback;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        final View view = inflater.inflate(R.layout.fragment_planner, container, false);

        // removeAllCookies exists only from API 21. Any failure is logged and the page still
        // loads.
        try {
            final CookieManager cookieManager = CookieManager.getInstance();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeAllCookies(null);
            }
        } catch (Throwable e) {
            Log.e("ERROR: ", e.getMessage());
        }

        webview = view.findViewById(R.id.webView);

        locationManager = (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);

        configureWebview();
        gotoPage();

        return view;
    }

    private void configureWebview() {
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setBuiltInZoomControls(false);
        webview.setWebViewClient(new GeoWebViewClient());

        // Configuración Webview
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setGeolocationEnabled(true);
        webview.setWebChromeClient(new GeoWebChromeClient());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    private void gotoPage() {
        webview.loadUrl(PLANNER_URL);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the GPS request code. If GPS is now on, the pending origin is granted;
        // otherwise the callback is not invoked here.
        switch (requestCode) {
            case SWITCH_ON_GPS:
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    callback.invoke(origin, true, false);
                }
                break;

        }
    }

    /**
     * Reloads the planner from outside the fragment; does nothing before the first view is
     * created.
     */
    public static void refreshView() {
        if (webview != null) {
            webview.loadUrl(PLANNER_URL);
        }
    }

    public class GeoWebChromeClient extends WebChromeClient {


        /**
         * Stores the request for the later dialogs. If GPS is on, it asks for permission; if not,
         * it offers the location settings.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            TabPlanificador.origin = origin;
            TabPlanificador.callback = callback;
            Log.e("##", "onGeolocationPermissionsShowPrompt()");
            if (checkGPS()) {
                requestPermission();
            } else {
                showGPSDisabledAlertToUser();
            }

        }

    }

    public class GeoWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(final WebView webView, final String url) {
            // Only URLs that start with PREFIX_TIEMPOS are passed to processQuery.
            if (url.startsWith(PREFIX_TIEMPOS)) {
                processQuery(url);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Shows the certificate dialog only when the saved last tab is 3. Both buttons cancel
            // the load and save false, and any other tab cancels without a dialog.
            if (AppPreferences.getLastTabSelected(getContext()) == 3) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                final TextView title = new TextView(getContext());
                title.setText(getString(R.string.titulo_certificado));
                title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_security, 0, 0, 0);
                title.setBackgroundColor(getResources().getColor(R.color.primary));
                title.setTextColor(getResources().getColor(R.color.icons));
                title.setTextSize(20);
                builder.setCustomTitle(title);

                builder.setMessage(getString(R.string.mensaje_certificado));

                builder.setPositiveButton(getString(R.string.boton_aceptar_certificado), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        handler.cancel();
                        AppPreferences.setCertificateAccepted(getContext(), false);
                    }
                });

                builder.setNegativeButton(getString(R.string.boton_cancelar_certificado), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                        AppPreferences.setCertificateAccepted(getContext(), false);
                        dialog.dismiss();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                handler.cancel();
            }

        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Every navigation stays in this WebView; returning true tells the WebView the app has
            // handled it.
            view.loadUrl(url);
            return true;
        }

    }

    /**
     * Reads the linea and parada query values; for example, a query of linea=4&parada=12 gives "4"
     * and "12". If either value is missing, it returns. Otherwise it starts the service when it is
     * not running and sends the bus event through its instance. Exceptions are printed and other
     * throwables are ignored.
     */
    public void processQuery(final String url) {
        try {
            final UrlQuerySanitizer sanat = new UrlQuerySanitizer(url);
            final String linea = sanat.getValue(LINEA);
            final String parada = sanat.getValue(PARADA);
            if (linea == null || parada == null) {
                return;
            }
            if (!AndroidUtils.isServiceRunning(PayThunderService.class, getActivity())) {
                Intent serviceIntent = new Intent(getActivity(), PayThunderService.class);
                getActivity().startService(serviceIntent);
            }
            Log.e("#####LANZAMOS", "######");
            PayThunderService.getInstance().sendBusEvent(linea, parada);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {

        }
    }

    /**
     * Only the GPS provider counts; network location alone returns false.
     */
    private boolean checkGPS() {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return true;
        }
        return false;

    }

    /**
     * A non-cancelable dialog. Accept opens location settings for a result with SWITCH_ON_GPS;
     * cancel closes it and leaves the web request unanswered.
     */
    private void showGPSDisabledAlertToUser() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder
                .setMessage(getString(R.string.gps_is_off))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.aceptar),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    final DialogInterface dialog,
                                    final int id) {
                                final Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(
                                        callGPSSettingIntent, SWITCH_ON_GPS);
                            }
                        });
        alertDialogBuilder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                                        final int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Allow grants and Don't allow denies. Passing retain as false means the choice is not
     * remembered, so the page can prompt again. Because the dialog is cancelable, dismissing it
     * without a button leaves the callback uninvoked.
     */
    public void requestPermission() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.locations));
        alertDialogBuilder
                .setMessage(getString(R.string.location_permission_message))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.allow),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {

                                callback.invoke(origin, true, false);

                            }
                        });
        alertDialogBuilder.setNegativeButton(getString(R.string.dont_allow),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {

                        callback.invoke(origin, false, false);
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();

    }

}
