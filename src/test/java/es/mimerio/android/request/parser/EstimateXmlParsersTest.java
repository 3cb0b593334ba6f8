/*
 * Builds estimate-service XML in two shapes and checks that PasoParadaParser reads every
 * PasoParada from both. The compact shape puts e1 and e2 before linea; the documented shape puts
 * linea first and has line breaks between tags. The WithContext variant also joins each pass to
 * the app's line data, taking the colour and a "number - name" label from it. AutobusParser is
 * checked on its UTM-to-latitude/longitude conversion, on dropping a bus whose x coordinate is 0,
 * and on a blank sub-line.
 */
package es.mimerio.android.request.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import es.mimerio.android.model.Autobus;
import es.mimerio.android.model.EstimacionParada;
import es.mimerio.android.model.PasoPorParada;

/**
 * The XML parsers: arrival estimates (PasoParadaParser) and bus positions (AutobusParser).
 */
@RunWith(RobolectricTestRunner.class)
public class EstimateXmlParsersTest {

    // Compact, as the estimate service sends it: no whitespace between tags.
    private static final String ESTIMACIONES = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<GetEstimacionResponse><fecha>2024-01-02</fecha><GetEstimacionResult>"
            + paso("true", "290", "2", "01", "1001", "Hacia Hospital", "1", "1200", "9")
            + paso("false", "500", "4", "99", "1002", "Hacia Feria", "2", "900", "--")
            + "</GetEstimacionResult></GetEstimacionResponse>";

    /**
     * Builds one compact PasoParada in the order cabecera, e1, e2, linea, parada, ruta, sublinea.
     * e1 always has tipo M and e2 tipo N. The values are strings so that a test can pass a
     * non-numeric minute such as "--".
     */
    private static String paso(String cabecera, String metros1, String minutos1, String linea, String parada,
                               String ruta, String sublinea, String metros2, String minutos2) {
        return "<PasoParada><cabecera>" + cabecera + "</cabecera>"
                + "<e1><metros>" + metros1 + "</metros><minutos>" + minutos1 + "</minutos><tipo>M</tipo></e1>"
                + "<e2><metros>" + metros2 + "</metros><minutos>" + minutos2 + "</minutos><tipo>N</tipo></e2>"
                + "<linea>" + linea + "</linea><parada>" + parada + "</parada><ruta>" + ruta + "</ruta>"
                + "<sublinea>" + sublinea + "</sublinea></PasoParada>";
    }

    // In the documented order (linea first, cabecera after ruta), with a line break between tags.
    private static String pasoDocumentado(String linea, String sublinea, String parada, String ruta, String cabecera) {
        // Each pass has only an e1, always 290 m, 2 min and tipo M, and has no e2.
        return "<PasoParada>\n<linea>" + linea + "</linea>\n<sublinea>" + sublinea + "</sublinea>\n<parada>" + parada
                + "</parada>\n<ruta>" + ruta + "</ruta>\n<cabecera>" + cabecera + "</cabecera>\n"
                + "<e1>\n<metros>290</metros>\n<minutos>2</minutos>\n<tipo>M</tipo>\n</e1>\n</PasoParada>\n";
    }

    private static void assertEstimacion(EstimacionParada e, int metros, int minutos, String tipo) {
        // Checks distance, minutes and type of one estimate.
        assertEquals(metros, e.getMetros());
        assertEquals(minutos, e.getMinutos());
        assertEquals(tipo, e.getTipo());
    }

    // Line 01 of lineas/lineasSub.json, as both XML forms give it: its colour and its first sub-line's name.
    private static void assertLineaUnoConContexto(PasoPorParada primero) {
        assertEquals(PasoPorParada.STATUS_OK, primero.getStatus());
        assertTrue(primero.isCabecera());
        // With context, the bare number "01" becomes "number - name", using the line's name from
        // the data file.
        assertEquals("01 - Estación - Hospital", primero.getLinea());
        // This colour value comes from the line data file.
        assertEquals(-1754827, primero.getColor());
        assertEquals("1", primero.getSublinea());
        assertEquals("1001", primero.getParada());
        assertEquals("Hacia Hospital", primero.getRuta());
        assertEstimacion(primero.getEstimacion1(), 290, 2, "M");
    }

    @Test
    public void parsePasosParadaReadsEachPasoParada() {
        // Without a context, the passes carry only what the XML holds.
        List<PasoPorParada> pasos = PasoParadaParser.parsePasosParada(ESTIMACIONES);

        assertEquals(2, pasos.size());
        PasoPorParada primero = pasos.get(0);
        assertEquals(PasoPorParada.STATUS_OK, primero.getStatus());
        assertTrue(primero.isCabecera());
        // Without context, the line stays as the bare number from the XML.
        assertEquals("01", primero.getLinea());
        assertEquals("1", primero.getSublinea());
        assertEquals("1001", primero.getParada());
        assertEquals("Hacia Hospital", primero.getRuta());
        assertEstimacion(primero.getEstimacion1(), 290, 2, "M");
        assertEstimacion(primero.getEstimacion2(), 1200, 9, "N");
        assertFalse(pasos.get(1).isCabecera());
        // An unreadable minute gives -100.
        assertEstimacion(pasos.get(1).getEstimacion2(), 900, -100, "N");
    }

