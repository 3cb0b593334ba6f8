/*
 * Draws the stops of one line as a schematic column, one row per stop. For each row getView checks
 * the stop against the favourites list given at construction to pick a star or a plain stop icon,
 * writes the stop number and name, and tints the three line logos in the row with the current
 * line's colour. Rows are recycled when the list view passes one in, and each call rewrites every
 * view it touches.
 */
package es.mimerio.android.ui.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import es.mimerio.android.R;
import es.mimerio.android.model.Favorito;
import es.mimerio.android.model.Parada;
import es.mimerio.android.model.Sublinea;

import java.util.ArrayList;

public class ParadasAdapter extends BaseAdapter {
	private static final String TAG = "ParadasAdapter";
	private LayoutInflater inflater;
	private ArrayList<Parada> paradas;
	private Sublinea currentLine;
    private ArrayList<Favorito> favoritos;

    public ParadasAdapter(Context context, ArrayList<Parada> paradas,
                          Sublinea currentLine, ArrayList<Favorito> favoritos) {
        super();
        inflater = LayoutInflater.from(context);
        this.paradas = paradas;
        this.currentLine = currentLine;
        this.favoritos = favoritos;
    }

	/**
	 * Tints the background drawable of the ImageView with id iLogoLinea inside vItem; SRC_ATOP
	 * paints the colour only over the drawable's opaque pixels, so its shape is kept.
	 */
	private void setLineColor(RelativeLayout vItem, int iLogoLinea) {
		ImageView iv = (ImageView) vItem.findViewById(iLogoLinea);
		iv.getBackground().setColorFilter(
				this.currentLine.getColor(),
				PorterDuff.Mode.SRC_ATOP);
	}

    @Override
	public int getCount() {
		return paradas.size();
	}
	
	@Override
	public Object getItem(int position) {
		return paradas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id matches a stop only while the list keeps its
		// order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.parada_esquematico, parent,
					false);
		}
		Parada actual = paradas.get(position);

        // Scans every favourite for each bound row, comparing with the stop's equals; with an
        // empty favourites list the row keeps the plain stop icon.
        boolean esFavorito = false;
        for(Favorito f : favoritos) {
        	if(actual.equals(f)) {
        		esFavorito = true;
			}
		}

        ImageView iv = (ImageView) convertView.findViewById(R.id.logoBus);
        // Both branches set the icon, so a recycled row never keeps the star of a stop it showed
        // before.
        if (esFavorito) {
            iv.setImageResource(R.drawable.ic_star);
        } else {
            iv.setImageResource(R.drawable.ic_stop);
        }
		
		TextView nParada = (TextView) convertView.findViewById(R.id.nomParada);
		nParada.setText(actual.getNumParada() + " " + actual.getNomParada());
		
		RelativeLayout vItem = (RelativeLayout) convertView.findViewById(R.id.columnShape);
		// All three logos get the same colour, taken from the line passed at construction.
		setLineColor(vItem, R.id.logoLinea1);
		setLineColor(vItem, R.id.logoLinea2);
		setLineColor(vItem, R.id.logoLinea3);
		
		return convertView;
	}

}
