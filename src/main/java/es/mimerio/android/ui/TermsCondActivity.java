package es.mimerio.android.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import es.mimerio.android.R;

/**
 * Shows the terms and conditions of the bono registration.
 */
public class TermsCondActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All the content is in the layout. The activity has no logic of its own.
		setContentView(R.layout.activity_terms_cond);
	}
}
