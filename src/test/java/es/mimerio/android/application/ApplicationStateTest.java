/*
 * Checks the one-time load of line data at application start. After Robolectric's own onCreate,
 * the preference flag is set and every active sub-line has stops and a route line. After the route
 * table is emptied, a second onCreate leaves it empty, so the flag, not what the tables hold,
 * decides whether data is loaded again.
 */
package es.mimerio.android.application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.mimerio.android.database.DBParadas;
import es.mimerio.android.database.DBPolyLines;
import es.mimerio.android.database.DBSublineas;
import es.mimerio.android.model.Parada;
import es.mimerio.android.model.Sublinea;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStateTest {

    @Test
    public void firstStartLoadsLineDataAndSecondStartDoesNot() {
        // Robolectric has run onCreate once: the first start.
        ApplicationState app = (ApplicationState) RuntimeEnvironment.getApplication();
        assertTrue(AppPreferences.isLineDataLoaded(app));
        List<Sublinea> sublineas = new DBSublineas(app).getSubLineas();
        assertFalse(sublineas.isEmpty());
        for (Sublinea s : sublineas) {
            ArrayList<Parada> paradas = new ArrayList<Parada>();
            // getParadasByLinea fills the list it is given, so a new list per sub-line keeps each
            // sub-line's check apart.
            new DBParadas(app).getParadasByLinea(paradas, s.getNumLinea(), s.getNumSublinea());
            assertFalse(s.getNumLinea() + "/" + s.getNumSublinea(), paradas.isEmpty());
            assertFalse(s.getNumLinea() + "/" + s.getNumSublinea(),
                    new DBPolyLines(app).getPolyLine(s.getNumLinea(), s.getNumSublinea()).isEmpty());
        }

        // A table emptied since then stays empty: the second start does not load again.
        new DBPolyLines(app).clear();
        // Same application object, second start; the flag set by the first start is still there.
        app.onCreate();
        Sublinea first = sublineas.get(0);
        // Only the first sub-line is checked; any route line here would mean a second load.
        assertTrue(new DBPolyLines(app).getPolyLine(first.getNumLinea(), first.getNumSublinea()).isEmpty());
    }
}
