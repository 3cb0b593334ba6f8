/*
 * Exercises Main's offers tab and the rate button shared by several tabs, with the stub server
 * serving offer pages and images. Offers are saved as ProductDao rows before Main starts, then
 * read back through the tab's ListView adapter. showTab walks the action bar's tabs until the
 * wanted fragment is the visible page. Dialogs are reached through ShadowDialog, and their buttons
 * are pressed with the main looper idled, since their handlers run there. installViewer controls
 * which view intents resolve, and that decides whether rating opens the store-app link or the web
 * page.
 */
package es.mimerio.android.ui.fragments;

import static es.mimerio.android.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import es.mimerio.android.R;
import es.mimerio.android.application.AppPreferences;
import es.mimerio.android.database.products.ProductDao;
import es.mimerio.android.ui.Main;
import es.mimerio.android.ui.ShowOffer;
import es.mimerio.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OffersTabTest {

    /**
     * Offer pages and images live under this base of the stub server; an offer's page is this plus
     * page/ and its id.
     */
    private static final String OFFERS = "http://127.0.0.1:18080/offers/";
    /**
     * Opened when an app handles the market scheme. WEB_STORE is opened when only https links
     * resolve.
     */
    private static final String STORE = "market://details?id=es.mimerio.android";
    private static final String WEB_STORE = "https://play.google.com/store/apps/details?id=es.mimerio.android";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StubServer.ensureStarted();
    }

    @Test
    public void theOffersTabListsOpensAndDeletesOffers() throws Exception {
        // The old offer's image was fetched before and its address now answers 404.
        FileOutputStream out = new FileOutputStream(cachedImage("old"));
        // An 8x8 PNG stands as the old offer's cached image. Its width of 8 later shows which
        // image a row displays.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, out);
        out.close();
        // Met at 1000 and 2000, so the newer offer is listed first.
        offer("old", 1000L, OFFERS + "missing").save();
        offer("new", 2000L, OFFERS + "img/new.png").save();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        View tab = showTab(main, OffersFragment.class);
        ListView list = tab.findViewById(android.R.id.list);

        // Newest meeting first, with its name, description and image (fetched, then kept as a PNG).
        View first = list.getAdapter().getView(0, null, list);
        // A row rebound to the old offer before the new one's image comes keeps the old image.
        ImageView reused = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list)
                .findViewById(R.id.img);
        assertEquals("Oferta new", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("Descuento new", ((TextView) first.findViewById(R.id.detail)).getText().toString());
        ImageView img = first.findViewById(R.id.img);
        // The new image is fetched asynchronously; the wait covers both its display and its write
        // to the cache file.
        waitFor(() -> img.getDrawable() != null && cachedImage("new").exists());
        // The old offer's address answers 404, so a drawable here can only come from the cache
        // file.
        ImageView cached = list.getAdapter().getView(1, null, list).findViewById(R.id.img);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cached.getDrawable() instanceof BitmapDrawable);
        // The reused row still shows the 8-pixel cached image, so the new image arriving late did
        // not overwrite a row now bound to another offer.
        assertEquals(8, ((BitmapDrawable) reused.getDrawable()).getBitmap().getWidth());

        // A row click starts ShowOffer with the offer's page address and name as extras.
        list.performItemClick(first, 0, 0);
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowOffer.class.getName(), shown.getComponent().getClassName());
        assertEquals(OFFERS + "page/new", shown.getStringExtra("url"));
        assertEquals("Oferta new", shown.getStringExtra("name"));

        // A long press: "no" keeps the offer, "yes" deletes it from the list and from storage.
        press(longPress(list), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, list.getCount());
        // Once new is deleted, old moves to row 0, so the next long press targets it.
        press(longPress(list), DialogInterface.BUTTON_POSITIVE);
        assertNull(ProductDao.getProductById("new"));
        assertEquals("old", ((ProductDao) list.getItemAtPosition(0)).getProductId());
        // With no offers left, the empty view shows.
        press(longPress(list), DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, tab.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void offersShowWithoutExternalStorage() {
        // With external storage unavailable the image cannot go to the cache file, but it must
        // still show.
        ShadowEnvironment.setExternalStorageState("unknown");
        offer("new", 2000L, OFFERS + "img/new.png").save();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ListView list = showTab(main, OffersFragment.class).findViewById(android.R.id.list);
        ImageView img = list.getAdapter().getView(0, null, list).findViewById(R.id.img);
        waitFor(() -> img.getDrawable() != null);
    }

    @Test
    public void theRateButtonFallsBackToTheStorePage() {
        // Only market links resolve here.
        installViewer("market");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        View rate = showTab(main, OffersFragment.class).findViewById(R.id.opinionFAB);

        // The review request fails here: "rate" opens the store page.
        press(rateDialog(rate), DialogInterface.BUTTON_POSITIVE);
        assertEquals(STORE, shadowOf(main).getNextStartedActivity().getDataString());

        // "No" only closes the dialog.
        AlertDialog dialog = rateDialog(rate);
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        // null means no activity was started.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(View.VISIBLE, rate.getVisibility());

        // "Don't ask again" hides the button now and on later starts.
        press(rateDialog(rate), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(View.GONE, rate.getVisibility());
        // A freshly built Main reads the stored choice and keeps the button hidden.
        Main later = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(View.GONE, showTab(later, OffersFragment.class).findViewById(R.id.opinionFAB).getVisibility());
    }

    @Test
    public void everyRateButtonOpensTheWebPageWithoutAStoreAppAndCanBeHidden() {
        // Only https links resolve, so every tab must fall back to the web page.
        installViewer("https");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        for (Class<? extends Fragment> tab : new Class[] {OffersFragment.class, TabScheme.class, TabFav.class}) {
            // Re-enabled for each tab, since the previous pass's neutral press turned it off.
            AppPreferences.setShowRateFab(app, true);
            View rate = showTab(main, tab).findViewById(R.id.opinionFAB);
            press(rateDialog(rate), DialogInterface.BUTTON_POSITIVE);
            assertEquals(WEB_STORE, shadowOf(main).getNextStartedActivity().getDataString());
            press(rateDialog(rate), DialogInterface.BUTTON_NEUTRAL);
            assertEquals(View.GONE, rate.getVisibility());
            assertFalse(AppPreferences.isShowRateFab(app));
        }
    }

    private static ProductDao offer(String productId, long met, String img) {
        // Only the id, meeting time and image vary. The title, description and page address are
        // built from the id, and the other arguments are fixed.
        return new ProductDao("bus", "Oferta " + productId, "Comercio", productId, OFFERS + "page/" + productId,
                "Descuento " + productId, "1.50", "EUR", img, 86400, met, 1);
    }

    private File cachedImage(String productId) {
        // Images are cached as the offer id plus .png in the app's external files directory.
        return new File(app.getExternalFilesDir(null), productId + ".png");
    }

    /** Selects the tab whose page is that fragment and returns the fragment's view. */
    private static View showTab(Main main, Class<? extends Fragment> tabClass) {
        // Selects each tab in turn, idling so the pages switch. getUserVisibleHint tells the page
        // on screen apart from neighbouring pages kept alive.
        for (int i = 0; i < main.getSupportActionBar().getTabCount(); i++) {
            main.getSupportActionBar().setSelectedNavigationItem(i);
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                if (tabClass.isInstance(fragment) && fragment.getUserVisibleHint()) {
                    return fragment.getView();
                }
            }
        }
        throw new AssertionError("no tab shows " + tabClass);
    }

    private static AlertDialog longPress(ListView list) {
        // Calls the listener directly for position 0 with a null view, so it must not need the row
        // view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static AlertDialog rateDialog(View rate) {
        // Idled so that a dialog shown from posted work is up before it is read.
        rate.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Presses a dialog's button; the dialog acts on it from the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs an app that opens web addresses of that scheme; no other app opens anything. */
    private void installViewer(String scheme) {
        ComponentName viewer = new ComponentName("org.viewer", "org.viewer.Viewer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        shadowOf(app).checkActivities(true);
    }
}
