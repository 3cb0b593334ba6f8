package es.mimerio.android.ui.fragments.fragmentsBehaviourInterfaces;

/**
 * Signals that the favourites list must be reloaded.
 */
public interface FavoritosChangesListener {
	
	/**
	 * Método que notifica la necesidad de un refresco
	 * de los datos de la lista de favoritos
	 */
	public void notifyFavoritosSetInvalidated();

}
