/*
 * Drives Main, its tabs, the favourites widget and the stop dialog under Robolectric against the
 * stub server. Estimates come back on network threads, so await idles the main looper and polls a
 * check up to 250 times. dialogRows uses it to wait for the dialog's list to fill. Favourites are
 * written into DBFavoritos before the activity is built, so tabs and widget find them. Several
 * tests hand made-up XML straight to TabScheme's success listener, to check how the dialog sorts
 * and writes its times.
 */
package es.mimerio.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import es.mimerio.android.R;
import es.mimerio.android.application.AppPreferences;
import es.mimerio.android.database.DBFavoritos;
import es.mimerio.android.database.DBParadas;
import es.mimerio.android.model.EstimacionParada;
import es.mimerio.android.model.Favorito;
import es.mimerio.android.model.PasoPorParada;
import es.mimerio.android.model.Sublinea;
import es.mimerio.android.services.FavsWidgetService;
import es.mimerio.android.ui.adapter.PasoPorParadaAdapter;
import es.mimerio.android.ui.fragments.DetailBusStopDialogFragment;
import es.mimerio.android.ui.fragments.TabFav;
import es.mimerio.android.ui.fragments.TabMap;
import es.mimerio.android.ui.fragments.TabScheme;
import es.mimerio.android.ui.widgets.FavsWidgetProvider;
import es.mimerio.host.MapStandIn;
import es.mimerio.stubserver.StubServer;

