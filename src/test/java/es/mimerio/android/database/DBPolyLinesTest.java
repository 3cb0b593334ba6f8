/*
 * Checks that route points are stored per line and sub-line and read back in the order given, and
 * that an unknown sub-line gives an empty list.
 */
package es.mimerio.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DBPolyLinesTest {

    @Test
    public void routeIsKeptPerSubLineInItsOrder() {
        DBPolyLines db = new DBPolyLines(RuntimeEnvironment.getApplication());
        db.clear();
        ArrayList<LatLng> ida = new ArrayList<LatLng>(Arrays.asList(
                new LatLng(37.889, -4.789), new LatLng(37.8868, -4.784), new LatLng(37.88, -4.768)));
        ArrayList<LatLng> vuelta = new ArrayList<LatLng>(Collections.singletonList(new LatLng(37.88, -4.768)));
        // Two sub-lines of the same line are kept as separate routes; a positive result means the
        // write succeeded.
        assertTrue(db.populateTable(ida, "01", "1") > 0);
        assertTrue(db.populateTable(vuelta, "01", "2") > 0);

        // List equality compares point by point in order, so any reordered, missing or changed
        // point fails.
        assertEquals(ida, db.getPolyLine("01", "1"));
        assertEquals(vuelta, db.getPolyLine("01", "2"));
        assertTrue(db.getPolyLine("03", "1").isEmpty());
    }
}
