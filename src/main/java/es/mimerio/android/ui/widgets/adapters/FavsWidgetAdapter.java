package es.mimerio.android.ui.widgets.adapters;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import es.mimerio.android.R;
import es.mimerio.android.database.DBFavoritos;
import es.mimerio.android.database.DBParadas;
import es.mimerio.android.database.DBSublineas;
import es.mimerio.android.model.Favorito;
import es.mimerio.android.model.Parada;
import es.mimerio.android.ui.Main;

import java.util.ArrayList;

/**
 * Supplies the rows of the favourites widget, one per stored favourite, in the order DBFavoritos
 * returns them.
 */
@TargetApi(11)
public class FavsWidgetAdapter implements RemoteViewsService.RemoteViewsFactory {
	
	private ArrayList<Parada> paradasFavoritas = new ArrayList<Parada>();
	private Context context = null;
	
	/**
	 * Favourites are loaded once, here. onDataSetChanged does nothing, so later changes only
	 * appear when a new adapter is created. The widget id read from the intent is discarded.
	 */
	public FavsWidgetAdapter(Context ctx, Intent intent){
		this.context = ctx;
		//Recuperar el id del widget
		intent.getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		
		//Obtención de los favoritos
		ArrayList<Favorito> favoritos = 
				(new DBFavoritos(context)).getFavoritos();
		DBParadas dbParadas = new DBParadas(context);
		
		//Obtención de las paradas correspondientes a los favoritos
		for(Favorito fav : favoritos){
			// Each favourite is looked up by line, stop and sublinea, and whatever getParada
			// returns is added, so the list size always equals the favourites count.
			paradasFavoritas.add(dbParadas.getParada(fav.getLinea(),fav.getParada(),fav.getSublinea()));
		}
	}

	@Override
	public int getCount() {
		return paradasFavoritas.size();
	}

	@Override
	public long getItemId(int position) {
		// The id is the position. hasStableIds holds only because the list never changes after
		// construction.
		return position;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Null makes the launcher use its default loading view.
		return null;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		//Vista para un elemento del listview
    	RemoteViews rv = 
    			new RemoteViews(this.context.getPackageName(), R.layout.list_item_fav);
    	
    	//Asignación de los valores apropiados para cada elemento
    	rv.setTextViewText(R.id.nomLinea, this.context.getString(R.string.lineWithNumber,paradasFavoritas.get(position).getNumLinea()));
    	// The stop label is the stop number, a space, then the stop name, for example "123 Plaza".
    	rv.setTextViewText(R.id.nomParada, paradasFavoritas.get(position).getNumParada()+" "+paradasFavoritas.get(position).getNomParada());
    	
    	//Intent que se le asgina al RemoteView al hacer click
    	Intent i = new Intent();
    	//Asignación de la línea y la parada como EXTRAS
    	i.putExtra(Main.EXTRA_LINEA, DBSublineas.getLineaFromParada(this.context,paradasFavoritas.get(position)));
    	// These extras are merged into the shared template intent from FavsWidgetProvider, so a
    	// tap opens Main with this row's line and stop.
    	i.putExtra(Main.EXTRA_PARADA, paradasFavoritas.get(position));
    	rv.setOnClickFillInIntent(R.id.list_item_fav, i);
    	
    	return rv;
	}

	@Override
	public int getViewTypeCount() {
		// Every row uses list_item_fav, so there is one view type.
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onCreate() {
		// No se realiza ninguna acción
	}

	@Override
	public void onDataSetChanged() {
		// No se realiza ninguna acción
	}

	@Override
	public void onDestroy() {
		// No se realiza ninguna acción
	}

}
