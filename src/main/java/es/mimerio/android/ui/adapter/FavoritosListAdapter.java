/*
 * Shows favourite stops as list rows, each with a line label and a stop label. The constructor
 * keeps the same list it hands to ArrayAdapter, and getView reads every row from that list. It
 * inflates list_item_fav only when the list view offers no row to recycle, and otherwise reuses
 * the TextViews cached in the row's tag.
 */
package es.mimerio.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.mimerio.android.R;
import es.mimerio.android.model.Parada;

import java.util.ArrayList;

public class FavoritosListAdapter extends ArrayAdapter<Parada> {

    ArrayList<Parada> paradasFavoritas = null;
    private Context context = null;

    /**
     * Caches the two TextViews of an inflated row, so a recycled row skips findViewById.
     */
    public static class ViewHolder{
        private TextView nomLinea = null;
        private TextView nomParada = null;
    }

    public FavoritosListAdapter(Context context, ArrayList<Parada> paradas) {
        super(context, R.layout.list_item_fav, paradas);
        this.context = context;
        paradasFavoritas = paradas;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        Parada parada = paradasFavoritas.get(position);
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_item_fav, parent, false);
            holder = new ViewHolder();
            holder.nomLinea = (TextView) row.findViewById(R.id.nomLinea);
            holder.nomParada = (TextView) row.findViewById(R.id.nomParada);
            // The holder is stored on the row itself, so the else branch below gets it back when
            // this row is recycled.
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // Both texts are set on every call because a recycled row still shows another stop's text;
        // a stop numbered 12 would read "12 " followed by its name.
        holder.nomLinea.setText(context.getString(R.string.line) + " " + parada.getNumLinea());
        holder.nomParada.setText(parada.getNumParada() + " " + parada.getNomParada());

        return row;
    }
}
