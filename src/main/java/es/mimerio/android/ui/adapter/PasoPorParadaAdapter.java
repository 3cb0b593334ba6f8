/*
 * Lists arrival estimates at a stop, one row per line. Count, items and rows all come from the
 * list kept here, and getView puts each row in one of three states: a null entry shows the loading
 * text, an entry with STATUS_OK shows the line name in its colour plus up to two estimates in
 * minutes and metres, and any other status shows the no-estimations text with the line hidden. Row
 * views are cached in a PasoPorParadaViewHolder kept in the row tag, so the branches set again the
 * visibility of the views they use.
 */
package es.mimerio.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.mimerio.android.R;
import es.mimerio.android.model.PasoPorParada;

import java.util.ArrayList;

public class PasoPorParadaAdapter extends ArrayAdapter<PasoPorParada> {

    /**
     * The same list handed to ArrayAdapter; an entry may be null until its estimates arrive.
     */
    private ArrayList<PasoPorParada> pasoPorParadas;
    private Context context = null;
    /**
     * Scratch values overwritten for each bound row; they carry nothing from one row to the next.
     */
    private int minutesEstimacion1;
    private int minutesEstimacion2;
    private String estimation1 = null;
    private String estimation2 = null;

    /**
     * Holds the five TextViews of one inflated list_item_paradas row.
     */
    public static class PasoPorParadaViewHolder{
        private TextView tvLinea = null;
        private TextView tvTiempoEstimacion1 = null;
        private TextView tvDistanceEstimacion1 = null;
        private TextView tvTiempoEstimacion2 = null;
        private TextView tvDistanceEstimacion2 = null;
    }

    public PasoPorParadaAdapter(Context context, ArrayList<PasoPorParada> paradas) {
        super(context, R.layout.list_item_paradas, paradas);
        this.pasoPorParadas = paradas;
        this.context = context;
    }

    @Override
    public PasoPorParada getItem(int position) {
        return this.pasoPorParadas.get(position);
    }

    @Override
    public int getCount() {
        return this.pasoPorParadas.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, matching getItem's lookup.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PasoPorParadaViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_paradas, parent, false);
            holder = new PasoPorParadaViewHolder();
            holder.tvTiempoEstimacion1 = (TextView) convertView.findViewById(R.id.tvTiempoEstimacion1);
            holder.tvTiempoEstimacion2 = (TextView) convertView.findViewById(R.id.tvTiempoEstimacion2);
            holder.tvDistanceEstimacion1 = (TextView) convertView.findViewById(R.id.tvDistanceEstimacion1);
            holder.tvDistanceEstimacion2 = (TextView) convertView.findViewById(R.id.tvDistanceEstimacion2);
            holder.tvLinea = (TextView) convertView.findViewById(R.id.nomLinea);
            convertView.setTag(holder);
        } else {
            holder = (PasoPorParadaViewHolder) convertView.getTag();
        }

        // A null entry has no arrival data yet, so the row shows the loading text.
        if(pasoPorParadas.get(position) == null) {
            holder.tvTiempoEstimacion1.setText(R.string.loading);
            holder.tvTiempoEstimacion1.setVisibility(View.VISIBLE);
            holder.tvDistanceEstimacion1.setVisibility(View.GONE);
        } else {
            if(pasoPorParadas.get(position).getStatus() == PasoPorParada.STATUS_OK) {
                holder.tvLinea.setText(pasoPorParadas.get(position).getLinea());
                holder.tvLinea.setVisibility(View.VISIBLE);
                holder.tvLinea.setTextColor(pasoPorParadas.get(position).getColor());

                // Minutes until the first and second bus; zero means the bus is arriving and a
                // negative value means there is no estimate.
                this.minutesEstimacion1 = pasoPorParadas.get(position).getEstimacion1().getMinutos();
                this.minutesEstimacion2 = pasoPorParadas.get(position).getEstimacion2().getMinutos();

                holder.tvDistanceEstimacion1.setText("(" +
                        pasoPorParadas.get(position).getEstimacion1().getMetros()+" m)");
                holder.tvDistanceEstimacion2.setText("(" +
                        pasoPorParadas.get(position).getEstimacion2().getMetros()+" m)");

                String estimationText1 = null;
                // With a negative first estimate its text stays null and both first-estimate views
                // are hidden.
                if(minutesEstimacion1 < 0) {
                    holder.tvTiempoEstimacion1.setVisibility(View.GONE);
                    holder.tvDistanceEstimacion1.setVisibility(View.GONE);
                } else {
                    holder.tvTiempoEstimacion1.setVisibility(View.VISIBLE);
                    holder.tvDistanceEstimacion1.setVisibility(View.VISIBLE);
                    // Zero minutes gives the imminent-departure text; otherwise the nextBusMinutes
                    // plural picks its form by count, so 1 and 5 may read differently, with the
                    // number filled in.
                    estimationText1 = (this.minutesEstimacion1 == 0)
                            ? getContext().getResources().getString(R.string.inminentDeparture)
                            : getContext().getResources().getQuantityString(
                            R.plurals.nextBusMinutes,
                            this.minutesEstimacion1,
                            this.minutesEstimacion1);
                }

                holder.tvTiempoEstimacion1.setText(estimationText1);

                holder.tvDistanceEstimacion1.setText("(" +
                            pasoPorParadas.get(position).getEstimacion1().getMetros()+" m)");

                // Only a value above zero shows the second estimate, so 0 and negatives hide it; m
                // = 7 shows the nextBusMinutes text for 7 and its distance.
                int m = pasoPorParadas.get(position).getEstimacion2().getMinutos();
                if(m > 0) {
                    String estimationText2 = getContext().getResources().getQuantityString(
                            R.plurals.nextBusMinutes,
                            m,
                            m);

                    holder.tvTiempoEstimacion2.setText(estimationText2);
                    holder.tvTiempoEstimacion2.setVisibility(View.VISIBLE);

                    holder.tvDistanceEstimacion2.setText("(" +
                            pasoPorParadas.get(position).getEstimacion2().getMetros() + " m)");
                    holder.tvDistanceEstimacion2.setVisibility(View.VISIBLE);
                } else {
                    holder.tvTiempoEstimacion2.setVisibility(View.GONE);
                    holder.tvDistanceEstimacion2.setVisibility(View.GONE);
                }

            } else {
                // Any status other than STATUS_OK leaves one visible line of text and hides both
                // distances and the second time.
                holder.tvTiempoEstimacion1.setText(R.string.noestimations);
                holder.tvTiempoEstimacion1.setVisibility(View.VISIBLE);
                holder.tvDistanceEstimacion1.setVisibility(View.GONE);

                holder.tvTiempoEstimacion2.setVisibility(View.GONE);
                holder.tvDistanceEstimacion2.setVisibility(View.GONE);

                // The line label is hidden here; the status 0 branch shows it again on a recycled
                // row.
                holder.tvLinea.setVisibility(View.GONE);
            }
        }

        return convertView;
    }
}
