// Stands in for the arrival-estimate service (EstimateRequest: /estimaciones/linea, StopEstimateRequest:
// /estimaciones/parada): answers the XML PasoParadaParser reads, computed from the clock and the stop's
// place on its line in the app's own line data (src/main/assets, read from there).
package es.mimerio.stubserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class Estimates {

	/** Minutes between two buses of a line, minutes from one stop to the next, bus speed. */
	static final int HEADWAY = 10;
	static final int MINUTES_PER_STOP = 2;
	static final int METRES_PER_MINUTE = 250;

	/** Stops of each sub-line in their order ("linea|sublinea" keys), and the sub-lines' names. */
	private static Map<String, List<String>> routes;
	private static final Map<String, String> names = new HashMap<String, String>();

	/**
	 * One PasoParada for the line asked (/linea) or for each line serving the stop (/parada), from the
	 * first of its sub-lines that holds the stop; status -1 when none does. A bus leaves each line's
	 * first stop every HEADWAY minutes and takes MINUTES_PER_STOP to the next stop.
	 */
	static String reply(String path, String linea, String parada) {
		int now = (int) (System.currentTimeMillis() / 60000L);
		StringBuilder sb = new StringBuilder("<GetEstimacionResult>");
		Set<String> done = new HashSet<String>();
		for (Map.Entry<String, List<String>> route : routes().entrySet()) {
			String[] key = route.getKey().split("\\|", 2);
			int i = route.getValue().indexOf(parada);
			if (i < 0 || !(path.endsWith("/parada") || key[0].equals(linea)) || !done.add(key[0])) {
				continue;
			}
			int minutos = Math.floorMod(i * MINUTES_PER_STOP - now, HEADWAY);
			sb.append("<PasoParada><cabecera>").append(i == 0).append("</cabecera>");
			for (int e = 1; e <= 2; e++, minutos += HEADWAY) {
				sb.append("<e").append(e).append("><metros>").append(minutos * METRES_PER_MINUTE).append("</metros><minutos>")
						.append(minutos).append("</minutos><tipo>M</tipo></e").append(e).append('>');
			}
			sb.append("<linea>").append(xml(key[0])).append("</linea><parada>").append(xml(parada)).append("</parada><ruta>")
					.append(xml(names.get(route.getKey()))).append("</ruta><sublinea>").append(xml(key[1]))
					.append("</sublinea></PasoParada>");
		}
		if (done.isEmpty()) {
			sb.append("<status>-1</status>");
		}
		return sb.append("</GetEstimacionResult>").toString();
	}

	private static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Reads the JSON assets once, taking every object with numParada, numLinea and numSubLinea as a stop. */
	private static synchronized Map<String, List<String>> routes() {
		if (routes == null) {
			Map<String, List<String>> found = new LinkedHashMap<String, List<String>>();
			try (Stream<Path> walk = Files.walk(Paths.get(System.getProperty("user.dir"), "src", "main", "assets"))) {
				for (Path f : walk.filter(p -> p.toString().endsWith(".json")).sorted().collect(Collectors.toList())) {
					String text = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
					if (text.contains("\"numParada\"") || text.contains("\"numSubLinea\"")) {
						collect(Json.parse(text), found);
					}
				}
			}
			catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			routes = found;
		}
		return routes;
	}

	private static void collect(Object v, Map<String, List<String>> found) {
		if (v instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> m = (Map<String, Object>) v;
			String key = Json.str(m, "numLinea") + "|" + Json.str(m, "numSubLinea");
			if (m.containsKey("numParada") && m.containsKey("numLinea") && m.containsKey("numSubLinea")) {
				List<String> stops = found.computeIfAbsent(key, k -> new ArrayList<String>());
				if (!stops.contains(Json.str(m, "numParada"))) {
					stops.add(Json.str(m, "numParada"));
				}
			}
			else if (m.containsKey("numSubLinea") && m.containsKey("nombre")) {
				names.put(key, Json.str(m, "nombre"));
			}
			v = m.values();
		}
		if (v instanceof Iterable) {
			for (Object child : (Iterable<?>) v) {
				collect(child, found);
			}
		}
	}

}
