// Stands in for the three servers the app talks to: its API (api_url), the arrival-estimate service
// (estimate_url, see Estimates) and the offers service (offers_url, see Offers), all on 127.0.0.1:18080.
// Run alone with main, or in-process with ensureStarted (tests and the start).
package es.mimerio.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import es.mimerio.android.promo.hash.HashException;
import es.mimerio.android.promo.hash.ShaHasher;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {

	public static final int PORT = 18080;
	private static final byte[] SECRET = "stub-server-secret".getBytes(StandardCharsets.UTF_8);

	private static HttpServer server;

	/** What the API keeps of a terminal. */
	private static class Terminal {
		String token;
		String secret;
		Long bonoUser;
		List<Map<String, Object>> favoritos = new ArrayList<Map<String, Object>>();
	}

	private static final Map<Long, Terminal> terminals = new HashMap<Long, Terminal>();
	private static long nextTerminalId = 1;
	private static long nextFavoritoId = 1;
	private static long nextUserId = 1;

	public static void main(String[] args) throws InterruptedException {
		ensureStarted();
		System.out.println("Stub server on http://127.0.0.1:" + PORT);
		Thread.currentThread().join();
	}

	/**
	 * Starts the server once in this JVM, on daemon threads. Handlers run one at a time on the
	 * server's dispatcher thread. If another process already holds the port it is taken as running.
	 */
	public static synchronized void ensureStarted() {
		if (server != null) {
			return;
		}
		try {
			final HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			for (String context : new String[] {"/api/", "/estimaciones/", "/offers/"}) {
				s.createContext(context, StubServer::handle);
			}
			// The dispatcher thread takes its daemon flag from the thread that starts the server.
			Thread starter = new Thread(s::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			server = s;
		}
		catch (BindException e) {
			System.err.println("Stub server: port " + PORT + " in use, taking it as running");
		}
		catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The bono service's state that /config reports (on by default). Kept as a system property so that
	 * a copy of this class in another class loader (a Robolectric sandbox) sets the running server's.
	 */
	public static void setBonoServiceOn(boolean on) {
		System.setProperty("stubserver.bonoServiceOn", String.valueOf(on));
	}

	/**
	 * Whether the API answers (on by default); off, every API call is answered 404, failing as an
	 * unreachable server fails it. A system property, as setBonoServiceOn.
	 */
	public static void setApiAnswering(boolean on) {
		System.setProperty("stubserver.apiAnswering", String.valueOf(on));
	}

	/** Whether the estimate service answers (on by default); off, it answers 404, as setApiAnswering. */
	public static void setEstimatesAnswering(boolean on) {
		System.setProperty("stubserver.estimatesAnswering", String.valueOf(on));
	}

	/** Routes a request by its path; replies are UTF-8, a failure is answered 500 with its text. */
	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String type = "application/json; charset=utf-8";
		Object reply;
		try {
			if (path.startsWith("/api/")) {
				reply = api(path, map(body));
			}
			else if (path.startsWith("/estimaciones/")) {
				String query = ex.getRequestURI().getRawQuery();
				type = "text/xml; charset=utf-8";
				reply = "false".equals(System.getProperty("stubserver.estimatesAnswering")) ? null
						: Estimates.reply(path, param(query, "linea"), param(query, "parada"));
			}
			else if (path.equals("/offers/event")) {
				reply = Offers.event(map(body));
			}
			else if (path.endsWith(".png")) {
				type = "image/png";
				reply = Offers.png(path);
			}
			else {
				type = "text/html; charset=utf-8";
				reply = Offers.page(path);
			}
		}
		catch (Exception e) { // a bad request, a failed hash or signature
			e.printStackTrace();
			type = "text/plain; charset=utf-8";
			reply = e.toString();
		}
		byte[] out = reply instanceof byte[] ? (byte[]) reply
				: (reply instanceof String ? (String) reply : Json.write(reply)).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(reply == null ? 404 : type.startsWith("text/plain") ? 500 : 200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(String body) {
		return body.trim().isEmpty() ? new HashMap<String, Object>() : (Map<String, Object>) Json.parse(body);
	}

	private static String param(String query, String name) {
		for (String pair : String.valueOf(query).split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	/** The API's replies; null for an unknown path. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> api(String path, Map<String, Object> in) throws GeneralSecurityException, HashException {
		if ("false".equals(System.getProperty("stubserver.apiAnswering"))) {
			return null;
		}
		Long id = terminalId(in.containsKey("terminal_id") ? in.get("terminal_id") : in.get("idterminal"));
		Terminal t = terminals.get(id); // favoritos and registro keep a terminal they did not know
		switch (path) {
		case "/api/alta":
			t = new Terminal();
			t.token = Json.str(in, "regid");
			t.secret = Json.str(in, "password");
			terminals.put(nextTerminalId, t);
			return status(0, "OK", "idObjeto", nextTerminalId++);
		case "/api/updateRegid":
			if (t == null) {
				return status(2, "Terminal desconocido", null, null);
			}
			if (!ShaHasher.hashString(t.secret).equals(in.get("hash"))) {
				return status(3, "Hash incorrecto", null, null);
			}
			t.token = Json.str(in, "token");
			return status(0, "OK", null, null);
		case "/api/config":
			return sign(!"false".equals(System.getProperty("stubserver.bonoServiceOn")) ? status(0, "OK", null, null) : status(24, "Servicio de bono desactivado", null, null), id);
		case "/api/favoritos":
			t = terminals.computeIfAbsent(id, k -> new Terminal());
			List<Object> rows = in.get("favoritos") == null ? new ArrayList<Object>() : (List<Object>) in.get("favoritos");
			for (Object o : rows) {
				Map<String, Object> row = (Map<String, Object>) o;
				Map<String, Object> kept = null;
				for (Map<String, Object> fav : t.favoritos) {
					if (same(fav, row, "linea") && same(fav, row, "subLinea") && same(fav, row, "parada")) {
						kept = fav;
					}
				}
				if ("BAJA".equals(row.get("accion"))) {
					t.favoritos.remove(kept);
				}
				else if (kept == null) {
					// An ALTA row gets a new id; any other row the server did not have keeps its own.
					Map<String, Object> fav = new LinkedHashMap<String, Object>();
					fav.put("idFavorito", "ALTA".equals(row.get("accion")) || row.get("idFavorito") == null
							? nextFavoritoId++ : row.get("idFavorito"));
					for (String key : new String[] {"linea", "subLinea", "parada"}) {
						fav.put(key, Json.str(row, key));
					}
					fav.put("accion", "ACTUALIZADO");
					t.favoritos.add(fav);
				}
			}
			Map<String, Object> out = new LinkedHashMap<String, Object>();
			out.put("messageObj", status(0, "OK", null, null));
			out.put("favoritos", t.favoritos);
			return out;
		case "/api/registro":
			for (String field : new String[] {"idterminal", "name", "surname", "email", "birthdate", "sex", "tlfno"}) {
				if (Json.str(in, field) == null || Json.str(in, field).isEmpty()) {
					return status(1, "Falta el campo " + field, null, null);
				}
			}
			t = terminals.computeIfAbsent(id, k -> new Terminal());
			t.bonoUser = nextUserId++;
			return status(0, "OK", "idUsuario", t.bonoUser);
		case "/api/ticket":
			if (t == null || t.bonoUser == null) {
				return status(6, "Usuario no registrado", null, null);
			}
			return sign(status(0, "OK", null, null), id);
		default:
			return null;
		}
	}

	/** The status ResponseStatus reads, with one more entry when key is not null. */
	private static Map<String, Object> status(int code, String message, String key, Object value) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("code", code);
		m.put("message", message);
		if (key != null) {
			m.put(key, value);
		}
		return m;
	}

	private static Long terminalId(Object id) {
		return id == null ? null : Long.valueOf(String.valueOf(id));
	}

	private static boolean same(Map<String, Object> a, Map<String, Object> b, String key) {
		return String.valueOf(a.get(key)).equals(Json.str(b, key));
	}

	/** Adds a fresh "timestamp" and a "firma": HMAC-SHA256 (hex) of terminal id + timestamp. */
	private static Map<String, Object> sign(Map<String, Object> out, Long terminalId) throws GeneralSecurityException {
		String timestamp = String.valueOf(System.currentTimeMillis());
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
		StringBuilder firma = new StringBuilder();
		for (byte b : mac.doFinal((terminalId + timestamp).getBytes(StandardCharsets.UTF_8))) {
			firma.append(String.format("%02x", b));
		}
		out.put("timestamp", timestamp);
		out.put("firma", firma.toString());
		return out;
	}

}
