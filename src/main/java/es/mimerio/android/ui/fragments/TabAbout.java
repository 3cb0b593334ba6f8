package es.mimerio.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import es.mimerio.android.R;
import es.mimerio.android.promo.AndroidUtils;

/**
 * The about tab: the app's name and version, and a button (android:onClick "seePrivacyPolicy")
 * that Main answers by opening the privacy policy.
 */
public class TabAbout extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// false, because the pager attaches the view itself.
		View parentView = inflater.inflate(R.layout.tab_about, container, false);

		TextView tvVersion = (TextView) parentView.findViewById(R.id.tvVersion);
		// The layout's seePrivacyPolicy button is answered by the activity, not this fragment.
		// Main must keep that method with that name.
		tvVersion.setText(getString(R.string.about_version, AndroidUtils.getAppVersion(getActivity())));

		return parentView;
	}
}
