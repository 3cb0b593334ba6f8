/*
 * Handles a notification tap without showing a screen. It cancels the notification named by the id
 * extra, ignoring a missing or non-numeric id, opens the URL extra in a viewing app when present,
 * and finishes in every case.
 */
package es.mimerio.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import es.mimerio.android.application.ApplicationState;

public class ProductNavigationActivity extends AppCompatActivity {
	
	public static final String URL = "url";
	public static final String NOTIFICATION_ID = "notification_id";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String nId = extras.getString(NOTIFICATION_ID);
			try {
				ApplicationState app = (ApplicationState)getApplicationContext();
				app.cancelNotification(Integer.parseInt(nId));
			} catch (Throwable ignore) {}
			String url = extras.getString(URL);
			if (url != null && !url.toLowerCase().startsWith("http")) {
				url = "http://" + url;
			}
			if (url != null) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		}
		finish();
	}
	
}
