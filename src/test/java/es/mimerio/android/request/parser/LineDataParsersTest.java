/*
 * Checks the JSON readers of line data: sub-lines with their line, stops, and a route's points.
 * Each reader turns its array into model objects and throws ApiException with the reply's code and
 * message when the status is an error. A missing code reads as -1. Malformed entries are handled
 * in different ways. A bad sub-line ends the rest of its line's entry, while a bad stop or a bad
 * point is skipped on its own.
 */
package es.mimerio.android.request.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import es.mimerio.android.model.Parada;
import es.mimerio.android.model.Sublinea;
import es.mimerio.android.request.exception.ApiException;

/**
 * The parsers of the line data files: LineasResponse, ParadasParser and PolilineaParser.
 */
@RunWith(RobolectricTestRunner.class)
public class LineDataParsersTest {

    @Test
    public void lineasResponseReadsSublineasInheritingColourAndSkipsBadEntries() throws Exception {
        JSONObject json = new JSONObject("{'code':0,'message':'OK','datosLineas':["
                + "{'linea':{'numLinea':'07','nombre':'Centro','estado':'1','tipo':'U','version':'2','color':255},"
                + " 'subLineas':[{'numLinea':'07','numSubLinea':'1','nombre':'Ida','estado':'1','idVersion':'3','color':-1},"
                + "              {'numLinea':'07','numSubLinea':'2','nombre':'Vuelta','estado':'0','idVersion':'3','color':0},"
                + "              {'numLinea':'07','numSubLinea':'3'},"
                + "              {'numLinea':'07','numSubLinea':'4','nombre':'Tras el error','estado':'1','idVersion':'3','color':5}]},"
                + "{'subLineas':[{'numLinea':'08','numSubLinea':'1','nombre':'Sin linea','estado':'1','idVersion':'1','color':9}]},"
                + "{'linea':{'numLinea':'09','nombre':'Norte','estado':'1','tipo':'U','version':'1','color':77},"
                + " 'subLineas':[{'numLinea':'09','numSubLinea':'1','nombre':'Norte','estado':'1','idVersion':'1','color':-1}]}]}");

        // Read in the constructor, which throws when the status is an error.
        List<Sublinea> sublineas = new LineasResponse(json).getSublineas();

        // The bad sub-line ends its entry; the entry without "linea" is skipped; the next one is read.
        assertEquals(3, sublineas.size());
        Sublinea ida = sublineas.get(0);
        assertEquals("07", ida.getNumLinea());
        assertEquals("1", ida.getNumSublinea());
        // nomLinea comes from the line's nombre, and nomSublinea from the sub-line's own nombre.
        assertEquals("Centro", ida.getNomLinea());
        assertEquals("Ida", ida.getNomSublinea());
        assertEquals("1", ida.getEstado());
        // The version is the sub-line's idVersion ("3"), not the line's version ("2").
        assertEquals("3", ida.getVersion());
        // Sub-line colour -1 gives the line's 255.
        assertEquals(255, ida.getColor());
        assertEquals("0", sublineas.get(1).getEstado());
        // Colour 0 is kept as it is rather than replaced by the line's colour.
        assertEquals(0, sublineas.get(1).getColor());
        assertEquals("09", sublineas.get(2).getNumLinea());
        // Here too -1 takes the line's 77.
        assertEquals(77, sublineas.get(2).getColor());
    }

    @Test
    public void paradasParserSkipsAnIncompleteStop() throws Exception {
        // The middle stop has no longitud.
        JSONObject json = new JSONObject("{'code':0,'message':'OK','l':'07','sl':'1','paradas':["
                + "{'numParada':'2001','nombre':'Plaza','numLinea':'07','numSubLinea':'1','latitud':40.5,'longitud':-3.25},"
                + "{'numParada':'2002','nombre':'Sin longitud','numLinea':'07','numSubLinea':'1','latitud':40.6},"
                + "{'numParada':'2003','nombre':'Puente','numLinea':'07','numSubLinea':'1','latitud':40.7,'longitud':-3.3}]}");

        List<Parada> paradas = new ParadasParser(json).getParadas();

        // Only the incomplete stop is dropped; the stop after it is still read.
        assertEquals(2, paradas.size());
        Parada plaza = paradas.get(0);
        assertEquals("2001", plaza.getNumParada());
        assertEquals("Plaza", plaza.getNomParada());
        assertEquals("07", plaza.getNumLinea());
        assertEquals("1", plaza.getNumSublinea());
        // A delta of 0 asks for the exact double from the JSON.
        assertEquals(40.5, plaza.getLatitud(), 0);
        assertEquals(-3.25, plaza.getLongitud(), 0);
        assertEquals("2003", paradas.get(1).getNumParada());
    }

    @Test
    public void polilineaParserKeepsLatitudeFirstAndSkipsABadPoint() throws Exception {
        // "l" and "sl" give the line and sub-line; the middle point has no "lon".
        PolilineaParser parser = new PolilineaParser(new JSONObject("{'code':0,'message':'OK','l':'07','sl':'2',"
                + "'polilineas':[{'lat':40.1,'lon':-3.1},{'lat':40.2},{'lat':40.3,'lon':-3.3}]}"));

        assertEquals("07", parser.getLinea());
        assertEquals("2", parser.getSublinea());
        List<LatLng> puntos = parser.getPolilinea();
        assertEquals(2, puntos.size());
        // "lat" goes to LatLng.latitude and "lon" to longitude, with no swap.
        assertEquals(40.1, puntos.get(0).latitude, 0);
        assertEquals(-3.1, puntos.get(0).longitude, 0);
        assertEquals(40.3, puntos.get(1).latitude, 0);
    }

    @Test
    public void polilineaParserWithoutRouteArrayGivesAnEmptyRoute() throws Exception {
        // With no "polilineas" array, the route is an empty list rather than null or an exception.
        PolilineaParser parser = new PolilineaParser(new JSONObject("{'code':0,'message':'OK','l':'07','sl':'2'}"));

        assertTrue(parser.getPolilinea().isEmpty());
    }

    @Test
    public void anErrorStatusThrows() throws Exception {
        // One error reply serves every reader; its arrays show the status is checked even when
        // data is present.
        JSONObject json = new JSONObject("{'code':3,'message':'Sin datos','datosLineas':[],'paradas':[],'polilineas':[]}");
        try {
            new LineasResponse(json);
            fail();
        }
        catch (ApiException e) {
            assertEquals(3, e.getCode());
            assertEquals("Sin datos", e.getMessage());
        }
        try {
            new ParadasParser(json);
            fail();
        }
        catch (ApiException e) {
            assertEquals(3, e.getCode());
        }
        try {
            // A reply with no code field at all still throws.
            new PolilineaParser(new JSONObject("{'message':'Sin code'}"));
            fail();
        }
        catch (ApiException e) {
            // A missing code reads as -1.
            assertEquals(-1, e.getCode());
        }
    }

}
