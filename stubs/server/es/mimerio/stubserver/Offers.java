// Stands in for the offers (ad) service that PayThunderService reports to (/offers/event): answers a bus
// event or a beacon with one offer built from it, and serves that offer's page (its url) and a small
// solid-colour PNG (its img).
package es.mimerio.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

class Offers {

	static final String BASE = "http://127.0.0.1:" + StubServer.PORT + "/offers";

	/** Offers given so far, by productId. */
	private static final Map<String, Map<String, Object>> offers = new HashMap<String, Map<String, Object>>();

	/** {"type":"bus",linea,parada} or {"type":"beacon",uuid,major,minor}: the same event gives the same offer. */
	static synchronized Map<String, Object> event(Map<String, Object> in) {
		boolean beacon = "beacon".equals(in.get("type"));
		String where = beacon ? in.get("major") + "." + in.get("minor") : String.valueOf(in.get("parada"));
		String productId = (beacon ? "beacon-" + in.get("uuid") + "-" + in.get("major") + "-" + in.get("minor")
				: "bus-" + in.get("linea") + "-" + in.get("parada")).replaceAll("[^A-Za-z0-9-]", "_");
		Map<String, Object> offer = new LinkedHashMap<String, Object>();
		offer.put("name", beacon ? "Oferta cerca de ti" : "Oferta en la parada " + where);
		offer.put("commerce", beacon ? "Comercio " + where : "Comercio de la linea " + in.get("linea"));
		offer.put("productId", productId);
		offer.put("url", BASE + "/page/" + productId);
		offer.put("description", beacon ? "Oferta del comercio junto a la baliza " + where
				: "Oferta para quien viaja en la linea " + in.get("linea") + " y espera en la parada " + where);
		offer.put("price", "1.50");
		offer.put("currency", "EUR");
		offer.put("img", BASE + "/img/" + productId + ".png");
		offer.put("timer", 86400);
		offer.put("version", 1);
		offers.put(productId, offer);
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("code", 0);
		out.put("message", "OK");
		out.put("offers", Collections.singletonList(offer));
		return out;
	}

	/** The page at /offers/page/<productId>, null for an offer not given. */
	static synchronized String page(String path) {
		Map<String, Object> o = offers.get(path.substring(path.lastIndexOf('/') + 1));
		return o == null ? null : "<html><head><meta charset=\"utf-8\"><title>" + o.get("name")
				+ "</title></head><body><h1>" + o.get("name") + "</h1><p>" + o.get("commerce") + "</p><img src=\""
				+ o.get("img") + "\"><p>" + o.get("description") + "</p><p>" + o.get("price") + " "
				+ o.get("currency") + "</p></body></html>";
	}

	/** A 32x32 PNG of one colour taken from the image's path (/offers/img/<productId>.png). */
	static byte[] png(String path) {
		int rgb = path.hashCode() & 0xffffff;
		int size = 32;
		ByteBuffer raw = ByteBuffer.allocate(size * (1 + size * 3));
		for (int y = 0; y < size; y++) {
			raw.put((byte) 0); // row filter: none
			for (int x = 0; x < size; x++) {
				raw.put((byte) (rgb >> 16)).put((byte) (rgb >> 8)).put((byte) rgb);
			}
		}
		try {
			ByteArrayOutputStream idat = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(idat);
			z.write(raw.array());
			z.close();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(png);
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			// 8 bits a sample, RGB, deflate, no filter, no interlace
			chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] {8, 2, 0, 0, 0}).array());
			chunk(out, "IDAT", idat.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return png.toByteArray();
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

}
