package es.mimerio.android.promo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.b.a.b_2;
import com.b.a.c_2;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import es.mimerio.android.R;
import es.mimerio.android.application.AppPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows a one-time promo showcase over a floating action button and makes the button open another
 * app, or its store page when that app is missing.
 */
public class PaythunderPromo {

    /**
     * Set to false once the showcase has been built in this process; nothing here reads it back.
     */
    public static boolean enabled = true;
    /**
     * Holds the last showcase built so it can be dismissed later from outside the promo flow; null
     * until one is built.
     */
    private static c_2 showcase;

    /**
     * Does nothing until a showcase exists and reports true from a().
     */
    public static void dismissShowcase() {
        if ("cordoba".equals("cordoba")
                && showcase != null && showcase.a()) {
            showcase.b(true);
        }
    }

    /**
     * The button always gets the click listener in this branch, even when no showcase is shown,
     * because the tab or the pressed flag only gate the showcase.
     */
    public static void showPromo(final Activity activity, final Context context, FloatingActionButton fab) {

        if ("cordoba".equals("cordoba")) {

            SimpleDateFormat sdf = new SimpleDateFormat("MM");
            sdf.format(new Date());

            // The showcase only appears when the last selected tab is 0, 1 or 2.
            if (AppPreferences.getLastTabSelected(context) == 0 ||
                    AppPreferences.getLastTabSelected(context) == 1 ||
                    AppPreferences.getLastTabSelected(context) == 2) {

                // Once the tap-target flag is stored as pressed, the showcase is never built
                // again, across launches.
                if (!AppPreferences.isTapTargetPressed(context)) {

                    // The showcase is built with the button as its target and the title and
                    // description from resources; the chained calls set its colours and flags.
                    showcase = c_2.a(activity, b_2.a(fab, activity.getString(R.string.titulo_pista_bono_aucorsa), activity.getString(R.string.descripcion_pista_bono_aucorsa))
                            .d(R.color.icons).b(R.color.primary_dark)
                            .a(R.color.primary)
                            .c(R.color.icons)
                            .a(true).d(false).b(true).c(true),
                            new c_2.a_2() {

                                // Tapping the target opens the app first and then dismisses the
                                // showcase.
                                @Override
                                public void a(c_2 showcaseView) {
                                    super.a(showcaseView);
                                    openPaythunderApp(activity);
                                    showcaseView.b(true);
                                    // The pressed flag is stored only while the tab is still 0, 1
                                    // or 2, so a tab change in between leaves the showcase
                                    // eligible for the next launch.
                                    if (AppPreferences.getLastTabSelected(context) == 0 ||
                                            AppPreferences.getLastTabSelected(context) == 1 ||
                                            AppPreferences.getLastTabSelected(context) == 2) {
                                        AppPreferences.setTapTargetPressed(context, true);
                                    }
                                }

                                // Every other way of closing the showcase also dismisses it and
                                // stores the same flag, so any interaction counts as seen.
                                @Override
                                public void a(c_2 showcaseView, boolean flag) {
                                    super.a(showcaseView, flag);
                                    showcaseView.b(true);
                                    if (AppPreferences.getLastTabSelected(context) == 0 ||
                                            AppPreferences.getLastTabSelected(context) == 1 ||
                                            AppPreferences.getLastTabSelected(context) == 2) {
                                        AppPreferences.setTapTargetPressed(context, true);
                                    }
                                }

                                @Override
                                public void c(c_2 showcaseView) {
                                    super.c(showcaseView);
                                    showcaseView.b(true);
                                    if (AppPreferences.getLastTabSelected(context) == 0 ||
                                            AppPreferences.getLastTabSelected(context) == 1 ||
                                            AppPreferences.getLastTabSelected(context) == 2) {
                                        AppPreferences.setTapTargetPressed(context, true);
                                    }
                                }

                                @Override
                                public void d(c_2 showcaseView) {
                                    super.d(showcaseView);
                                    showcaseView.b(true);
                                    if (AppPreferences.getLastTabSelected(context) == 0 ||
                                            AppPreferences.getLastTabSelected(context) == 1 ||
                                            AppPreferences.getLastTabSelected(context) == 2) {
                                        AppPreferences.setTapTargetPressed(context, true);
                                    }
                                }
                            });

                    enabled = false;
                }
            }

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
        if (AndroidUtils.isPackageInstalled("com.paythunder.paythunderexpress", activity)) {
            paythunder =
                    activity.getPackageManager().getLaunchIntentForPackage("com.paythunder.paythunderexpress");
        } else {
            Toast.makeText(activity, R.string.aviso_instalacion_paythunder, Toast.LENGTH_LONG).show();
            paythunder = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.paythunder.paythunderexpress"));
        }
        // These flags start the target in a fresh task and clear whatever was on top of it.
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
