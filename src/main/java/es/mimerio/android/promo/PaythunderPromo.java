/*
 * Promotes an external app from a floating action button. showPromo shows a one-time TapTargetView
 * highlight on the button when the last selected tab is 0, 1 or 2 and the stored tap flag is
 * unset, and in every case wires the button to launch the app. Each way the highlight closes
 * stores the flag, so it does not come back. The showcase is kept in a static field so
 * dismissShowcase can close it from other code. Launching uses the installed app's launch intent,
 * or falls back to a store listing.
 */
package es.mimerio.android.promo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import es.mimerio.android.R;
import es.mimerio.android.application.AppPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PaythunderPromo {

    /**
     * Set to false once a showcase has been created.
     */
    public static boolean enabled = true;
    /**
     * Static, so the latest showcase is shared by every caller and activity until a new one
     * replaces it.
     */
    private static TapTargetView showcase;

    /**
     * Does nothing until a showcase exists and is visible.
     */
    public static void dismissShowcase() {
        // The two literals are always equal, so only the null and visibility checks decide whether
        // to dismiss.
        if ("cordoba".equals("cordoba")
                && showcase != null && showcase.isVisible()) {
            showcase.dismiss(true);
        }
    }

    public static void showPromo(final Activity activity, final Context context, FloatingActionButton fab) {

        if ("cordoba".equals("cordoba")) {

            SimpleDateFormat sdf = new SimpleDateFormat("MM");
            sdf.format(new Date());

            // Tab values outside 0 to 2 skip the showcase but still reach the click listener
            // below.
            if (AppPreferences.getLastTabSelected(context) == 0 ||
                    AppPreferences.getLastTabSelected(context) == 1 ||
                    AppPreferences.getLastTabSelected(context) == 2) {

                // Every closing callback below sets this flag, so after the first interaction the
                // showcase is not built again.
                if (!AppPreferences.isTapTargetPressed(context)) {

                    // The highlight wraps the given button, with title and description taken from
                    // string resources; cancelable lets the user close it without tapping the
                    // target.
                    showcase = TapTargetView.showFor(activity, TapTarget.forView(fab, activity.getString(R.string.titulo_pista_bono_aucorsa), activity.getString(R.string.descripcion_pista_bono_aucorsa))
                            .descriptionTextColor(R.color.icons).targetCircleColor(R.color.primary_dark)
                            .outerCircleColor(R.color.primary)
                            .titleTextColor(R.color.icons)
                            .transparentTarget(true).tintTarget(false).drawShadow(true).cancelable(true),
                            new TapTargetView.Listener() {

                                @Override
                                public void onTargetClick(TapTargetView showcaseView) {
                                    // Runs the library's default handling before adding the
                                    // launch, the dismissal and the flag store.
                                    super.onTargetClick(showcaseView);
                                    openPaythunderApp(activity);
                                    showcaseView.dismiss(true);
                                    // The tab is read again when the callback fires, so if the
                                    // stored tab left 0 to 2 meanwhile the flag stays unset and
                                    // the showcase returns on a later call.
                                    if (AppPreferences.getLastTabSelected(context) == 0 ||
                                            AppPreferences.getLastTabSelected(context) == 1 ||
                                            AppPreferences.getLastTabSelected(context) == 2) {
                                        AppPreferences.setTapTargetPressed(context, true);
                                    }
                                }

                                // Every other way of closing the showcase also dismisses it and
                                // stores the same flag, so any interaction counts as seen. A
                                // showcase told it is dismissed is gone already.
                                @Override
                                public void onTargetDismissed(TapTargetView showcaseView, boolean userInitiated) {
                                    super.onTargetDismissed(showcaseView, userInitiated);
                                    if (AppPreferences.getLastTabSelected(context) == 0 ||
                                            AppPreferences.getLastTabSelected(context) == 1 ||
                                            AppPreferences.getLastTabSelected(context) == 2) {
                                        AppPreferences.setTapTargetPressed(context, true);
                                    }
                                }

                                @Override
                                public void onTargetCancel(TapTargetView showcaseView) {
                                    super.onTargetCancel(showcaseView);
                                    // Dismissed explicitly, then the flag is stored under the same
                                    // tab check as the other callbacks.
                                    showcaseView.dismiss(true);
                                    if (AppPreferences.getLastTabSelected(context) == 0 ||
                                            AppPreferences.getLastTabSelected(context) == 1 ||
                                            AppPreferences.getLastTabSelected(context) == 2) {
                                        AppPreferences.setTapTargetPressed(context, true);
                                    }
                                }

                                @Override
                                public void onOuterCircleClick(TapTargetView showcaseView) {
                                    super.onOuterCircleClick(showcaseView);
                                    // A tap on the outer circle is handled like a cancel: dismiss
                                    // first, then store the flag.
                                    showcaseView.dismiss(true);
                                    if (AppPreferences.getLastTabSelected(context) == 0 ||
                                            AppPreferences.getLastTabSelected(context) == 1 ||
                                            AppPreferences.getLastTabSelected(context) == 2) {
                                        AppPreferences.setTapTargetPressed(context, true);
                                    }
                                }
                            });

                    // Reached only in the call that built the showcase.
                    enabled = false;
                }
            }

            // Set whether or not the showcase was shown, so the button opens the app even after
            // the promo has been seen.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPaythunderApp(activity);
                }
            });
        }
        else {
            fab.setVisibility(View.GONE);
        }

    }

    /**
     * When the package is installed, its launch intent is used. Otherwise the user sees a notice
     * and goes to the store listing through a market URI, where a store app can open it.
     */
    private static void openPaythunderApp(final Activity activity) {
        Intent paythunder = null;
        // The same package name appears three times in this method; all three must match for the
        // launch and the store fallback to target one app.
        if (AndroidUtils.isPackageInstalled("com.paythunder.paythunderexpress", activity)) {
            paythunder =
                    activity.getPackageManager().getLaunchIntentForPackage("com.paythunder.paythunderexpress");
        } else {
            // The notice is shown before any launch attempt, so the user sees it even when no
            // store app can open the listing.
            Toast.makeText(activity, R.string.aviso_instalacion_paythunder, Toast.LENGTH_LONG).show();
            paythunder = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.paythunder.paythunderexpress"));
        }
        // NEW_TASK together with CLEAR_TASK starts the target in a fresh task, clearing any task
        // it already had.
        paythunder.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            activity.startActivity(paythunder);
        } catch (ActivityNotFoundException e) {
            // No store app to open the listing: the notice above is all the user gets.
        }
    }
}
