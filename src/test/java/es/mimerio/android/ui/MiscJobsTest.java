/*
 * Drives four screens through Robolectric: the stop-link activity opened with a view intent, the
 * main activity's NFC and exit menu items, the About tab, and the terms activity. Each test builds
 * its activity fresh and reads the results from Robolectric shadows: the latest toast, the next
 * started intent, the latest dialog and the finishing state. answerNfcDialog() reads whichever
 * dialog was shown last, so it is called right after the start or menu click that opens one.
 */
package es.mimerio.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import es.mimerio.android.R;
import es.mimerio.android.application.AppPreferences;
import es.mimerio.android.ui.fragments.TabAbout;

/**
 * Stop links, Main's options menu (NFC and Exit), the About tab and the terms.
 */
@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {

    /**
     * Builds the activity with a view intent carrying the link as its data and runs it to resumed,
     * so the link is handled during startup.
     */
    private static BusStopActivity openLink(String link) {
        return Robolectric.buildActivity(BusStopActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    @Test
    public void stopLinkShowsTheStopNumber() {
        BusStopActivity activity = openLink("http://m.transit-operator.example/#wm-tiempos?parada=1001");

        // The parada value is what the toast shows; with a stop number the link is handled in
        // place, so nothing is launched and the activity stays open.
        assertEquals("1001", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void otherLinksGoToChromeOrWithoutItCloseTheActivity() {
        String link = "http://m.transit-operator.example/#wm-tiempos?linea=01";
        BusStopActivity activity = openLink(link);
        // For a link without a stop number, the activity forwards the same action and URI to the
        // browser package named below.
        Intent chrome = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.chrome", chrome.getPackage());
        assertEquals(Intent.ACTION_VIEW, chrome.getAction());
        assertEquals(Uri.parse(link), chrome.getData());
        assertFalse(activity.isFinishing());

        // From here on, Robolectric throws ActivityNotFoundException for intents that no installed
        // activity resolves, as the browser intent does not here; the activity is then expected to
        // finish instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(openLink("http://m.transit-operator.example/#wm-lineas").isFinishing());
    }

    private static Main startOnNfcDevice() {
        // Declares the NFC system feature before the activity is built, so Main sees an NFC device
        // from its first onCreate.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /** Answers the NFC dialog showing, after checking its title. */
    private static void answerNfcDialog(Main main, int title, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails here, rather than on the click, if no dialog is up; the title check tells the
        // activation dialog from the deactivation one.
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(title),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(button).performClick();
        // The click's effects, such as the saved preference, are checked right after this, so
        // posted work is drained first.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nfcItemTurnsTheAppsNfcOnAndOff() {
        Main main = startOnNfcDevice();
        // First start with the NFC preference off: the activation dialog.
        answerNfcDialog(main, R.string.nfc_activation_title, DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppPreferences.isNfcEnabled(main));

        // With the preference on, the same menu item opens the deactivation dialog instead.
        shadowOf(main).clickMenuItem(R.id.nfc);
        answerNfcDialog(main, R.string.nfc_deactivation_title, DialogInterface.BUTTON_POSITIVE);
        assertFalse(AppPreferences.isNfcEnabled(main));

        shadowOf(main).clickMenuItem(R.id.nfc);
        // Cancelling the activation dialog leaves the preference off.
        answerNfcDialog(main, R.string.nfc_activation_title, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(AppPreferences.isNfcEnabled(main));
    }

    @Test
    public void nfcItemShowsOnlyOnDevicesWithNfc() {
        Main main = startOnNfcDevice();
        // A detached menu filled by the activity's own inflation, so visibility can be checked
        // without going through the action bar.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);

        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.nfc).isVisible());

        // The system feature set earlier stays on and only the adapter's hardware flag changes, so
        // the hidden item shows that onPrepareOptionsMenu follows the adapter.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        main.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.nfc).isVisible());
    }

    @Test
    public void startWithNfcOnAsksNothingAndExitCloses() {
        // Saved before the activity is built, so the first start already sees NFC on and opens no
        // activation dialog.
        AppPreferences.setNfcEnabled(RuntimeEnvironment.getApplication(), true);
        Main main = startOnNfcDevice();
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(main).clickMenuItem(R.id.salir);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aboutShowsNameAndVersionAndOpensThePrivacyPolicy() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The last tab is About, in the tab order MainTabsTest checks.
        main.getSupportActionBar().setSelectedNavigationItem(main.getSupportActionBar().getTabCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Stays null if no About fragment is attached, and the lookups below then throw.
        View about = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TabAbout) {
                about = fragment.getView();
            }
        }

        // The version label is compared with a fixed string, so this assertion changes whenever
        // that label does.
        assertEquals("Versión 1.0", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
        // The app name is found by position, as the second child of the root's first child, so
        // moving views in the About layout breaks this check.
        assertEquals(main.getString(R.string.app_name),
                ((TextView) ((ViewGroup) ((ViewGroup) about).getChildAt(0)).getChildAt(1)).getText().toString());

        about.findViewById(R.id.bPrivacyPolicy).performClick();
        Intent browse = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(Uri.parse("https://www.transit-operator.example/politica-de-privacidad/"), browse.getData());
    }

    @Test
    public void termsShowTheirText() {
        TermsCondActivity terms = Robolectric.buildActivity(TermsCondActivity.class).setup().get();
        ViewGroup content = terms.findViewById(android.R.id.content);
        // The text view is found by position, as the first child of the layout inflated into the
        // content frame.
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);

        assertEquals(terms.getString(R.string.terms_text), text.getText().toString());
    }
}
