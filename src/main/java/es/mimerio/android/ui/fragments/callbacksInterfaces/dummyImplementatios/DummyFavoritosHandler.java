/*
 * Do-nothing FavoritosHandler whose add and delete methods ignore the given stop or favourite and
 * return without any effect.
 */
package es.mimerio.android.ui.fragments.callbacksInterfaces.dummyImplementatios;

import es.mimerio.android.model.Favorito;
import es.mimerio.android.model.Parada;
import es.mimerio.android.ui.fragments.callbacksInterfaces.FavoritosHandler;

public class DummyFavoritosHandler implements FavoritosHandler {

	@Override
	public void addFavorito(Parada newFavorito) {
		// No se hace nada

	}

	@Override
	public void deleteFavorito(Favorito favoritoToDelete) {
		// No se hace nada

	}

}
