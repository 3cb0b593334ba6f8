package es.mimerio.android.promo;

import android.content.Context;
import android.content.DialogInterface;
import android.nfc.NfcAdapter;

import androidx.appcompat.app.AlertDialog;

import es.mimerio.android.R;
import es.mimerio.android.application.AppPreferences;

/**
 * The device's NFC support and the dialogs that turn the app's use of it on and off.
 */
public class DeviceInfo {

    public static boolean isNfcCompatible(Context context) {
        // A null adapter means the device has no NFC. A present adapter may still be turned off in
        // the system settings.
        return NfcAdapter.getDefaultAdapter(context) != null;
    }

    public static void showNfcActivationDialog(Context context) {
        showNfcDialog(context, R.string.nfc_activation_title, R.string.nfc_activation_message, true);
    }

    public static void showNfcDeactivationDialog(Context context) {
        showNfcDialog(context, R.string.nfc_deactivation_title, R.string.nfc_deactivation_message, false);
    }

    /**
     * "Yes" stores the given NFC setting; "No" leaves it as it is.
     */
    private static void showNfcDialog(final Context context, int title, int message, final boolean enabled) {
        // The context must be able to show a dialog, such as an Activity.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores only the app's own setting; the device's NFC stays as it is.
                        AppPreferences.setNfcEnabled(context, enabled);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }
}
