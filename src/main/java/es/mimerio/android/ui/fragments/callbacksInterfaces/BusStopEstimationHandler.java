package es.mimerio.android.ui.fragments.callbacksInterfaces;

import es.mimerio.android.request.listener.BusStopEstimationListener;
import es.mimerio.android.request.listener.EstimacionErrorRequest;
import es.mimerio.android.model.Parada;
import es.mimerio.android.model.PasoPorParada;
import es.mimerio.android.model.Sublinea;

import java.util.ArrayList;

/**
 * Callbacks a fragment uses to show or refresh arrival-time dialogs for a stop on a sublinea, and
 * to start the estimation requests behind them. The single and multiple variants are separate, so
 * a caller must pair each request with the matching show or update method.
 */
public interface BusStopEstimationHandler {
	
	/**
	 * Método que muestra el diálogo con el tiempo estimado para la llegada del autobús a la parada
	 * @param sublinea
	 * @param parada
	 * @param paso
	 */
	public void showDialogNextBus(Sublinea sublinea, Parada parada, PasoPorParada paso);
	
	/**
	 * Método que muestra el diálogo con los tiempo estimados para la llegada de varios autobuses a la parada
	 * @param sublinea
	 * @param parada
	 * @param pasos
	 */
	public void showDialogNextBusMultiple(Sublinea sublinea, Parada parada, ArrayList<PasoPorParada> pasos);
	
	/**
	 * Actualiza la información del diálogo en el que se muestra el tiempo estimado para 
	 * la llegada del autobuís a la parada
	 * @param sublinea
	 * @param parada
	 * @param paso
	 */
	public void updateDialogNextBus(Sublinea sublinea, Parada parada, PasoPorParada paso);
	
	/**
	 * Actualiza la información del diálogo en el que se muestra el tiempo estimado para
	 * la llegada de los siguientes autobuses a la parada
	 * @param sublinea
	 * @param parada
	 * @param pasos
	 */
	public void updateDialogNextBusMultiple(Sublinea sublinea, Parada parada, ArrayList<PasoPorParada> pasos);
	
	/**
	 * Método que realiza la llamada ara obtener el tiempo de llegada del siguiente 
	 * autobus a una parada
	 * @param linea
	 * @param numParada
	 * @param listener
	 * @param errorRequest
	 */
	public void requestGetEstimation(String linea, String numParada, BusStopEstimationListener listener,EstimacionErrorRequest errorRequest);
	
	/**
	 * Método que realiza la llamada ara obtener el tiempo de llegada estimado para
	 * varios autobuses a una parada
	 * @param linea
	 * @param numParada
	 * @param listener
	 * @param errorRequest
	 */
	public void requestGetEstimationMultiple(String linea, String numParada, BusStopEstimationListener listener,EstimacionErrorRequest errorRequest);

}
