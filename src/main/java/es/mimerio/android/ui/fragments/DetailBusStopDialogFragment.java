/*
 * Shows a dialog for one bus stop with its name and a list of estimated arrivals, plus an
 * add-to-favourites button only while the stop is not stored in DBFavoritos. newInstance puts one
 * estimate into the arguments, while newInstanceMulitple keeps a list only in an instance field;
 * onCreate reads the arguments and onCreateDialog builds the view and fills the list. The host
 * activity must implement FavoritosHandler, and the instance is retained across configuration
 * changes. Afterwards the caller can push new data through updateData or updateDataMultiple, and
 * refreshData asks TabScheme for fresh estimates. The adapter, the arrivals list and both dialogs
 * sit in public static fields.
 */
package es.mimerio.android.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import es.mimerio.android.R;
import es.mimerio.android.application.ApplicationState;
import es.mimerio.android.application.AppPreferences;
import es.mimerio.android.database.DBFavoritos;
import es.mimerio.android.database.products.ProductDao;
import es.mimerio.android.model.Parada;
import es.mimerio.android.model.PasoPorParada;
import es.mimerio.android.model.Sublinea;
import es.mimerio.android.ui.ShowOffer;
import es.mimerio.android.ui.adapter.PasoPorParadaAdapter;
import es.mimerio.android.ui.adapter.ProductsListAdapter;
import es.mimerio.android.ui.fragments.callbacksInterfaces.FavoritosHandler;
import es.mimerio.android.ui.fragments.callbacksInterfaces.dummyImplementatios.DummyFavoritosHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Dialog showing the estimated arrivals at a bus stop.
 */

public class DetailBusStopDialogFragment extends DialogFragment {


    //The Parada information for this activity
    private Parada busStop;
    //The Sublinea information for this activity
    private Sublinea line;
    // The Paso por parada
    private PasoPorParada pasoPorParada;
    // The llegadas de una linea y sublinea en con paso por parada para varias paradas
    private ArrayList<PasoPorParada> pasoPorParadaMultiple;


    /**
     * Argument keys. Both factories set BUS_STOP and LINE, but only newInstance sets
     * PASO_POR_PARADA, so for the multiple variant getParcelable returns null and pasoPorParada
     * stays null.
     */
    private static final String BUS_STOP = "BUS_STOP";
    private static final String LINE = "LINE";
    private static final String PASO_POR_PARADA = "PASO_POR_PARADA";


    /**
     * A shared no-op handler. It is the field's initial value and is put back in onDetach, so
     * favoritosHandler is non-null even outside the attached window.
     */
    private static FavoritosHandler favDummyCallbacks = new DummyFavoritosHandler();
    private FavoritosHandler favoritosHandler = favDummyCallbacks;

    //The ViewHolder
    private View view;
    private TextView tvParada;
    private TextView tvLinea;
    private TextView tvTiempoEstimacion1;
    private TextView tvTiempoEstimacion2;
    private TextView tvDistanceEstimacion1;
    private TextView tvDistanceEstimacion2;
    /**
     * Static, so other classes can reach them. Each inflateContentMultiple or ordenacionDeParadas
     * call replaces the adapter, and each onCreateDialog replaces the list, so they always refer
     * to the most recently built dialog.
     */
    public  static PasoPorParadaAdapter adaptadorPasoPorParada;

    public static ListView listaParadasEnBusStopDialog;

    private Button imageButtonReload;

    //List with extra offers
    private ListView listaProductosEnBusStopDialog = null;

    /**
     * Also static. alertDialog is replaced on every onCreateDialog and progressDialog on every
     * refreshData.
     */
    public static AlertDialog alertDialog;
    public static ProgressDialog progressDialog;
    private Context context;

