package es.mimerio.android.ui.fragments.callbacksInterfaces;

/**
 * Tells the host when registration finishes or is removed.
 */
public interface RegistrationListener {
	
	/**
	 * Método que notifica la finalización del proceso
	 * de registro
	 */
	public void onRegistrationCompleted();
	
	/**
	 * Método que notifica la eliminación del registro
	 */
	public void onUnregistration();

}
