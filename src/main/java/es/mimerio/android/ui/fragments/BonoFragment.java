/*
 * Shows the user's current ticket as a QR code and keeps it fresh. When the view is made, it draws
 * the ticket cached in AppPreferences and then asks the server for a new one through
 * RequestManager. A successful answer is parsed, cached and encoded into the image. Network
 * failures, encoding failures and most API errors replace the image and spinner with a retry
 * button that repeats the request. The parent fragment must implement RegistrationListener, which
 * is told when the server reports that the user is no longer registered.
 */
package es.mimerio.android.ui.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.zxing.WriterException;

import es.mimerio.android.R;
import es.mimerio.android.application.AppPreferences;
import es.mimerio.android.promo.AndroidUtils;
import es.mimerio.android.promo.QrCodeEncoder;
import es.mimerio.android.request.TicketRequest;
import es.mimerio.android.request.exception.ApiException;
import es.mimerio.android.request.queue.RequestManager;
import es.mimerio.android.request.parser.BonoParser;
import es.mimerio.android.model.Bono;
import es.mimerio.android.ui.fragments.callbacksInterfaces.RegistrationListener;
import es.mimerio.android.ui.fragments.fragmentsBehaviourInterfaces.BonoChangesListener;

import org.json.JSONObject;

public class BonoFragment extends Fragment implements BonoChangesListener{
	private static final String TAG = BonoFragment.class.getCanonicalName();
	/**
	 * Set in onAttach from the parent fragment; attaching throws when the parent does not
	 * implement the interface, so this is set whenever the fragment is attached.
	 */
	private RegistrationListener registrationListener = null;
	private ImageView ivQR;
	private ProgressBar progressBar;
	private Button bRetry;

	private Response.ErrorListener createClientServiceErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				String message = null;
				// NoConnectionError is tested before NetworkError because Volley's
				// NoConnectionError extends NetworkError, so the other order would never give the
				// more specific message.
				if (error instanceof TimeoutError) {
					message = "connection or socket timed out";
				} else if (error instanceof NoConnectionError) {
					message = "no connection could be established";
				} else if (error instanceof NetworkError) {
					message = "there was a network error";
				} else if (error instanceof ParseError) {
					message = "server's response could not be parsed";
				} else if (error instanceof ServerError) {
					message = "Server responded with an error response";
				} else {
					message = error.getMessage();
				}
				// String.valueOf keeps the log call working when getMessage() returned null in the
				// last branch.
				Log.d(TAG, String.valueOf(message));
				showRetryButton();
			}
		};
	}

	private Response.Listener<JSONObject> createTicketSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// An answer that comes after the fragment left its activity is dropped.
				if (!isAdded()) return;
				try {
					Bono ticket = BonoParser.parseBono(response);
					// The ticket is cached before it is drawn, so the next onCreateView has it to
					// show straight away.
					AppPreferences.setLastTicket(getActivity(), ticket);
					showQR(ticket);
				} catch (ApiException e) {
					Log.e(TAG, "error " + e.getCode() + " " + e.getMessage());
					// Error code 6: the user is no longer registered
					if(e.getCode()==6){
						AppPreferences.setUserRegistered(getActivity(), false);
						registrationListener.onUnregistration();
					} else{
						showRetryButton();
					}
					
				}
			}
		};
	}

	private void requestNewTicket() {
		
		// Enters the loading state: only the spinner is visible until a listener calls showQR or
		// showRetryButton.
		ivQR.setVisibility(View.GONE);
		bRetry.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		RequestManager.getInstance().add(
				new TicketRequest(AppPreferences.getTerminalId(getActivity()),
						AndroidUtils.getAppVersion(getActivity()),
						createTicketSuccessListener(),
						createClientServiceErrorListener()).buildRequest());

	}

	private void showQR(Bono ticket) {
		// A null ticket, such as when nothing was cached, leaves the views as they are; so does a
		// null bitmap, which keeps the spinner showing.
		if (ticket != null) {
			Bitmap encodedBitmap;
			try {
				encodedBitmap = QrCodeEncoder.encode(getActivity(),
						ticket.generateQR_String(AppPreferences
								.getTerminalId(getActivity())));
				if (encodedBitmap != null) {
					ivQR.setImageBitmap(encodedBitmap);
					ivQR.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					bRetry.setVisibility(View.GONE);
				}
			} catch (WriterException e) {
				Log.e(TAG, "WriterException " + e.getMessage());
				showRetryButton();
			}
		}

	}

	private void showRetryButton() {
		// The click listener is set again on each failure, and a click runs the whole request
		// cycle from the loading state.
		bRetry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestNewTicket();				
			}
		});
		
		ivQR.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		bRetry.setVisibility(View.VISIBLE);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_ticket, container, false);
		ivQR = (ImageView) v.findViewById(R.id.ivQR);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		bRetry = (Button) v.findViewById(R.id.bRetry);

		Bono lastTicket = AppPreferences.getLastTicket(getActivity());

		if (lastTicket != null) {
			showQR(lastTicket);
		}
		// A new ticket is requested every time the view is made, whether or not a cached one was
		// found.
		requestNewTicket();

		return v;
	}
	
	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only a parent fragment is accepted, not the hosting activity, so this fragment must be
		// added as a child of a RegistrationListener.
		if (getParentFragment() instanceof RegistrationListener) {
			 registrationListener =  (RegistrationListener) getParentFragment();
		} else {
			throw new IllegalStateException("Parent Fragment must implement RegistrationListener's callbacks.");
		}		
	}
	
	

	@Override
	public void notifyBonoConsumed() {
		// A notice that arrives while the fragment is not added and resumed is dropped rather than
		// kept for later.
		if(isAdded() && isResumed()) requestNewTicket();
		
	}

}
