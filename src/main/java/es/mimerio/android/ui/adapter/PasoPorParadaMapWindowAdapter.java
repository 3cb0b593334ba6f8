/*
 * Fills the Google Maps info window of a tapped stop marker with the stop, the current line and
 * its next arrival times. Stops and estimates are found through two maps keyed by marker id,
 * handed in at construction. One inflated view serves every marker, so getInfoContents resets text
 * and visibility on each call. getInfoWindow returns null, so the map keeps its default frame and
 * asks getInfoContents for the inside. setLinea must set a line before a stop marker is shown,
 * because its number, name and colour are read without a null check.
 */
package es.mimerio.android.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import es.mimerio.android.R;
import es.mimerio.android.database.DBFavoritos;
import es.mimerio.android.model.Parada;
import es.mimerio.android.model.PasoPorParada;
import es.mimerio.android.model.Sublinea;

import java.util.HashMap;

/**
 * Esta clase muestra una ventana de información ("InfoWindow")
 * con las estimaciones de las paradas (archivo "map_info_window.xml")
 */
public class PasoPorParadaMapWindowAdapter implements GoogleMap.InfoWindowAdapter{

    /**
     * Inflated once with no parent, then filled again and returned for each marker.
     */
    private View windowView;
    private Context context;
    private HashMap<String, Parada> paradasHashMap;
    /**
     * Estimates by marker id; a missing key means they have not arrived yet.
     */
    private HashMap<String, PasoPorParada> pasoPorParadaHashMap;
    private Sublinea linea;

    private TextView tvParada;
    private TextView tvLinea;
    private ImageView ivFav;
    private TextView tvTiempoEstimacion1;
    private TextView tvTiempoEstimacion2;

    public PasoPorParadaMapWindowAdapter(Activity context,
                                         HashMap<String, Parada> paradas,
                                         HashMap<String,PasoPorParada> estimaciones) {
        this.context = context;
        this.paradasHashMap = paradas;
        this.pasoPorParadaHashMap = estimaciones;
        this.windowView = context.getLayoutInflater()
                .inflate(R.layout.map_info_window, null);

        this.tvParada = (TextView)windowView.findViewById(R.id.tvParada);
        this.tvLinea = (TextView)windowView.findViewById(R.id.tvLinea);
        this.ivFav = (ImageView)windowView.findViewById(R.id.ivFav);
        this.tvTiempoEstimacion1 = (TextView)windowView.findViewById(R.id.tvTiempoEstimacion1);
        this.tvTiempoEstimacion2 = (TextView)windowView.findViewById(R.id.tvTiempoEstimacion2);

    }

    /**
     * A null line is ignored and the previous line is kept.
     */
    public void setLinea(Sublinea sl) {
        if(sl != null) {
            this.linea = sl;
        }
    }

    @Override
    public View getInfoContents(Marker m) {
        // Both maps are keyed by the marker's id (getId()); a marker with no matching
        // stop gets the fallback view.
        Parada p = this.paradasHashMap.get(m.getId());
        if(p != null) {
            // Opens the favourites store for each shown window; the star is visible only when a
            // favourite exists for this stop's line, sub-line and stop numbers.
            DBFavoritos dbFav = new DBFavoritos(context);

            dbFav.getTodosFavoritos();

            if(dbFav.getFavorito(p.getNumLinea(), p.getNumSublinea(), p.getNumParada()) != null) {
                this.ivFav.setVisibility(View.VISIBLE);
            } else {
                this.ivFav.setVisibility(View.INVISIBLE);
            }

            this.tvParada.setVisibility(View.VISIBLE);
            this.tvLinea.setVisibility(View.VISIBLE);

            this.tvParada.setText(p.getNumParada() + " " + p.getNomParada());

            this.tvLinea.setText(this.linea.getNumLinea()
                    + " " + this.linea.getNomLinea());
            this.tvLinea.setTextColor(this.linea.getColor());

            PasoPorParada e = pasoPorParadaHashMap.get(m.getId());

            // No estimate for this marker yet, so the first time shows the loading text and the
            // second is hidden.
            if(e == null) {
                this.tvTiempoEstimacion1.setText(R.string.loading);
                this.tvTiempoEstimacion2.setVisibility(View.INVISIBLE);
            } else {
                if(e.getStatus() == PasoPorParada.STATUS_OK) {
                    Resources r = context.getResources();
                    int m1 = e.getEstimacion1().getMinutos();
                    int m2 = e.getEstimacion2().getMinutos();

                    // Zero minutes gives the imminent-departure text; m1 = 3 gives the
                    // nextBusMinutes plural text for 3.
                    String time1 = (m1 == 0)
                            ? r.getString(R.string.inminentDeparture)
                            : r.getQuantityString(R.plurals.nextBusMinutes,
                                                    m1, m1);
                    this.tvTiempoEstimacion1.setText(time1);

                    // The second time is shown only above zero minutes; INVISIBLE keeps its space
                    // in the layout.
                    if (m2 > 0) {
                        String time2 = r.getQuantityString(R.plurals.nextBusMinutes,
                                            m2, m2);
                        this.tvTiempoEstimacion2.setText(time2);
                        this.tvTiempoEstimacion2.setVisibility(View.VISIBLE);
                    } else {
                        this.tvTiempoEstimacion2.setVisibility(View.INVISIBLE);
                    }
                } else {
                    this.tvTiempoEstimacion1.setText(R.string.noestimations);
                    this.tvTiempoEstimacion2.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // A marker that is not a stop shows only the no-estimations text.
            this.tvParada.setVisibility(View.GONE);
            this.tvLinea.setVisibility(View.GONE);

            this.tvTiempoEstimacion1.setVisibility(View.VISIBLE);
            this.tvTiempoEstimacion1.setText(R.string.noestimations);
            this.tvTiempoEstimacion2.setVisibility(View.INVISIBLE);
        }

        return this.windowView;
    }

    @Override
    public View getInfoWindow(Marker m) {
        // Returning null here makes the map draw its standard window around getInfoContents' view.
        return null;
    }
}
