/*
 * Checks the sub-line table. Only sub-lines with state "1" are read. A stop maps to the first
 * active sub-line of its line number. A sub-line with no line name is left out on insert. setUp
 * writes 01/1 with state "0", then 03/1 and 03/2 with state "1".
 */
package es.mimerio.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.mimerio.android.model.Parada;
import es.mimerio.android.model.Sublinea;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBSublineasTest {

    private Context context;
    private DBSublineas db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = new DBSublineas(context);
        // Clearing first means each test sees only the three sub-lines written below.
        db.clear();
        db.populateSublineas(new ArrayList<Sublinea>(Arrays.asList(
                sublinea("01", "1", "0"), sublinea("03", "1", "1"), sublinea("03", "2", "1"))));
    }

    @Test
    public void onlyActiveSubLinesAreRead() {
        List<Sublinea> sublineas = db.getSubLineas();
        // 01/1 has state "0" and is not read, leaving two, in the order they were written.
        assertEquals(2, sublineas.size());
        assertEquals("03", sublineas.get(0).getNumLinea());
        assertEquals("1", sublineas.get(0).getNumSublinea());
        assertEquals("2", sublineas.get(1).getNumSublinea());
    }

    @Test
    public void lineOfAStopIsItsFirstActiveSubLine() {
        // The stop's own sub-line is "2", but the result is 03/1: only its line number picks the
        // sub-line.
        Sublinea linea = DBSublineas.getLineaFromParada(context, parada("03"));
        assertEquals("03", linea.getNumLinea());
        assertEquals("1", linea.getNumSublinea());

        assertNull(DBSublineas.getLineaFromParada(context, parada("01")));
        db.clear();
        assertNull(DBSublineas.getLineaFromParada(context, parada("03")));
    }

    @Test
    public void subLineWithoutLineNameIsSkipped() {
        db.clear();
        // The entry with a null line name is skipped and the call returns -1, while the other
        // entry is still written.
        assertEquals(-1, db.populateSublineas(new ArrayList<Sublinea>(Arrays.asList(
                sublinea("05", "1", "1"), new Sublinea("05", "2", null, "Sub 2", "1", "1", 0)))));
        assertEquals(1, db.getSubLineas().size());
    }

    private static Sublinea sublinea(String linea, String sub, String estado) {
        // Only line, sub-line and state vary; names are derived from the numbers, and the
        // remaining fields are fixed.
        return new Sublinea(linea, sub, "Linea " + linea, "Sub " + sub, estado, "1", Color.BLUE);
    }

    private static Parada parada(String linea) {
        return new Parada("1001", "Plaza Mayor", linea, "2", "", 37.88, -4.77);
    }
}
