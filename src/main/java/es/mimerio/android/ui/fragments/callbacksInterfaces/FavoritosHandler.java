package es.mimerio.android.ui.fragments.callbacksInterfaces;

import es.mimerio.android.model.Favorito;
import es.mimerio.android.model.Parada;

/**
 * Interfaz con los métodos para añadir o eliminar
 * un favorito
 */
public interface FavoritosHandler {
	
	/**
	 * Método que añade la parada indicada a los 
	 * favoritos del usuario
	 * @param paradaToAdd
	 */
	public void addFavorito(Parada paradaToAdd);
	
	/**
	 * Método que elimina la parada indicada a la 
	 * lista de favoritos del usuario
	 * @param favoritoToDelete
	 */
	public void deleteFavorito(Favorito favoritoToDelete);

}
