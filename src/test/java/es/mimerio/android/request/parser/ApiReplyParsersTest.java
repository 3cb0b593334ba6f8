/*
 * Feeds hand-written JSON replies to the app API's parsers. Each test checks the values read and
 * the ApiException thrown on an error status, which carries the reply's code and message. org.json
 * accepts single-quoted strings, so the replies are written with single quotes. Each parser has
 * its own idea of which codes are errors and what a missing field gives: a null result, -1, or a
 * thrown exception.
 */
package es.mimerio.android.request.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import es.mimerio.android.model.Bono;
import es.mimerio.android.model.Favorito;
import es.mimerio.android.request.exception.ApiException;

/**
 * The parsers of the app API's replies: favourites, bono, object id and registration.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiReplyParsersTest {

    /**
     * This tail opens with a comma and closes the object, so appending it to
     * "{'code':N,'message':'…'" gives a whole reply with a bono's timestamp and signature.
     */
    private static final String BONO = ",'timestamp':'20240102103000','firma':'f1rm4'}";

    @Test
    public void favoritosParserReadsTheStatusInMessageObjAndEachAction() throws Exception {
        // The top-level code is not the one read.
        List<Favorito> favoritos = FavoritosParser.parseFavoritos(new JSONObject("{'code':9,"
                + "'messageObj':{'code':0,'message':'OK'},'favoritos':["
                + "{'idFavorito':11,'linea':'01','subLinea':'2','parada':'1001','accion':'ALTA'},"
                + "{'idFavorito':12,'linea':'03','subLinea':'1','parada':'1002','accion':'BAJA'},"
                + "'no es un favorito',"
                + "{'idFavorito':13,'linea':'05','subLinea':'1','parada':'1003','accion':'ACTUALIZADO'},"
                + "{'idFavorito':14,'linea':'05','subLinea':'1','parada':'1004','accion':'alta'},"
                + "{'idFavorito':15,'linea':'05','subLinea':'1','parada':'1005'}]}"));

        // Five out of six: the string entry is dropped, while the entries with an unknown or
        // missing action are kept.
        assertEquals(5, favoritos.size());
        Favorito alta = favoritos.get(0);
        assertEquals(Integer.valueOf(11), alta.getIdFavorito());
        assertEquals("01", alta.getLinea());
        assertEquals("2", alta.getSublinea());
        assertEquals("1001", alta.getParada());
        assertEquals(Favorito.Acciones.ALTA, alta.getAccion());
        assertEquals(Favorito.Acciones.BAJA, favoritos.get(1).getAccion());
        assertEquals(Favorito.Acciones.ACTUALIZADO, favoritos.get(2).getAccion());
        assertEquals(Integer.valueOf(14), favoritos.get(3).getIdFavorito());
        // "alta" in lower case does not match ALTA, so action matching is case-sensitive and an
        // unmatched action reads as null.
        assertNull(favoritos.get(3).getAccion());
        assertNull(favoritos.get(4).getAccion());
    }

    @Test
    public void favoritosParserThrowsOnAnErrorStatus() throws Exception {
        try {
            // The top-level code 0 does not stop the error: code 4 in messageObj makes the parser
            // throw.
            FavoritosParser.parseFavoritos(new JSONObject("{'code':0,"
                    + "'messageObj':{'code':4,'message':'Terminal desconocido'},'favoritos':[]}"));
            fail();
        }
        catch (ApiException e) {
            assertEquals(4, e.getCode());
            assertEquals("Terminal desconocido", e.getMessage());
        }
    }

    @Test
    public void bonoResponseMapsEachCode() throws Exception {
        // Code 0 counts as ok with the flag set, and the bono is read.
        BonoResponse ok = new BonoResponse(new JSONObject("{'code':0,'message':'OK'" + BONO));
        assertTrue(ok.isOk());
        assertTrue(ok.getFlag());
        assertEquals("20240102103000", ok.getBono().getTimeStamp());
        assertEquals("f1rm4", ok.getBono().getFirma());

        // Code 24 still counts as ok and still reads the bono, but with the flag cleared.
        BonoResponse c24 = new BonoResponse(new JSONObject("{'code':24,'message':'x'" + BONO));
        assertTrue(c24.isOk());
        assertFalse(c24.getFlag());
        assertEquals("f1rm4", c24.getBono().getFirma());

        // Code 25 has no bono fields, yet the constructor does not throw; it reports not ok and
        // gives a null bono.
        BonoResponse c25 = new BonoResponse(new JSONObject("{'code':25,'message':'x'}"));
        assertFalse(c25.isOk());
        assertFalse(c25.getFlag());
        assertNull(c25.getBono());

        // Code 26 behaves like 0: ok, with the flag set.
        BonoResponse c26 = new BonoResponse(new JSONObject("{'code':26,'message':'x'" + BONO));
        assertTrue(c26.isOk());
        assertTrue(c26.getFlag());

        try {
            // Code 27 throws even though the bono fields are present.
            new BonoResponse(new JSONObject("{'code':27,'message':'Bono caducado'" + BONO));
            fail();
        }
        catch (ApiException e) {
            assertEquals(27, e.getCode());
            assertEquals("Bono caducado", e.getMessage());
        }
    }

    @Test
    public void bonoParserReadsTheBonoOrThrows() throws Exception {
        Bono bono = BonoParser.parseBono(new JSONObject("{'code':0,'message':'OK'" + BONO));
        assertEquals("20240102103000", bono.getTimeStamp());
        assertEquals("f1rm4", bono.getFirma());

        // A timestamp without a signature gives null rather than an exception.
        assertNull(BonoParser.parseBono(new JSONObject("{'code':0,'message':'OK','timestamp':'1'}")));

        try {
            // Code 24, which BonoResponse accepts, makes BonoParser throw.
            BonoParser.parseBono(new JSONObject("{'code':24,'message':'Sin bono'" + BONO));
            fail();
        }
        catch (ApiException e) {
            assertEquals(24, e.getCode());
        }
    }

    @Test
    public void objectIdParserReadsALongIdOrThrows() throws Exception {
        // 5000000001 is above Integer.MAX_VALUE (2147483647), so the id must be read as a long to
        // survive.
        assertEquals(5000000001L, ObjectIdParser.parseObjectId(new JSONObject("{'code':0,'message':'OK','idObjeto':5000000001}")));

        try {
            // A non-zero code throws even when idObjeto is present.
            ObjectIdParser.parseObjectId(new JSONObject("{'code':2,'message':'Error','idObjeto':5}"));
            fail();
        }
        catch (ApiException e) {
            assertEquals(2, e.getCode());
            assertEquals("Error", e.getMessage());
        }
    }

    @Test
    public void registrationResponseParserReadsTheUserIdOrThrows() throws Exception {
        assertEquals(321, RegistrationResponseParser.parseUserId(new JSONObject("{'code':0,'message':'OK','idUsuario':321}")));
        // A success reply without idUsuario gives -1 instead of throwing.
        assertEquals(-1, RegistrationResponseParser.parseUserId(new JSONObject("{'code':0,'message':'OK'}")));

        try {
            // The error code wins over the idUsuario also present in the reply.
            RegistrationResponseParser.parseUserId(new JSONObject("{'code':8,'message':'Email repetido','idUsuario':321}"));
            fail();
        }
        catch (ApiException e) {
            assertEquals(8, e.getCode());
            assertEquals("Email repetido", e.getMessage());
        }
    }

}
