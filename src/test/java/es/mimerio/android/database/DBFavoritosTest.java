/*
 * Exercises the favourites table. Updates are matched on line, sub-line and stop. BAJA rows are
 * hidden from the normal lookups but kept in the full list. A server list replaces the table, and
 * a server list that fails to write leaves it empty but still writable.
 */
package es.mimerio.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.mimerio.android.model.Favorito;
import es.mimerio.android.model.Favorito.Acciones;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBFavoritosTest {

    private DBFavoritos db;

    @Before
    public void setUp() {
        // A fresh helper for each test, on Robolectric's application context.
        db = new DBFavoritos(RuntimeEnvironment.getApplication());
    }

    @Test
    public void updateMatchesLineSubLineAndStop() {
        // insertFavorito returns a positive value on success; these two rows differ only in
        // sub-line.
        assertTrue(db.insertFavorito(new Favorito(0, "01", "1", "1001", Acciones.ALTA)) > 0);
        assertTrue(db.insertFavorito(new Favorito(0, "01", "2", "1001", Acciones.ALTA)) > 0);

        // Returns the number of rows changed, 1 here: only the "1" sub-line matches. The row's id
        // goes from 0 to 7, so the id in the argument is written, not used to find the row.
        assertEquals(1, db.actualizarFavorito(new Favorito(7, "01", "1", "1001", Acciones.ACTUALIZADO)));

        assertFavorito(db.getFavorito("01", "1", "1001"), 7, "01", "1", "1001", Acciones.ACTUALIZADO);
        // The row with sub-line "2" keeps id 0 and ALTA.
        assertFavorito(db.getFavorito("01", "2", "1001"), 0, "01", "2", "1001", Acciones.ALTA);
    }

    @Test
    public void bajaRowsAreHiddenButStillSent() {
        db.insertFavorito(new Favorito(1, "01", "1", "1001", Acciones.ALTA));
        db.insertFavorito(new Favorito(2, "03", "1", "1001", Acciones.ALTA));
        // Same triple with BAJA marks the row as deleted without removing it.
        db.actualizarFavorito(new Favorito(2, "03", "1", "1001", Acciones.BAJA));

        List<Favorito> shown = db.getFavoritos();
        assertEquals(1, shown.size());
        assertEquals("01", shown.get(0).getLinea());
        assertNull(db.getFavorito("03", "1", "1001"));

        // getTodosFavoritos returns both rows, BAJA included, in insertion order, as the assert on
        // index 1 shows.
        List<Favorito> all = db.getTodosFavoritos();
        assertEquals(2, all.size());
        assertFavorito(all.get(1), 2, "03", "1", "1001", Acciones.BAJA);
    }

    @Test
    public void serverListReplacesTheTable() {
        db.insertFavorito(new Favorito(0, "05", "1", "3001", Acciones.ALTA));
        // The third entry is built without an action.
        ArrayList<Favorito> server = new ArrayList<Favorito>(Arrays.asList(
                new Favorito(11, "01", "1", "1001", Acciones.ACTUALIZADO),
                new Favorito(12, "03", "2", "2005", Acciones.BAJA),
                new Favorito(13, "05", "1", "3001"))); // an action the app does not know

        // Replacing takes both calls in this order. The 05/1/3001 row inserted above is gone
        // afterwards, since the full list then holds only the three server rows.
        db.eliminarTodosFavoritos();
        assertTrue(db.populateFavoritos(server) > 0);

        List<Favorito> all = db.getTodosFavoritos();
        assertEquals(3, all.size());
        assertFavorito(all.get(0), 11, "01", "1", "1001", Acciones.ACTUALIZADO);
        assertFavorito(all.get(1), 12, "03", "2", "2005", Acciones.BAJA);
        // A favourite with no action comes back as ACTUALIZADO.
        assertFavorito(all.get(2), 13, "05", "1", "3001", Acciones.ACTUALIZADO);
    }

    @Test
    public void failedServerListLeavesTheTableUsable() {
        ArrayList<Favorito> server = new ArrayList<Favorito>(Arrays.asList(
                new Favorito(11, "01", "1", "1001", Acciones.ACTUALIZADO),
                new Favorito(null, "03", "2", "2005", Acciones.ALTA)));

        // A null id makes populateFavoritos return -3 and keeps none of the list, not even the
        // valid first entry.
        assertEquals(-3, db.populateFavoritos(server));
        assertTrue(db.getTodosFavoritos().isEmpty());
        // After the failure, a normal insert still works and is the only row.
        assertTrue(db.insertFavorito(new Favorito(1, "05", "1", "3001", Acciones.ALTA)) > 0);
        assertEquals(1, db.getTodosFavoritos().size());
    }

    /**
     * Compares all five fields; the id is boxed because getIdFavorito returns an Integer.
     */
    private static void assertFavorito(Favorito f, int id, String linea, String sublinea, String parada,
                                       Acciones accion) {
        assertEquals(Integer.valueOf(id), f.getIdFavorito());
        assertEquals(linea, f.getLinea());
        assertEquals(sublinea, f.getSublinea());
        assertEquals(parada, f.getParada());
        assertEquals(accion, f.getAccion());
    }
}
