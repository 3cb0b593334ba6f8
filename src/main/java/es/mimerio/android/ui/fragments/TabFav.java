/*
 * Shows the user's favourite bus stops as a list and lets them open arrival estimates for a stop
 * or delete it from favourites. Each favourite is turned into a Parada through DBParadas, and the
 * results are put into the shared paradasFavoritas list, which the adapter was given at view
 * creation; the list is refilled in place and the adapter is then notified. Tapping a row asks the
 * host activity to show a dialog and request estimates, passing success and error listeners built
 * here, and a long press confirms deletion through the host. The three host callbacks fall back to
 * static placeholder handlers while detached. A rate-app button uses the Play in-app review flow,
 * with a dialog fallback.
 */
package es.mimerio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import es.mimerio.android.R;
import es.mimerio.android.application.AppPreferences;
import es.mimerio.android.promo.AndroidUtils;
import es.mimerio.android.promo.PaythunderPromo;
import es.mimerio.android.request.exception.ApiException;
import es.mimerio.android.request.listener.BusStopEstimationListener;
import es.mimerio.android.request.listener.EstimacionErrorRequest;
import es.mimerio.android.request.parser.FavoritosParser;
import es.mimerio.android.request.parser.PasoParadaParser;
import es.mimerio.android.database.DBFavoritos;
import es.mimerio.android.database.DBParadas;
import es.mimerio.android.database.DBSublineas;
import es.mimerio.android.model.Favorito;
import es.mimerio.android.model.Parada;
import es.mimerio.android.model.PasoPorParada;
import es.mimerio.android.model.Sublinea;
import es.mimerio.android.ui.Main;
import es.mimerio.android.ui.adapter.FavoritosListAdapter;
import es.mimerio.android.ui.fragments.callbacksInterfaces.BusStopEstimationHandler;
import es.mimerio.android.ui.fragments.callbacksInterfaces.FavoritosHandler;
import es.mimerio.android.ui.fragments.callbacksInterfaces.LocationHandler;
import es.mimerio.android.ui.fragments.callbacksInterfaces.dummyImplementatios.DummyBusStopEstimationHandler;
import es.mimerio.android.ui.fragments.callbacksInterfaces.dummyImplementatios.DummyFavoritosHandler;
import es.mimerio.android.ui.fragments.callbacksInterfaces.dummyImplementatios.DummyLocationHandler;
import es.mimerio.android.ui.fragments.fragmentsBehaviourInterfaces.FavoritosChangesListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class TabFav extends Fragment implements FavoritosChangesListener {

    private static final String TAG = "TabFav";

    /**
     * The callback fields start as the shared static placeholders, so they are never null before
     * onAttach or after onDetach.
     */
    private BusStopEstimationHandler busStopEstimationHandler = busStopsDummyCallbacks;
    private FavoritosListAdapter favoritosAdapter;
    private FavoritosHandler favoritosHandler = favDummyCallbacks;
    private LocationHandler locationHandler = locationDummyCallbacks;
    /**
     * The adapter holds this same list object, so it must be changed in place with clear and add;
     * assigning a new list would leave the adapter showing the old rows.
     */
    private ArrayList<Parada> paradasFavoritas = new ArrayList<Parada>();
    private View parentView;
    private android.content.Context context;
    private FloatingActionButton recargasAucorsaFAB;
    private FloatingActionButton opinionFAB;
    private ViewGroup viewGroup;
    private ReviewManager reviewManager;
    /**
     * Static placeholders shared by every instance of the fragment.
     */
    private static BusStopEstimationHandler busStopsDummyCallbacks = new DummyBusStopEstimationHandler();
    private static FavoritosHandler favDummyCallbacks = new DummyFavoritosHandler();
    private static LocationHandler locationDummyCallbacks = new DummyLocationHandler();

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // This throws only when the activity implements none of the three interfaces; each cast
        // below still needs its own interface.
        if (!(activity instanceof FavoritosHandler) &&
                !(activity instanceof BusStopEstimationHandler) &&
                !(activity instanceof LocationHandler)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        favoritosHandler = (FavoritosHandler) activity;
        busStopEstimationHandler = (BusStopEstimationHandler) activity;
        locationHandler = (LocationHandler) activity;

    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Swapping back to the placeholders means the fragment no longer holds a reference to the
        // detached activity.
        this.favoritosHandler = favDummyCallbacks;
        this.busStopEstimationHandler = busStopsDummyCallbacks;
        this.locationHandler = locationDummyCallbacks;
    }

    /**
     * Builds a Volley listener that replaces the favourites with those in a server JSON response.
     * Parsing runs before the list is cleared, so an ApiException is only logged and the current
     * rows stay as they are.
     */
    private Response.Listener<JSONObject> createFavoritosSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    final ArrayList<Favorito> favoritos = FavoritosParser.parseFavoritos(response);

                    paradasFavoritas.clear();

                    Parada parada;
                    for (Favorito favorito : favoritos) {
                        // Looks up the stop by line, stop number and sub-line, creating a new
                        // DBParadas helper for each favourite.
                        parada = new DBParadas(getActivity()).getParada(
                                favorito.getLinea(),
                                favorito.getParada(),
                                favorito.getSublinea());

                        paradasFavoritas.add(parada);
                    }

                    favoritosAdapter.notifyDataSetChanged();

                } catch (ApiException e) {
                    Log.e(TAG, "error " + e.getCode() + " " + e.getMessage());
                }
            }
        };
    }


    /**
     * Terminal id, device id and the current longitude and latitude are read once, when the
     * listener is built, and are passed with timeOfIntent to the BusStopEstimationListener base
     * class.
     */
    private BusStopEstimationListener createGetEstimacionSuccessListener(final Parada parada,
                                                                         final long timeOfIntent) {
        long terminalId = AppPreferences.getTerminalId(getActivity());
        String deviceId = AndroidUtils.getDeviceId(getActivity());

        return new BusStopEstimationListener(terminalId, deviceId, locationHandler.getLongitude(),
                locationHandler.getLatitude(), parada.getNumLinea(), parada.getNumSublinea(),
                parada.getNumParada(), timeOfIntent) {
            @Override
            public void onResponse(String response) {
                // The base class handles the response before the dialog is updated here.
                super.onResponse(response);

                Log.d(TAG, response);

                Sublinea linea = DBSublineas.getLineaFromParada(getActivity(), parada);

                // If no sub-line matches the stop, the open dialog is left without an update.
                if (linea == null) {
                    return;
                }

                final ArrayList<PasoPorParada> pasoPorParadas = PasoParadaParser.parsePasosParadaWithContext(response, context);

                PasoPorParada pasoPorParada;
                pasoPorParada = new PasoPorParada();
                final ArrayList<PasoPorParada> pasoPorParadasActivos = new ArrayList<PasoPorParada>();
                final ArrayList<Integer> minutos = new ArrayList<Integer>();
                // Keeps entries with STATUS_OK and collects each non-negative estimate in minutes.
                // For example, estimates of 3 and -1 add only 3. The dialog below receives the
                // full parsed list, not the filtered one.
                for (PasoPorParada pp : pasoPorParadas) {
                    if (pp.getStatus() == PasoPorParada.STATUS_OK) {
                        pasoPorParadasActivos.add(pp);
                        if (pp.getEstimacion1().getMinutos() >= 0) {
                            minutos.add(pp.getEstimacion1().getMinutos());
                        }
                        if (pp.getEstimacion2().getMinutos() >= 0) {
                            minutos.add(pp.getEstimacion2().getMinutos());
                        }
                    }
                }

                busStopEstimationHandler.updateDialogNextBusMultiple(linea, parada, pasoPorParadas);
            }
        };
    }

    /**
     * Builds the error listener for the estimate request. It closes the detail dialogs kept in
     * DetailBusStopDialogFragment's static fields, then shows a non-cancelable connection error
     * dialog that also closes itself after a delay.
     */
    public EstimacionErrorRequest createGetEstimationErrorListener(final Parada parada, final long timeOfIntent) {
        long terminalId = AppPreferences.getTerminalId(getActivity());
        String deviceId = AndroidUtils.getDeviceId(getActivity());

        return new EstimacionErrorRequest(terminalId, deviceId, locationHandler.getLongitude(), locationHandler.getLatitude(), parada.getNumLinea(), parada.getNumSublinea(), parada.getNumParada(), timeOfIntent) {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The progress dialog is reset to null after it is dismissed, so later code finds
                // no pending progress dialog.
                if (DetailBusStopDialogFragment.progressDialog != null
                        && DetailBusStopDialogFragment.progressDialog.isShowing()) {
                    DetailBusStopDialogFragment.progressDialog.dismiss();
                    DetailBusStopDialogFragment.progressDialog = null;
                }
                DetailBusStopDialogFragment.alertDialog.dismiss();
                DetailBusStopDialogFragment.alertDialog.cancel();
                // Uses the context captured in onCreateView.
                AlertDialog.Builder finishDialog = new AlertDialog.Builder(context);

                finishDialog.setTitle(R.string.errorconecction);

                finishDialog.setMessage(R.string.txt_no_conection)
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setNegativeButton(R.string.close,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.dismiss();
                                        dialog.cancel();

                                    }
                                });

                final AlertDialog finishAlert = finishDialog.create();
                finishAlert.show();
                final Handler handler = new Handler();
                // Closes the error dialog automatically after ten seconds
                final Runnable runnable = new Runnable() {
                    // Checks isShowing, so if the user has already pressed Close, the delayed run
                    // does nothing.
                    public void run() {
                        if (finishAlert.isShowing()) {
                            finishAlert.dismiss();
                            finishAlert.cancel();
                        }

                    }
                };

                handler.postDelayed(runnable, 10000);
            }

        };

    }

    /**
     * Creates the review manager and binds the rate button. When the saved preference says to hide
     * the button, it is set to GONE and gets no click listener. It needs parentView, so it runs at
     * the end of onCreateView.
     */
    private void init() {
        reviewManager = com.google.android.play.core.review.ReviewManagerFactory.create(getContext());

        opinionFAB = parentView.findViewById(R.id.opinionFAB);

        if (AppPreferences.isShowRateFab(getContext())) {
            opinionFAB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRateApp();
                }
            });
        } else {
            opinionFAB.setVisibility(View.GONE);
        }
    }

    /**
     * Offers three choices. Positive opens the store page, negative does nothing, and neutral
     * hides the button and saves that choice, so init and onResume keep it hidden afterwards.
     */
    private void showRateAppFallbackDialog() {
        new MaterialAlertDialogBuilder(getContext())
                .setTitle(R.string.rate_app_title)
                .setMessage(R.string.rate_app_message)
                .setPositiveButton(R.string.rate_btn_pos, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        redirectToPlayStore();
                    }
                })
                .setNegativeButton(R.string.rate_btn_neg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNeutralButton(R.string.rate_btn_nut, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        opinionFAB.setVisibility(View.GONE);
                        AppPreferences.setShowRateFab(getContext(), false);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                })
                .show();
    }

    /**
     * Reloads favourites from the local database. Favourites with no matching stop are skipped, so
     * three stored favourites with one missing stop give two rows.
     */
    @Override
    public void notifyFavoritosSetInvalidated() {
        final ArrayList<Favorito> favoritos = new DBFavoritos(getActivity()).getFavoritos();

        paradasFavoritas.clear();

        Parada parada;
        for (Favorito favorito : favoritos) {

            parada = new DBParadas(getActivity()).getParada(
                    favorito.getLinea(),
                    favorito.getParada(),
                    favorito.getSublinea());

            if (parada != null) {
                paradasFavoritas.add(parada);
            }
        }

        favoritosAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the promo only while its enabled flag is set. It hides the rate button if the
     * preference was turned off, then refreshes the list. It relies on opinionFAB and the adapter
     * created in onCreateView.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void onResume() {
        super.onResume();

        if (PaythunderPromo.enabled) {
            PaythunderPromo.showPromo(getActivity(), getContext(), recargasAucorsaFAB);
        }

        if (!AppPreferences.isShowRateFab(getContext())) {
            opinionFAB.setVisibility(View.GONE);
        }

        notifyFavoritosSetInvalidated();
    }

    /**
     * Tries the market: scheme first. If no activity can handle it, it opens the store's web page
     * for the same package name.
     */
    public void redirectToPlayStore() {
        String appPackageName = Main.getInstance().getMainPackageName();

        try {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));

        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Once the fragment is visible, changes in user visibility show or dismiss the promo. Before
     * that, the hint only sets the enabled flag, so onResume shows the promo later.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisible()) {
            if (isVisibleToUser) {
                PaythunderPromo.showPromo(getActivity(), getContext(), recargasAucorsaFAB);
            } else {
                PaythunderPromo.dismissShowcase();
            }
        } else {
            PaythunderPromo.enabled = true;
        }
    }

    /**
     * Captures the context, inflates the layout, retains the instance, wires the adapter to the
     * shared list and sets the row click handlers.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final android.view.ViewGroup container,
                             final Bundle savedInstanceState) {
        context = getActivity();

        parentView = inflater.inflate(R.layout.fragment_list_fav, container, false);
        viewGroup = container;
        // Retaining the instance keeps paradasFavoritas and the handler fields across
        // configuration changes.
        this.setRetainInstance(true);

        favoritosAdapter = new FavoritosListAdapter(getActivity(), paradasFavoritas);

        final ListView listView = parentView.findViewById(android.R.id.list);
        listView.setAdapter(favoritosAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent,
                                    final View view,
                                    final int position,
                                    final long id) {
                // A stop with no matching sub-line is ignored. Otherwise the dialog is shown first
                // and then the request is made. The two listeners each read
                // System.currentTimeMillis separately, moments apart.
                Sublinea linea = DBSublineas.getLineaFromParada(getActivity(), paradasFavoritas.get(position));
                if (linea == null) {
                    return;
                }
                busStopEstimationHandler.showDialogNextBus(linea, paradasFavoritas.get(position), null);
                busStopEstimationHandler.requestGetEstimationMultiple(paradasFavoritas.get(position).getNumLinea(),
                        paradasFavoritas.get(position).getNumParada(),
                        createGetEstimacionSuccessListener(paradasFavoritas.get(position), System.currentTimeMillis()),
                        createGetEstimationErrorListener(paradasFavoritas.get(position), System.currentTimeMillis()));

            }
        });

        // A confirmed delete looks up the stored favourite to get its id, builds a BAJA action for
        // the same line, sub-line and stop, and hands it to the host. Returning true consumes the
        // long press.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.fav);
                builder.setMessage(R.string.delete_fav_question)
                        .setCancelable(false)
                        .setPositiveButton(R.string.delete_fav_dialog_title, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Favorito tempfav = new DBFavoritos(getActivity()).getFavorito(paradasFavoritas.get(position).getNumLinea(),
                                        paradasFavoritas.get(position).getNumSublinea(), paradasFavoritas.get(position).getNumParada());
                                Favorito fav = new Favorito(tempfav.getIdFavorito(), paradasFavoritas.get(position).getNumLinea(),
                                        paradasFavoritas.get(position).getNumSublinea(), paradasFavoritas.get(position).getNumParada(),
                                        Favorito.Acciones.BAJA);
                                favoritosHandler.deleteFavorito(fav);
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();

                return true;
            }
        });
        listView.setEmptyView(parentView.findViewById(android.R.id.empty));
        // opinionFAB is looked up again in init. The recharge button is used only by the promo
        // calls.
        opinionFAB = parentView.findViewById(R.id.opinionFAB);
        recargasAucorsaFAB = parentView.findViewById(R.id.recargaAucorsaFAB);
        init();

        return parentView;
    }


    /**
     * Requests review info asynchronously. On success it launches the review flow and ignores its
     * completion; on failure it shows the fallback dialog.
     */
    public void showRateApp() {

        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    ReviewInfo info = task.getResult();

                    Task<Void> flow = reviewManager.launchReviewFlow(getActivity(), info);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                        }
                    });
                } else {
                    showRateAppFallbackDialog();
                }
            }
        });

    }
}
