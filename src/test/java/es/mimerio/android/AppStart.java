package es.mimerio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import es.mimerio.android.ui.Main;
import es.mimerio.android.ui.fragments.TabMap;
import es.mimerio.host.MapStandIn;
import es.mimerio.stubserver.StubServer;

/**
 * The start (README, "Start"): Main started as a phone's launcher does, with the stub server running.
 * Prints what the first screen shows and writes its screenshot to target/start-screen.png. Not named
 * like a test, so not part of the test run; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The stub server has to be up before setup, since Main's start sends its requests while
        // it is being set up.
        StubServer.ensureStarted();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();

        // Google's map renderer doesn't run here: the map tab gets the stand-in's map.
        MapStandIn map = new MapStandIn();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TabMap) {
                ((TabMap) fragment).onMapReady(map.map);
            }
        }
        // Robolectric only records the services Main starts; a phone runs them (the registration).
        Intent service;
        // getNextStartedService removes each recorded intent as it returns it, so the loop ends
        // once every started service has run once.
        while ((service = shadowOf(main.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> serviceClass =
                    Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
            // startCommand(0, 1) means no flags and start id 1, as on a service's first start.
            Robolectric.buildService(serviceClass, service).create().startCommand(0, 1);
        }
        // The start's work: registration or config and favourites, answered on Volley's threads.
        for (int i = 0; i < 100; i++) {
            // This is a fixed wait of about 2 s (100 × 20 ms), not a condition. Idling runs the
            // answers already posted, and sleeping gives Volley's threads time to post more. Work
            // still pending after it is not in the output.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        ActionBar actionBar = main.getSupportActionBar();
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            System.out.println("Tab " + i + ": " + actionBar.getTabAt(i).getText()
                    + (i == actionBar.getSelectedNavigationIndex() ? "  (selected)" : ""));
        }
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Several pages exist at once. Only the one with the visible hint is printed as shown.
            if (fragment.getUserVisibleHint()) {
                System.out.println("Page: " + fragment.getClass().getSimpleName());
            }
        }
        System.out.println("Map: " + map.polylines.size() + " route lines, " + map.markers.size() + " stops");

        View decor = main.getWindow().getDecorView();
        int width = main.getResources().getDisplayMetrics().widthPixels;
        int height = main.getResources().getDisplayMetrics().heightPixels;
        // Nothing lays out the decor view in this run. Measuring and laying it out at the
        // display's size gives draw a size to paint.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        // At w360dp-h640dp with xhdpi (2×), this is a 720 × 1280 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory. A missing target folder makes
        // FileOutputStream throw.
        File png = new File("target/start-screen.png");
        OutputStream out = new FileOutputStream(png);
        // The quality of 100 has no effect, since PNG is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
