/*
 * Checks the JSON that two request classes build, by calling buildBody and reading each key back
 * without sending anything. The registration body must hold exactly its eleven user and app keys.
 * The regid update body must hold a SHA-1 hex digest of the password and must not contain the
 * password anywhere.
 */
package es.mimerio.android.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The JSON bodies that RegistroRequest and UpdateRegidRequest send.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestBodiesTest {

    @Test
    public void registroRequestSendsTheUserData() throws Exception {
        // Both leading arguments are null, so buildBody must not use them to build the body.
        JSONObject body = new RegistroRequest(null, null, 42L, "2.1", "Ana", "Ruiz", "ana@example.com",
                "600111222", "1990-05-17", "M").buildBody();

        assertEquals(42L, body.getLong("idterminal"));
        assertEquals("TRANSITAPP", body.getString("app"));
        assertEquals("2.1", body.getString("vers"));
        assertEquals("ANDROID", body.getString("so"));
        assertEquals("Ana", body.getString("name"));
        assertEquals("Ruiz", body.getString("surname"));
        assertEquals("ana@example.com", body.getString("email"));
        assertEquals("1990-05-17", body.getString("birthdate"));
        assertEquals("M", body.getString("sex"));
        assertEquals("600111222", body.getString("tlfno"));
        assertEquals("registro", body.getString("op"));
        // The eleven keys asserted above are the whole body, so any extra key fails the test.
        assertEquals(11, body.length());
    }

    @Test
    public void updateRegidRequestSendsTheHashNeverThePlainPassword() throws Exception {
        String password = "device-secret-1";
        JSONObject body = new UpdateRegidRequest("tok-1", 42L, password, "2.1", null, null).buildBody();

        // The expected hash is the SHA-1 of the password's ISO-8859-1 bytes, as 40 lowercase hex
        // digits. Signum 1 reads the digest as unsigned, and %040x keeps the leading zeros of a
        // digest that starts with a zero byte.
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(String.format("%040x", new BigInteger(1, sha1)), body.getString("hash"));
        // The whole serialised body is searched, not just the hash field.
        assertFalse(body.toString().contains(password));
        assertEquals("tok-1", body.getString("token"));
        assertEquals(42L, body.getLong("terminal_id"));
        assertEquals("TRANSITAPP", body.getString("app"));
        assertEquals("2.1", body.getString("vers"));
        assertEquals("ANDROID", body.getString("so"));
        // The six keys are hash, token, terminal_id, app, vers and so.
        assertEquals(6, body.length());
    }

}