    /**
     * Factory for a single estimate. All three values go into the arguments bundle, so onCreate
     * can read them back.
     */
    public static DetailBusStopDialogFragment newInstance(Sublinea line, Parada busStop, PasoPorParada datos) {
        DetailBusStopDialogFragment fragment = new DetailBusStopDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(LINE, line);
        args.putParcelable(BUS_STOP, busStop);
        args.putParcelable(PASO_POR_PARADA, datos);
        fragment.setArguments(args);
        return fragment;
    }

    //creador para multiples pasos por parada
    public static DetailBusStopDialogFragment newInstanceMulitple(Sublinea line, Parada busStop, ArrayList<PasoPorParada> datos) {
        // The list is stored directly on the field rather than in the bundle, so it lives only as
        // long as this object does; setRetainInstance keeps it across configuration changes.
        DetailBusStopDialogFragment fragment = new DetailBusStopDialogFragment();
        fragment.pasoPorParadaMultiple = datos;
        Bundle args = new Bundle();
        args.putParcelable(LINE, line);
        args.putParcelable(BUS_STOP, busStop);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Precondition: the host must implement FavoritosHandler, because the favourites button
        // calls it.
        if (!(activity instanceof FavoritosHandler)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        favoritosHandler = (FavoritosHandler) activity;
        // Taken on every attach, as a retained instance is attached again to each new activity,
        // because refreshData builds its ProgressDialog from this context.
        context = activity;
    }

    //Read the parameters from the arguments
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment does not run onCreate again after a configuration change, so the
        // arguments are read once; later changes arrive only through updateData and
        // updateDataMultiple.
        setRetainInstance(true);
        line = getArguments().getParcelable(LINE);
        busStop = getArguments().getParcelable(BUS_STOP);
        pasoPorParada = getArguments().getParcelable(PASO_POR_PARADA);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder dialogInfoLineTimeBusStops = new AlertDialog.Builder(getActivity());

        //Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();


        // The parent is null because the AlertDialog supplies the container through setView.
        view = inflater.inflate(R.layout.dialog_fragment_detail_bus_stop_multiples_estimaciones, null);

        //Inicio del viewHolder
        tvParada = (TextView) view.findViewById(R.id.tvParada);
        tvLinea = (TextView) view.findViewById(R.id.tvLinea);
        tvTiempoEstimacion1 = (TextView) view.findViewById(R.id.tvTiempoEstimacion1);
        tvTiempoEstimacion2 = (TextView) view.findViewById(R.id.tvTiempoEstimacion2);
        tvDistanceEstimacion1 = (TextView) view.findViewById(R.id.tvDistanceEstimacion1);
        tvDistanceEstimacion2 = (TextView) view.findViewById(R.id.tvDistanceEstimacion2);

        //list of offers of bus stop
        listaProductosEnBusStopDialog = (ListView) view.findViewById(R.id.listaProductosEnBusStopDialog);
        // The offers list starts hidden; only inflateContent shows it, and only when at least one
        // valid product exists.
        listaProductosEnBusStopDialog.setVisibility(View.INVISIBLE);

        //list bus stops line
        listaParadasEnBusStopDialog = (ListView) view.findViewById(R.id.listaParadasEnBusStopDialog);
        // imageButtonReload is first looked up in onResume, which runs after this, so on a first
        // creation the field is still null here.
        if(imageButtonReload != null) imageButtonReload.setVisibility(View.INVISIBLE);

        // Fills the stop name and the estimates that newInstanceMulitple was given.
        inflateContentMultiple();

        dialogInfoLineTimeBusStops.setView(view);


        // Looks the stop up by line, subline and stop number. A null result means it is not stored
        // yet, so an add button is offered next to OK; otherwise only OK is shown. The buttons are
        // fixed when the dialog is built.
        if (new DBFavoritos(getActivity()).getFavorito(busStop.getNumLinea(), busStop.getNumSublinea(), busStop.getNumParada()) == null) {
            dialogInfoLineTimeBusStops.setNeutralButton(getString(R.string.favourites_add), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Goes to the host activity, or to the no-op handler if the fragment has
                    // already detached.
                    favoritosHandler.addFavorito(busStop);
                }
            });
            dialogInfoLineTimeBusStops.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DetailBusStopDialogFragment.this.dismiss();
                }
            });

        } else {

            dialogInfoLineTimeBusStops.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DetailBusStopDialogFragment.this.dismiss();
                }
            });

        }

        // The built dialog is also published in the static field before being returned.
        alertDialog = dialogInfoLineTimeBusStops.create();
        return alertDialog;
    }

    @Override
    public void onDestroy() {
        // Undoes the portrait lock that onResume applies.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Keeps the retained dialog from being dismissed along with its view
        try{

            // The catch logs any failure, so super.onDestroyView still runs.
            if (getDialog() != null && getRetainInstance()) {
                getDialog().setDismissMessage(null);
            }
        }catch(Throwable e){
            Log.e("Error", ""+e.getMessage());
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the old activity.
        favoritosHandler = favDummyCallbacks;
    }

    @Override
    public void onResume() {
        super.onResume();
        ApplicationState.getInstance().trackScreen("Consulta Tiempo Parada");
        // view is set in onCreateDialog, which runs before onResume, so the lookup has a view to
        // search; updateData and updateDataMultiple use this button.
        imageButtonReload = view.findViewById(R.id.imageButtonReload);

        // Locks the screen to portrait while the dialog is visible.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Fills the single-arrival views, which the layout keeps hidden until this runs.
     */
    private void inflateContent() {

        tvParada.setText(busStop.getNomParada());
        // Needs a non-null line, which only newInstance or updateData provide; the number and the
        // name are joined by a space.
        tvLinea.setText(line.getNumLinea() + " " + line.getNomLinea());
        tvLinea.setVisibility(View.VISIBLE);
        tvTiempoEstimacion1.setVisibility(View.VISIBLE);
        // Colours the line text only above API level 10.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
            tvLinea.setTextColor(line.getColor());

        // Any NullPointerException in the offers part is logged, and filling the estimates below
        // still goes ahead.
        try {
            //Get All offers and load them in Adapter
            final List<ProductDao> listaProductos = obtainProductData();
            listaProductosEnBusStopDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View clickedView, int pos, long id) {
                    // The listener captures the same list the adapter shows, so pos indexes the
                    // clicked row.
                    ProductDao pr = listaProductos.get(pos);
                    Intent i = new Intent(getActivity(), ShowOffer.class);
                    if (pr.getName() != null) {
                        i.putExtra("name", pr.getName());
                    }
                    i.putExtra("url", pr.getUrl());
                    startActivity(i);
                }
            });
            listaProductosEnBusStopDialog.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            if (listaProductos != null && listaProductos.size() > 0) {
                listaProductosEnBusStopDialog.setVisibility(View.VISIBLE);
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        if (pasoPorParada != null) {
            if (pasoPorParada.getStatus() == PasoPorParada.STATUS_OK) {

                Resources res = getActivity().getResources();
                String time;
                int minutes = pasoPorParada.getEstimacion1().getMinutos();
                //ESTIMACION 1
                if (minutes == 0) {
                    time = res.getString(R.string.inminentDeparture);
                } else
                    time = res.getQuantityString(R.plurals.nextBusMinutes, minutes, minutes);
                tvTiempoEstimacion1.setText(time);

                //METROS1
                tvDistanceEstimacion1.setText("(" + pasoPorParada.getEstimacion1().getMetros() + " m)");
                tvDistanceEstimacion1.setVisibility(View.VISIBLE);

                //Estimacion2 and Metros2
                int minutes2 = pasoPorParada.getEstimacion2().getMinutos();
                // The second arrival is shown only for a positive minute count; zero or less hides
                // both its time and its distance.
                if (minutes2 > 0) {
                    time = res.getQuantityString(R.plurals.nextBusMinutes, minutes2, minutes2);
                    tvTiempoEstimacion2.setText(time);
                    tvTiempoEstimacion2.setVisibility(View.VISIBLE);

                    //METROS 2
                    tvDistanceEstimacion2.setText("(" + pasoPorParada.getEstimacion2().getMetros() + " m)");
                    tvDistanceEstimacion2.setVisibility(View.VISIBLE);
                } else {
                    tvTiempoEstimacion2.setVisibility(View.GONE);
                    tvDistanceEstimacion2.setVisibility(View.GONE);
                }

            } else {
                // A status other than OK shows only the no-estimations message.
                tvTiempoEstimacion1.setText(R.string.noestimations);
                tvTiempoEstimacion2.setVisibility(View.GONE);
                tvDistanceEstimacion1.setVisibility(View.GONE);
                tvDistanceEstimacion2.setVisibility(View.GONE);
            }
        } else {
            // With no estimate yet, a loading text is shown.
            tvTiempoEstimacion1.setText(R.string.loading);
            tvTiempoEstimacion2.setVisibility(View.GONE);
            tvDistanceEstimacion1.setVisibility(View.GONE);
            tvDistanceEstimacion2.setVisibility(View.GONE);
        }
    }

    private void inflateContentMultiple() {
        // Shows the stop number and name. A null list leaves whatever adapter the list already
        // had.
        tvParada.setText(busStop.getNumParada() + " " + busStop.getNomParada());
        if(pasoPorParadaMultiple != null) {
            // Sorting is needed only for two or more entries. The adapter is then rebuilt here
            // from the field that ordenacionDeParadas reassigned.
            if(pasoPorParadaMultiple.size() > 1){
                ordenacionDeParadas();
            }

            adaptadorPasoPorParada = new PasoPorParadaAdapter(this.getContext(), pasoPorParadaMultiple);
            listaParadasEnBusStopDialog.setAdapter(adaptadorPasoPorParada);
        }

    }


    /**
     * Loads the still valid products into the offers list and returns them
     */
    private List<ProductDao> obtainProductData() {
        // Only the first product of the ordered list is considered.
        List<ProductDao> list = ProductDao.getAllProductsOrdered();
        List<ProductDao> validProducts = new ArrayList<ProductDao>();

        // Only the first product of the ordered list is checked; it is valid for 15 days
        Iterator<ProductDao> iterator = list.iterator();
        if (iterator.hasNext()) {
            ProductDao offer = iterator.next();
            // 1296000000 ms equals 15 × 86,400,000 ms. A product stamped 10 days ago is kept, but
            // one stamped 16 days ago is dropped, which leaves the list empty so the offers view
            // stays hidden.
            if ((offer.getMeetingTimeStamp() + 1296000000L) > System.currentTimeMillis())
                validProducts.add(offer);
        }

        // The adapter is attached here as a side effect, and inflateContent relies on it.
        ProductsListAdapter adapter = new ProductsListAdapter(getActivity(), validProducts, getActivity());
        listaProductosEnBusStopDialog.setAdapter(adapter);

        return validProducts;
    }


    /**
     * Sorts the arrivals by line, puts the preferred line first ordered by time and shows them
     */
    private void ordenacionDeParadas(){

        //Ordenamos el array por LINEA
        Collections.sort(pasoPorParadaMultiple, new Comparator<PasoPorParada>() {
            public int compare(PasoPorParada r1, PasoPorParada r2) {
               // Each key is the text of getLinea() before its first space, compared as text while
               // ignoring case. For example "10 …" sorts before "2 …" because '1' < '2'.
               // getLinea() must contain a space, otherwise substring(0, -1) throws.
               return r1.getLinea().substring(0, r1.getLinea().indexOf(" ")).compareToIgnoreCase(r2.getLinea().substring(0, r2.getLinea().indexOf(" ")));
            }
        });

        //Buscamos las fav y separamos
        ArrayList<PasoPorParada> paradasLineaFavgoritas = new ArrayList<PasoPorParada>();
        // Because an entry is removed inside the loop, i-- makes the element shifted into index i
        // get checked too. Entries at indices 2 and 3 are both moved this way.
        for (int i = 0; i < pasoPorParadaMultiple.size(); i++) {
            PasoPorParada paso = pasoPorParadaMultiple.get(i);
            // The line key is compared with the preferred line name from AppPreferences, converted
            // to a String.
            if(paso.getLinea().substring(0, paso.getLinea().indexOf(" ")).equals(String.valueOf(AppPreferences.getFullLineName(getContext())))){
                paradasLineaFavgoritas.add(paso);
                pasoPorParadaMultiple.remove(paso);
                i--;
            }
        }

        //Ordenamos las fav por tiempo
        if(paradasLineaFavgoritas.size() > 1) {
            // Sorts by the first estimate's minutes, ascending. Collections.sort is stable, so
            // entries with equal minutes keep their line order.
            Collections.sort(paradasLineaFavgoritas, new Comparator<PasoPorParada>() {
                public int compare(PasoPorParada r1, PasoPorParada r2) {
                    if (r1.getEstimacion1().getMinutos() > r2.getEstimacion1().getMinutos()) {
                        return 1;
                    } else if (r1.getEstimacion1().getMinutos() < r2.getEstimacion1().getMinutos()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        }

        //Vuelves a añadir las no fav
        paradasLineaFavgoritas.addAll(pasoPorParadaMultiple);
        pasoPorParadaMultiple = paradasLineaFavgoritas;
        adaptadorPasoPorParada = new PasoPorParadaAdapter(this.getContext(), pasoPorParadaMultiple);
        listaParadasEnBusStopDialog.setAdapter(adaptadorPasoPorParada);
    }



    @Override
    public void show(FragmentManager fm, String tag) {
        // A plain add plus commit. commit throws IllegalStateException once the activity state is
        // saved, and the catch logs that and the dialog is simply not shown.
        try {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(this, tag);
            transaction.commit();
        } catch (Throwable e) {
            Log.e("Error", "" + e.getMessage());
        }
    }

    /**
     * Requires onCreateDialog to have run, because inflateContent writes into the TextViews it
     * found. Fields are replaced before the views are refilled.
     */
    public void updateData(Sublinea newLine, Parada newBusStop, PasoPorParada newPasoPorParada) {
        line = newLine;
        busStop = newBusStop;
        pasoPorParada = newPasoPorParada;
        if(imageButtonReload != null) {
            imageButtonReload.setOnClickListener(new View.OnClickListener()

            {
                @Override
                public void onClick (View view){

                }
            });

        }

        inflateContent();
    }

    /**
     * Shows the reload button and wires it to refreshData, then rebuilds the list from the new
     * data.
     */
    public void updateDataMultiple(Sublinea newLine, Parada newBusStop, ArrayList<PasoPorParada> newPasoPorParada) {
        line = newLine;
        busStop = newBusStop;
        pasoPorParadaMultiple = newPasoPorParada;
        if(imageButtonReload != null) {
            imageButtonReload.setVisibility(View.VISIBLE);
            imageButtonReload.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    refreshData();
                }
            });
        }

        inflateContentMultiple();
    }


    public void refreshData() {


        // Clearing the adapter empties the list while new estimates load.
        listaParadasEnBusStopDialog.setAdapter(null);

        // Uses the activity stored in onAttach.
        progressDialog = new ProgressDialog(context);

        progressDialog.setMessage(getResources().getString(R.string.updating));
        // The progress dialog is shown before the request is sent.
        progressDialog.show();
        // The current time is read at request time, separately for each listener.
        TabScheme.getInstance().getBusStopEstimationHandler().requestGetEstimationMultiple(busStop.getNumLinea(), busStop.getNumParada(), TabScheme.getInstance().createGetEstimacionSuccessListener(busStop, System.currentTimeMillis()), TabScheme.getInstance().createGetEstimationErrorListener(busStop, System.currentTimeMillis()));

    }

}
