/*
 * Checks that populateBusStops leaves out stops it cannot use and that the stop queries read back
 * exactly what was written.
 */
package es.mimerio.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.mimerio.android.model.Parada;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DBParadasTest {

    @Test
    public void incompleteStopsAreSkipped() {
        DBParadas db = new DBParadas(RuntimeEnvironment.getApplication());
        db.clear();
        // Only 1001 reads back. 1002 has a null name and 1003 a longitude of -1, and the call
        // returns -1 rather than a positive result.
        int result = db.populateBusStops(new ArrayList<Parada>(Arrays.asList(
                new Parada("1001", "Plaza Mayor", "01", "1", "", 37.8845, -4.7792),
                new Parada("1002", null, "01", "1", "", 37.88, -4.77),
                new Parada("1003", "Sin longitud", "01", "1", "", 37.88, -1))));
        // The last stop was skipped.
        assertEquals(-1, result);

        ArrayList<Parada> paradas = new ArrayList<Parada>();
        db.getParadasByLinea(paradas, "01", "1");
        assertEquals(1, paradas.size());
        // getParada takes line, stop, sub-line in that order, unlike getParadasByLinea's line then
        // sub-line.
        Parada p = db.getParada("01", "1001", "1");
        assertEquals("Plaza Mayor", p.getNomParada());
        // A delta of 0: coordinates must come back exactly as stored.
        assertEquals(37.8845, p.getLatitud(), 0);
        assertEquals(-4.7792, p.getLongitud(), 0);
        // The stop with a null name was not written.
        assertNull(db.getParada("01", "1002", "1"));

        // A line with no stops empties the list it is given.
        db.getParadasByLinea(paradas, "01", "2");
        assertTrue(paradas.isEmpty());
    }
}