    @Test
    public void parsePasosParadaWithContextAddsTheLineColourAndName() {
        // The Application serves as the Context from which the line data is read.
        List<PasoPorParada> pasos = PasoParadaParser.parsePasosParadaWithContext(ESTIMACIONES,
                RuntimeEnvironment.getApplication());

        assertEquals(2, pasos.size());
        PasoPorParada primero = pasos.get(0);
        assertLineaUnoConContexto(primero);
        assertEstimacion(primero.getEstimacion2(), 1200, 9, "N");

        // A line missing from the file: colour 0, and the route stands in for the name.
        PasoPorParada segundo = pasos.get(1);
        assertFalse(segundo.isCabecera());
        assertEquals("99 - Hacia Feria", segundo.getLinea());
        assertEquals(0, segundo.getColor());
        assertEquals("1002", segundo.getParada());
        // Without a matching line, the unreadable "--" still gives -100.
        assertEquals(-100, segundo.getEstimacion2().getMinutos());
    }

    @Test
    public void parsersReadTheDocumentedOrderWithLineBreaksBetweenTags() {
        // The linea tag comes first and cabecera after ruta, with newline text between every tag.
        // Both parsers must read this as well as the compact form.
        String xml = "<GetEstimacionResponse>\n<GetEstimacionResult>\n"
                + pasoDocumentado("01", "1", "1001", "Hacia Hospital", "true")
                + pasoDocumentado("99", "2", "1002", "Hacia Feria", "false")
                + "</GetEstimacionResult>\n</GetEstimacionResponse>";

        List<PasoPorParada> pasos = PasoParadaParser.parsePasosParada(xml);
        assertEquals(2, pasos.size());
        // The second pass's e1 is read too, although here it follows cabecera rather than leading
        // the pass.
        assertEstimacion(pasos.get(1).getEstimacion1(), 290, 2, "M");

        pasos = PasoParadaParser.parsePasosParadaWithContext(xml, RuntimeEnvironment.getApplication());
        assertEquals(2, pasos.size());
        assertLineaUnoConContexto(pasos.get(0));
        assertEquals("99 - Hacia Feria", pasos.get(1).getLinea());
        assertEquals("1002", pasos.get(1).getParada());

        // A bus without linea or sublinea tags, with newlines between the tags, still gives one
        // bus.
        List<Autobus> buses = AutobusParser.parseAutobuses("<ArrayOfInfoVehiculo>\n<InfoVehiculo>\n"
                + "<vehiculo>101</vehiculo>\n<xcoord>500000</xcoord>\n<ycoord>4427757.22</ycoord>\n"
                + "</InfoVehiculo>\n</ArrayOfInfoVehiculo>");
        assertEquals(1, buses.size());
        assertEquals("101", buses.get(0).getNum());
    }

    @Test
    public void parsePasosParadaWithContextTurnsStatusMinusOneIntoAnEntry() {
        // A bare status -1 gives one STATUS_KO entry with no line, not an empty list.
        List<PasoPorParada> pasos = PasoParadaParser.parsePasosParadaWithContext(
                "<GetEstimacionResponse><GetEstimacionResult><status>-1</status></GetEstimacionResult>"
                        + "</GetEstimacionResponse>", RuntimeEnvironment.getApplication());

        assertEquals(1, pasos.size());
        assertEquals(PasoPorParada.STATUS_KO, pasos.get(0).getStatus());
        assertNull(pasos.get(0).getLinea());
    }

    @Test
    public void parseAutobusesConvertsUtmAndDropsABusWithoutCoordinates() {
        // Three buses: 101 is complete, 102 has xcoord 0, and 103 has an empty sublinea tag.
        List<Autobus> buses = AutobusParser.parseAutobuses("<ArrayOfInfoVehiculo>"
                + "<InfoVehiculo><vehiculo>101</vehiculo><linea>01</linea><sublinea>1</sublinea>"
                + "<xcoord>500000</xcoord><ycoord>4427757.22</ycoord></InfoVehiculo>"
                + "<InfoVehiculo><vehiculo>102</vehiculo><sublinea>2</sublinea>"
                + "<xcoord>0</xcoord><ycoord>4427757.22</ycoord></InfoVehiculo>"
                + "<InfoVehiculo><vehiculo>103</vehiculo><sublinea></sublinea>"
                + "<xcoord>500000</xcoord><ycoord>4427757.22</ycoord></InfoVehiculo>"
                + "</ArrayOfInfoVehiculo>");

        // Bus 102, with x 0, is dropped; the other two keep their order.
        assertEquals(2, buses.size());
        Autobus bus = buses.get(0);
        assertEquals("101", bus.getNum());
        assertEquals("1", bus.getSubLine());
        // 30S 500000 4427757.22 is 40°N 3°W; the parser then shifts it by its fixed offsets.
        assertEquals(40 - 0.00189, bus.getPosition().latitude, 1e-6);
        assertEquals(-3 - 0.0012, bus.getPosition().longitude, 1e-6);
        assertEquals("103", buses.get(1).getNum());
        // An empty sublinea tag reads as null, not as an empty string.
        assertNull(buses.get(1).getSubLine());
    }

}
