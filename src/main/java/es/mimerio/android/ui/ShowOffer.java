package es.mimerio.android.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows an offer's page (extra "url") in a WebView, titled with the offer's name (extra "name")
 * when one is given.
 */
public class ShowOffer extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		// Links followed from the offer stay in this WebView instead of opening a browser.
		webView.setWebViewClient(new WebViewClient());
		// The WebView fills the whole screen. There is no layout file.
		setContentView(webView);

		String name = getIntent().getStringExtra("name");
		if (name != null) {
			setTitle(name);
		}
		// The "url" extra is needed. The page loads with the WebView defaults, JavaScript off.
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
