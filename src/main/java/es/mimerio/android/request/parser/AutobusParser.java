package es.mimerio.android.request.parser;

import android.util.Log;
import android.util.Xml;

import com.google.android.gms.maps.model.LatLng;

import es.mimerio.android.model.Autobus;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads bus positions from the InfoVehiculo elements of the vehicle XML.
 */
public class AutobusParser {

    private static final String TAG = AutobusParser.class.getName();

    /**
     * Parsea los parametros de un autobus dentro de una etiqueta InfoVehiculo.
     *
     * @param parser El parser proporcionado por la clase desde donde sea invocado.
     * @return Un {@link Autobus} con sus correspondientes datos, o null si no tiene coordenadas.
     * @throws XmlPullParserException La excepcion del parser
     * @throws IOException La excepcion lanzada al tratar de leer datos.
     */
    private static Autobus parseAutobus(XmlPullParser parser) throws XmlPullParserException, IOException {

        Autobus bus = new Autobus();

        double xcoord = 0;
        double ycoord = 0;

        int eventType;
        String name;

        eventType = parser.next();
        name = parser.getName();

        // The loop ends at the closing InfoVehiculo or at the end of the document. Each child is
        // consumed with nextText, so its END_TAG never stops the loop early. Text between tags has
        // no name and is passed over.
        while (!"InfoVehiculo".equals(name) && eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                if (name.equals("vehiculo")) { //$NON-NLS-1$
                    bus.setNum(parser.nextText());
                }
                else if (name.equals("sublinea")) { //$NON-NLS-1$
                    String sublinea = parser.nextText();
                    // An empty sublinea leaves the bus's sub-line unset rather than setting it to
                    // "".
                    if (sublinea != null && !sublinea.isEmpty()) {
                        bus.setSubLine(sublinea);
                    }
                }
                else if (name.equals("xcoord")) { //$NON-NLS-1$
                    xcoord = Double.parseDouble(parser.nextText());
                }
                else if (name.equals("ycoord")) { //$NON-NLS-1$
                    ycoord = Double.parseDouble(parser.nextText());
                }
                else {
                    parser.nextText();
                }
            }

            eventType = parser.next();
            name = parser.getName();
        }

        // A coordinate equal to 0 on either axis counts as missing. The bus is then returned as
        // null and left out by parseAutobuses.
        if (xcoord != 0 && ycoord != 0) {
            // Convertimos los parametros xcoord e ycoord en lat y lon
            c.a.a.a.c_2 utm = new c.a.a.a.c_2(xcoord, ycoord, 'S', 30);
            bus.setPosition(new LatLng(utm.a().a() - 0.00189, utm.a().b() - 0.0012));
        }
        else {
            bus = null;
        }

        return bus;
    }

    /**
     * Parsea los autobuses contenidos en las etiquetas InfoVehiculo de un XML.
     *
     * @param strXml El XML que se quiere parsear.
     * @return Los {@link Autobus} leidos con sus correspondientes datos.
     */
    public static ArrayList<Autobus> parseAutobuses(String strXml) {
        Autobus bus;
        ArrayList<Autobus> entries = new ArrayList<Autobus>();

        // Namespace processing is not enabled here, unlike in PasoParadaParser. On a parse or read
        // error the buses collected so far are returned.
        XmlPullParser parser = Xml.newPullParser();
        StringReader sr = new StringReader(strXml);
        try {
            parser.setInput(sr);

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals("InfoVehiculo")) { //$NON-NLS-1$
                        bus = parseAutobus(parser);
                        if (bus != null) {
                            entries.add(bus);
                        }
                    }
                }

                eventType = parser.next();
            }
        }
        catch (XmlPullParserException pe) {
            Log.d(TAG, pe.getMessage());
        }
        catch (IOException e) {
            Log.d(TAG, e.getMessage());
        }

        return entries;
    }
}
