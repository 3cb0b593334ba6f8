/*
 * Hosts either the registration form or the ticket screen in its tabContent container, chosen by
 * the registered flag in AppPreferences. It implements RegistrationListener so both children can
 * switch it: completed registration shows the ticket screen, and unregistration shows the form
 * again.
 */
package es.mimerio.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import es.mimerio.android.R;
import es.mimerio.android.application.AppPreferences;
import es.mimerio.android.ui.fragments.callbacksInterfaces.RegistrationListener;

public class BonoSelectorFragment extends Fragment implements RegistrationListener {	
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_abono, container, false);
		// A child is built every time, but it is added only when the container is empty.
		Fragment fragment;
		if(!AppPreferences.isUserRegistered(getActivity())){
			fragment = new BonoRegistrationFragment();			
		} else{
			fragment  = new BonoFragment();	
		}
		// A child restored with the view (after a rotation, or a page made again) is kept, so the
		// container holds one child.
		if (getChildFragmentManager().findFragmentById(R.id.tabContent) == null) {
			getChildFragmentManager().beginTransaction().add(R.id.tabContent, fragment).commit();
		}
		return v;
	}

	@Override
	public void onRegistrationCompleted() {			
		// replace removes the current child, so the container again holds exactly one fragment.
		getChildFragmentManager().beginTransaction().replace(R.id.tabContent, new BonoFragment()).commit();
	}

	@Override
	public void onUnregistration() {
		getChildFragmentManager().beginTransaction().replace(R.id.tabContent, new BonoRegistrationFragment()).commit();
		
	}	
	
	
	

}
