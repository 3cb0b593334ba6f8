package es.mimerio.android.ui.fragments.fragmentsBehaviourInterfaces;

/**
 * Lets a fragment react when a bono is consumed.
 */
public interface BonoChangesListener {
	
	/**
	 * Método que notifica un consumo de Bono
	 */
	public void notifyBonoConsumed();

}
