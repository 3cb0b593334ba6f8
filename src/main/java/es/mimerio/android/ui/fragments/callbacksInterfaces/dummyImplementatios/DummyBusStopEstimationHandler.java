/*
 * Do-nothing implementation of BusStopEstimationHandler. Every dialog and request method ignores
 * its arguments and returns at once, so no dialog is shown or updated and no estimation request is
 * started. The listener and error callbacks handed to it are never called.
 */
package es.mimerio.android.ui.fragments.callbacksInterfaces.dummyImplementatios;

import es.mimerio.android.request.listener.BusStopEstimationListener;
import es.mimerio.android.request.listener.EstimacionErrorRequest;
import es.mimerio.android.model.Parada;
import es.mimerio.android.model.PasoPorParada;
import es.mimerio.android.model.Sublinea;
import es.mimerio.android.ui.fragments.callbacksInterfaces.BusStopEstimationHandler;

import java.util.ArrayList;

public class DummyBusStopEstimationHandler implements BusStopEstimationHandler {

	@Override
	public void showDialogNextBus(Sublinea sublinea, Parada parada, PasoPorParada paso) {
		// No se hace nada
		
	}

	@Override
	public void showDialogNextBusMultiple(Sublinea sublinea, Parada parada, ArrayList<PasoPorParada> pasos) {
		// No se hace nada
		
	}

	@Override
	public void updateDialogNextBus(Sublinea sublinea, Parada parada, PasoPorParada paso) {
		// No se hace nada
		
	}

	@Override
	public void updateDialogNextBusMultiple(Sublinea sublinea, Parada parada, ArrayList<PasoPorParada> pasos) {
		// No se hace nada
		
	}

	/**
	 * Neither listener nor errorRequest is invoked here, so a caller receives no estimation and no
	 * error report.
	 */
	@Override
	public void requestGetEstimation(String linea, String numParada, BusStopEstimationListener listener,
			EstimacionErrorRequest errorRequest) {
		// No se hace nada
		
	}

	/**
	 * Like the single request, this makes no callback of either kind.
	 */
	@Override
	public void requestGetEstimationMultiple(String linea, String numParada, BusStopEstimationListener listener,
			EstimacionErrorRequest errorRequest) {
		// No se hace nada
		
	}

}