/**
 * Arrival estimates asked from the Scheme tab, the Favourites tab, the home-screen widget and the map,
 * answered by the stub server, and the stop dialog's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class EstimatesJobsTest {

    /** A minutes text as the dialog and the map's window write it. */
    private static final String MINUTES = "Llegada inminente|\\d+ min";

    /**
     * Set anew in setUp before each test.
     */
    private Application app;

    @Before
    public void setUp() {
        // One test switches the estimates off; it switches them back on in a finally block so that
        // later tests get answers.
        StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void schemeTabListsTheStopsAndATappedStopShowsEveryLine() throws Exception {
        // The stop must be a favourite before Main is built, so the list shows the star.
        favourite("01", "1", "1001");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Position 1 of the action bar's navigation is the Scheme tab.
        TabScheme scheme = tab(main, 1, TabScheme.class);
        Spinner spinner = scheme.getView().findViewById(R.id.spinneresquema);

        // Entry 0 is the placeholder, with empty numbers, which reads "/ Elige una línea".
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < spinner.getCount(); i++) {
            Sublinea s = (Sublinea) spinner.getItemAtPosition(i);
            entries.add(s.getNumLinea() + "/" + s.getNumSublinea() + " " + s.getNomLinea());
        }
        assertEquals(Arrays.asList("/ Elige una línea", "01/1 Estación - Hospital", "01/2 Estación - Hospital",
                "03/1 Barrio Norte - Barrio Sur", "03/2 Barrio Norte - Barrio Sur", "05/1 Circular"), entries);
        Sublinea line = (Sublinea) spinner.getItemAtPosition(1);
        // The spinner's own row for the line has a number badge whose background is the line's
        // colour.
        TextView number = spinner.getAdapter().getView(1, null, spinner).findViewById(R.id.tvLineNumber);
        assertEquals("01", number.getText().toString());
        assertEquals(line.getColor(), ((ColorDrawable) number.getBackground()).getColor());

        spinner.setSelection(1);
        idle();
        ListView stops = scheme.getView().findViewById(R.id.schemelist);
        // The stops keep the route's order, not numeric order: 1001 is third.
        assertEquals(Arrays.asList("2001 Estación de Autobuses", "2002 Calle Real", "1001 Plaza Mayor",
                "2003 Mercado Central", "2004 Hospital General"), texts(stops, R.id.nomParada));
        View plaza = row(stops, 2);
        // Only the favourite stop has the star; the others have the stop icon.
        assertEquals(R.drawable.ic_star, icon(plaza));
        assertEquals(R.drawable.ic_stop, icon(row(stops, 0)));
        // The line badge is tinted with the line's colour in SRC_ATOP mode.
        assertEquals(new PorterDuffColorFilter(line.getColor(), PorterDuff.Mode.SRC_ATOP),
                plaza.findViewById(R.id.logoLinea1).getBackground().getColorFilter());
        // The choice is kept in AppPreferences as the spinner position and the bare line number.
        assertEquals(1, AppPreferences.getLineSelectedInScheme(main));
        assertEquals("01", AppPreferences.getFullLineName(main));

        // The tap opens the stop dialog, which asks the stub server for the stop's estimates;
        // dialogRows waits for them.
        stops.performItemClick(plaza, 2, 2);
        ListView rows = dialogRows(main);
        assertEquals("1001 Plaza Mayor", text(dialog(main).findViewById(R.id.tvParada)));
        // Every line passing stop 1001 is listed, not just the chosen one, each as "number -
        // name".
        assertEquals(Arrays.asList("01 - Estación - Hospital", "03 - Barrio Norte - Barrio Sur", "05 - Circular"),
                texts(rows, R.id.nomLinea));
        assertEquals(line.getColor(), ((TextView) row(rows, 0).findViewById(R.id.nomLinea)).getCurrentTextColor());
        // The stub's minutes are not fixed, so only their form is checked.
        assertTrue(texts(rows, R.id.tvTiempoEstimacion1).get(0).matches(MINUTES));
    }

    @Test
    public void favouritesTabTapShowsEveryLineAtThatStop() throws Exception {
        favourite("03", "1", "1001");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Position 2 is the Favourites tab, and android.R.id.list is its list.
        ListView favs = tab(main, 2, TabFav.class).getView().findViewById(android.R.id.list);
        assertEquals(1, favs.getAdapter().getCount());

        favs.performItemClick(row(favs, 0), 0, 0);
        ListView rows = dialogRows(main);
        assertEquals("1001 Plaza Mayor", text(dialog(main).findViewById(R.id.tvParada)));
        // The same three lines as in the Scheme tab: the dialog lists the stop's lines, whichever
        // favourite was tapped.
        assertEquals(3, rows.getAdapter().getCount());
    }

    @Test
    public void widgetRowOpensMainWithThatLinesEstimate() throws Exception {
        favourite("01", "1", "1001");
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Creating the widget runs FavsWidgetProvider for a new widget id and gives its view.
        int id = shadowOf(widgets).createWidget(FavsWidgetProvider.class, R.layout.widget_favs_layout);
        ListView list = shadowOf(widgets).getViewFor(id).findViewById(R.id.listViewWidget);

        // The launcher fills the widget's list from FavsWidgetService's rows.
        Intent service = new Intent(app, FavsWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The factory from FavsWidgetService gives the rows; the test plays the launcher's part.
        final RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(FavsWidgetService.class, service).create().get().onGetViewFactory(service);
        assertEquals(1, factory.getCount());
        // An adapter over the factory, so the widget's ListView shows the factory's RemoteViews.
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return factory.getCount(); }
            public Object getItem(int position) { return null; }
            public long getItemId(int position) { return factory.getItemId(position); }
            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews rv = factory.getViewAt(position);
                // Marks each row as a collection child, as the launcher's rows are, so the row's
                // click goes through the list's intent template.
                rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return rv.apply(parent.getContext(), parent);
            }
        });
        // Measuring and laying out the list makes its child views, which getChildAt needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // In the widget the line reads "Línea 01", not the dialog's "number - name".
        assertEquals(Arrays.asList("Línea 01"), texts(list, R.id.nomLinea));
        assertEquals(Arrays.asList("1001 Plaza Mayor"), texts(list, R.id.nomParada));

        // The click starts an activity; it is taken from the application's queue.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Main.class.getName(), opened.getComponent().getClassName());

        // Main built from that intent opens the dialog at once for the favourite's stop.
        Main main = Robolectric.buildActivity(Main.class, opened).setup().get();
        ListView rows = dialogRows(main);
        assertEquals("1001 Plaza Mayor", text(dialog(main).findViewById(R.id.tvParada)));
        // Only the favourite's line is listed, by its bare number.
        assertEquals(Arrays.asList("01"), texts(rows, R.id.nomLinea));
        assertTrue(texts(rows, R.id.tvTiempoEstimacion1).get(0).matches(MINUTES));
    }

    @Test
    public void mapTabDrawsTheLineAndATappedStopShowsItsEstimate() throws Exception {
        favourite("01", "1", "1001");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        TabMap tabMap = tab(main, 0, TabMap.class);
        // MapStandIn takes the place of the real map, and onMapReady is called by hand.
        MapStandIn map = new MapStandIn();
        tabMap.onMapReady(map.map);
        Spinner spinner = tabMap.getView().findViewById(R.id.spinnermapa);
        Sublinea line = (Sublinea) spinner.getItemAtPosition(1);

        spinner.setSelection(1);
        idle();
        // Choosing a line draws one polyline in its colour and one marker per stop, five here, and
        // moves the camera.
        assertEquals(1, map.polylines.size());
        assertEquals(line.getColor(), map.polylines.get(0).getColor());
        assertEquals(5, map.markers.size());
        assertEquals("Plaza Mayor", map.markers.get(2).getTitle());
        assertNotNull(map.cameraTarget);

        // Marker 0 is stop 2001, which is not a favourite, so its window hides the star.
        map.tapMarker(0);
        assertEquals(View.INVISIBLE, map.infoWindow.findViewById(R.id.ivFav).getVisibility());
        map.tapMarker(2);
        final View window = map.infoWindow;
        final TextView minutes = window.findViewById(R.id.tvTiempoEstimacion1);
        // The window first shows the loading text while the estimate is fetched.
        assertEquals("Cargando…", text(minutes));
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Returning null keeps await polling.
                return text(minutes).matches(MINUTES) ? true : null;
            }
        });
        assertEquals("1001 Plaza Mayor", text(window.findViewById(R.id.tvParada)));
        // The map's window writes "number name" without the dash.
        assertEquals("01 Estación - Hospital", text(window.findViewById(R.id.tvLinea)));
        assertEquals(line.getColor(), ((TextView) window.findViewById(R.id.tvLinea)).getCurrentTextColor());
        // Marker 2 is stop 1001, which is a favourite, so the star shows.
        assertEquals(View.VISIBLE, window.findViewById(R.id.ivFav).getVisibility());
    }

    /** The chosen line first, by time, then the others by line; 0 minutes is imminent; a second bus only above 0. */
    @Test
    public void dialogSortsTheLinesAndWritesTheirTimes() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // This opens the dialog with the server's rows first; the listener call then replaces
        // them.
        TabScheme scheme = openStop(main, 3, 3); // line 03 sub-line 1, stop 1001
        // Calls the success listener directly, so the XML below decides the rows and not the
        // server.
        scheme.createGetEstimacionSuccessListener(new DBParadas(main).getParada("03", "1001", "1"),
                System.currentTimeMillis())
                .onResponse("<GetEstimacionResult>" + paso("05", "1", 7, 17) + paso("03", "2", 9, 19)
                        + paso("01", "1", 0, 0) + paso("03", "1", 4, 0) + "</GetEstimacionResult>");
        ListView rows = dialogRows(main);
        assertEquals(Arrays.asList("03 - Barrio Norte - Barrio Sur", "03 - Barrio Norte - Barrio Sur",
                "01 - Estación - Hospital", "05 - Circular"), texts(rows, R.id.nomLinea));
        // 0 minutes is written "Llegada inminente".
        assertEquals(Arrays.asList("4 min", "9 min", "Llegada inminente", "7 min"),
                texts(rows, R.id.tvTiempoEstimacion1));
        // A second bus at 0 minutes is hidden; 03/1 and 01 have none.
        assertEquals(Arrays.asList(null, "19 min", null, "17 min"), texts(rows, R.id.tvTiempoEstimacion2));
    }

    @Test
    public void dialogShowsNoEstimationsForAStopWithoutBuses() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        TabScheme scheme = openStop(main, 1, 2);
        scheme.createGetEstimacionSuccessListener(new DBParadas(main).getParada("01", "1001", "1"),
                System.currentTimeMillis())
                .onResponse("<GetEstimacionResult><status>-1</status></GetEstimacionResult>");
        ListView rows = dialogRows(main);
        assertEquals(Arrays.asList("No hay estimaciones"), texts(rows, R.id.tvTiempoEstimacion1));
    }

    /** Reload asks again; add is offered only while the stop is not a favourite. */
    @Test
    public void dialogReloadsAndAddsTheStopToFavourites() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        openStop(main, 1, 0);
        final ListView rows = dialogRows(main);
        AlertDialog dialog = dialog(main);
        View reload = dialog.findViewById(R.id.imageButtonReload);
        assertEquals(View.VISIBLE, reload.getVisibility());

        // Reload shows a progress dialog and clears the list until the new answer comes.
        reload.performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The adapter is removed straight after the click, so the rows are not stale.
        assertNull(rows.getAdapter());
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Done once the new rows are in and the progress dialog has closed.
                return rows.getAdapter() != null && !progress.isShowing() ? true : null;
            }
        });
        assertEquals(Arrays.asList("01 - Estación - Hospital"), texts(rows, R.id.nomLinea));

        // The neutral button offers to add, since 2001 is not a favourite yet.
        assertEquals("Añadir a favoritos", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // The stop is stored with the dialog's line and sub-line.
        assertNotNull(new DBFavoritos(main).getFavorito("01", "1", "2001"));
        ListView stops = tab(main, 1, TabScheme.class).getView().findViewById(R.id.schemelist);
        // The Scheme list now shows the star on stop 2001.
        assertEquals(R.drawable.ic_star, icon(row(stops, 0)));

        stops.performItemClick(row(stops, 0), 0, 0);
        idle();
        // With the stop a favourite, reopening its dialog hides the add button.
        assertEquals(View.GONE, dialog(main).getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    /** A recycled row shows its new pass's time and line; a pass not yet there shows it is loading. */
    @Test
    public void recycledRowsShowTheirOwnPass() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        EstimacionParada valid = new EstimacionParada(500, 2, "M");
        PasoPorParadaAdapter adapter = new PasoPorParadaAdapter(main, new ArrayList<PasoPorParada>(Arrays.asList(
                new PasoPorParada("01", "1", "1001", "R", false, new EstimacionParada(0, -1, "M"), valid),
                new PasoPorParada("", "1", "1001", "R", false, valid, valid),
                new PasoPorParada("03", "1", "1001", "R", false, valid, valid), null)));
        // Row 2 is drawn into the view made for row 0, then into the one made for row 1. Neither
        // row's hidden time or name must remain.
        for (int before = 0; before < 2; before++) {
            View row = adapter.getView(2, adapter.getView(before, null, null), null);
            assertEquals("2 min", text(row.findViewById(R.id.tvTiempoEstimacion1)));
            assertEquals(View.VISIBLE, row.findViewById(R.id.tvTiempoEstimacion1).getVisibility());
            assertEquals(View.VISIBLE, row.findViewById(R.id.nomLinea).getVisibility());
        }
        assertEquals(main.getString(R.string.loading),
                text(adapter.getView(3, null, null).findViewById(R.id.tvTiempoEstimacion1)));
    }

    @Test
    public void unreachableServerShowsAnErrorThatClosesAfterTenSeconds() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        openStop(main, 1, 2);
        final AlertDialog stopDialog = dialog(main);
        // From here the stub does not answer estimates.
        StubServer.setEstimatesAnswering(false);
        try {
            stopDialog.findViewById(R.id.imageButtonReload).performClick();
            // The stop dialog closes when the request fails.
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return stopDialog.isShowing() ? null : true;
                }
            });
        } finally {
            StubServer.setEstimatesAnswering(true);
        }
        // The error dialog's ten seconds are timed from about here.
        long failed = SystemClock.uptimeMillis();
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("No se ha podido conectar con el servidor. Inténtalo de nuevo más tarde.",
                text(error.findViewById(android.R.id.message)));

        // Showing the dialog takes a frame or so of the clock; the ten seconds count from then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(failed + 9900 - SystemClock.uptimeMillis()));
        // At 9.9 s after the failure the error is still showing.
        assertTrue(error.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // By 10.1 s it has closed itself.
        assertFalse(error.isShowing());
    }

    @Test
    public void dialogShowsASingleLinesEstimate() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Spinner spinner = openStop(main, 1, 2).getView().findViewById(R.id.spinneresquema);
        // Writes one line's estimate straight into the open dialog.
        main.updateDialogNextBus((Sublinea) spinner.getItemAtPosition(1), new DBParadas(main).getParada("01", "1001", "1"),
                new PasoPorParada("01", "1", "1001", "R", false, new EstimacionParada(500, 2, "M"), new EstimacionParada(0, 0, "M")));
        assertEquals("01 Estación - Hospital", text(dialog(main).findViewById(R.id.tvLinea)));
        assertEquals("2 min", text(dialog(main).findViewById(R.id.tvTiempoEstimacion1)));
        // The distance goes in brackets after the minutes.
        assertEquals("(500 m)", text(dialog(main).findViewById(R.id.tvDistanceEstimacion1)));
    }

    /** The retained dialog, after its activity is made again, reloads in the new one. */
    @Test
    public void dialogReloadsInTheRecreatedActivity() throws Exception {
        // The dialog is opened, then the activity is made again.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        openStop(controller.get(), 1, 2);
        Main again = controller.recreate().get();
        idle();
        ((DetailBusStopDialogFragment) again.getSupportFragmentManager().findFragmentByTag("detailBusStopDialogFragment")).refreshData();
        final Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog belongs to the new activity, not to the destroyed one.
        assertSame(again, ((ContextWrapper) progress.getContext()).getBaseContext());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return progress.isShowing() ? null : true;
            }
        });
    }

    /** Chooses the spinner entry in the Scheme tab, taps the stop at that position and waits for its estimates. */
    private TabScheme openStop(Main main, int line, int stop) throws Exception {
        // Position 1 is the Scheme tab.
        TabScheme scheme = tab(main, 1, TabScheme.class);
        ((Spinner) scheme.getView().findViewById(R.id.spinneresquema)).setSelection(line);
        // Lets the chosen line's stops fill the list.
        idle();
        ListView stops = scheme.getView().findViewById(R.id.schemelist);
        // Clicks the row made by the adapter at that position.
        stops.performItemClick(row(stops, stop), stop, stop);
        // Waits until the dialog's list holds estimates.
        dialogRows(main);
        return scheme;
    }

    private void favourite(String linea, String sublinea, String parada) {
        // Id 0 and action ALTA, written straight into the database.
        new DBFavoritos(app).insertFavorito(new Favorito(0, linea, sublinea, parada, Favorito.Acciones.ALTA));
    }

    /** Selects the tab as a user does and gives its fragment. */
    private static <T extends Fragment> T tab(Main main, int position, Class<T> type) {
        // Selects the tab through the action bar, as a tap would.
        main.getSupportActionBar().setSelectedNavigationItem(position);
        idle();
        // The first fragment of the wanted type is taken.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        // If no fragment of that type is attached, the test fails here.
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static AlertDialog dialog(Main main) {
        // The stop dialog is the fragment with the tag "detailBusStopDialogFragment".
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("detailBusStopDialogFragment")).getDialog();
    }

    /** The stop dialog's list once it holds estimates. */
    private static ListView dialogRows(final Main main) throws Exception {
        return await(new Callable<ListView>() {
            public ListView call() {
                Fragment f = main.getSupportFragmentManager().findFragmentByTag("detailBusStopDialogFragment");
                // Keep polling until the fragment and its dialog both exist.
                if (f == null || ((DialogFragment) f).getDialog() == null) {
                    return null;
                }
                ListView l = ((DialogFragment) f).getDialog().findViewById(R.id.listaParadasEnBusStopDialog);
                // Null also while the list is empty, so the caller gets the list only with rows in
                // it.
                return l.getAdapter() != null && l.getAdapter().getCount() > 0 ? l : null;
            }
        });
    }

    /** Idles the main looper until the answer is there: the network runs on Volley's threads. */
    private static <T> T await(Callable<T> answer) throws Exception {
        // 250 rounds of 20 ms sleep come to about the 5 s named in the failure.
        for (int i = 0; i < 250; i++) {
            // Idling first delivers any answer that network threads have posted to the main
            // looper.
            idle();
            T value = answer.call();
            if (value != null) {
                return value;
            }
            // Gives the network threads time before the next look.
            Thread.sleep(20);
        }
        throw new AssertionError("no answer in 5 s");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(ListView list, int position) {
        // A fresh view for each call, with no recycling, so the list need not be laid out.
        return list.getAdapter().getView(position, null, list);
    }

    /** The text of that view in each row; null where it is hidden. */
    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = row(list, i).findViewById(id);
            // For example, a hidden second estimate at 0 minutes gives null.
            texts.add(v.getVisibility() == View.VISIBLE ? text(v) : null);
        }
        return texts;
    }

    private static String text(View textView) {
        return ((TextView) textView).getText().toString();
    }

    private static int icon(View stopRow) {
        // The resource id the stop icon's drawable was made from.
        return shadowOf(((ImageView) stopRow.findViewById(R.id.logoBus)).getDrawable()).getCreatedFromResId();
    }

    /** One line's passes at stop 1001 as the estimate service writes them. */
    private static String paso(String linea, String sublinea, int minutes1, int minutes2) {
        // Every pass is at stop 1001 with route R, and is not a head stop.
        return "<PasoParada><cabecera>false</cabecera>" + estimate("e1", minutes1) + estimate("e2", minutes2)
                + "<linea>" + linea + "</linea><parada>1001</parada><ruta>R</ruta><sublinea>" + sublinea
                + "</sublinea></PasoParada>";
    }

    private static String estimate(String tag, int minutes) {
        // The distance is minutes × 250, so 7 minutes gives 1750 m.
        return "<" + tag + "><metros>" + minutes * 250 + "</metros><minutos>" + minutes + "</minutos><tipo>M</tipo></"
                + tag + ">";
    }
}
