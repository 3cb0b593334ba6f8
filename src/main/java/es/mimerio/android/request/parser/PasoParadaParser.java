package es.mimerio.android.request.parser;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import es.mimerio.android.model.EstimacionParada;
import es.mimerio.android.model.PasoPorParada;
import es.mimerio.android.promo.AssetJsonReader;
import es.mimerio.android.request.exception.ApiException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Turns the estimation XML service response into PasoPorParada objects. One variant also enriches
 * each entry with the line colour and name from lineas/lineasSub.json.
 */
public class PasoParadaParser {

    // Espacio de nombres de las etiquetas del XML devuelto por el servicio (ninguno)
    // In XmlPullParser.require a null namespace matches any namespace.
    private static final String NAMESPACE = null;
    private static final String TAG = PasoParadaParser.class.getName();

    /**
     * Obtiene los datos de una etiqueta e1 o e2. A continuacion, se presentan dos ejemplos reales de estas etiquetas,
     * donde se puede ver que son siempre iguales, sin importar el format del identificador generado.
     * <pre>
     * {@code
     * <e1>
     * <metros>290</metros>
     * <minutos>2</minutos>
     * <tipo>M</tipo>
     * </e1>
     * <e1>
     * <metros>290</metros>
     * <minutos>2</minutos>
     * <tipo>M</tipo>
     * </e1>
     * }
     * </pre>
     *
     * @param parser El parser a utilizar.
     * @param endTag Etiqueta del cierre del padre. Necesario para poder saber cuando terminar de leer.
     * @return Un objeto {@link EstimacionParada} a partir de los datos devueltos.
     * @throws XmlPullParserException Excepcion lanzada por el parser del XML.
     * @throws IOException Excepcio lanzada por la lectura de datos.
     */
    private static EstimacionParada parseEstimacion(XmlPullParser parser, String endTag) throws XmlPullParserException,
            IOException {

        // A value of -100 means the element was missing or its text was not an integer. Callers
        // must treat -100 as "no data" rather than a real distance or time.
        int metros = -100;
        int minutos = -100;
        String tipo = "";

        int eventType;
        String name;

        eventType = parser.next();
        name = parser.getName();

        // The loop stops at the first END_TAG or at a tag named endTag. Because every child is
        // consumed by nextText or skipTag, that END_TAG is normally the closing tag of e1 or e2. Text
        // between tags has no name and is passed over.
        while (!endTag.equals(name) && eventType != XmlPullParser.END_TAG) {
            if (eventType == XmlPullParser.START_TAG) {
                if (name.equals("metros")) {
                    // The value is reset first, so a repeated tag with unreadable text yields -100
                    // rather than keeping an earlier value.
                    metros = -100;
                    try {
                        metros = Integer.parseInt(parser.nextText());
                    }
                    catch (NumberFormatException ex) {
                        // El intento de parsear el elemento ha fallado,
                        // por tanto, dejamos el valor por defecto
                    }
                }
                else if (name.equals("minutos")) {
                    // Same reset as for metros: an unparsable repeat falls back to -100.
                    minutos = -100;
                    try {
                        minutos = Integer.parseInt(parser.nextText());
                    }
                    catch (NumberFormatException ex) {
                        // El intento de parsear el elemento ha fallado,
                        // por tanto, dejamos el valor por defecto
                    }
                }
                else if (name.equals("tipo")) {
                    tipo = parser.nextText();
                }
                else {
                    skipTag(parser);
                }
            }

            eventType = parser.next();
            name = parser.getName();
        }

        // Creamos el objeto EstimacionParada
        return new EstimacionParada(metros, minutos, tipo);
    }

    /**
     * Parsea una etiqueta PasoParada, que contiene el resto de informacion de la estimacion. Un ejemplo de XML a
     * parsear aqui es:
     *
     * <pre>
     * {@code
     * <PasoParada>
     * <linea>B</linea>
     * <sublinea>91</sublinea>
     * <parada>229741</parada>
     * <ruta>7- Arciprestre de Hita / Barrio Sta. Rita</ruta>
     * <cabecera>false</cabecera>
     * <e1>
     * <metros>290</metros>
     * <minutos>2</minutos>
     * <tipo>M</tipo>
     * </e1>
     * <e2>
     * <metros>290</metros>
     * <minutos>2</minutos>
     * <tipo>M</tipo>
     * </e2>
     * </PasoParada>
     * }
     * </pre>
     *
     * Como se puede ver, igual que en el ejemplo de la funcion parseEstimacion, se contemplan saltos entre etiquetas, y
     * parsear etiquetas iguales pero posicionadas en distinto orden (tal y como se puede ver en dos estimaciones
     * distintas).
     */
    private static PasoPorParada parsePasoParada(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Precondition: the parser must be on the PasoParada start tag. The loop ends on its
        // END_TAG, because each child is fully consumed by the readers or by skipTag. Children may
        // come in any order. Missing ones stay null, and cabecera stays false.
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "PasoParada");//$NON-NLS-1$

        String linea = null;
        String sublinea = null;
        String parada = null;
        String ruta = null;
        EstimacionParada e1 = null;
        EstimacionParada e2 = null;
        boolean cabecera = false;

        // Se avanza hasta el siguiente END_TAG
        while (parser.next() != XmlPullParser.END_TAG) {
            // Ignoramos las etiquetas que no sean START_TAG, ya que si lo fueran, solo serian espacios en blanco
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("cabecera")) {//$NON-NLS-1$
                cabecera = readBoolean(parser, "cabecera"); //$NON-NLS-1$
            }
            else if (name.equals("e1")) {//$NON-NLS-1$
                e1 = parseEstimacion(parser, "e1"); //$NON-NLS-1$
            }
            else if (name.equals("e2")) {//$NON-NLS-1$
                e2 = parseEstimacion(parser, "e2"); //$NON-NLS-1$
            }
            else if (name.equals("linea")) {//$NON-NLS-1$
                linea = readString(parser, linea);
            }
            else if (name.equals("parada")) {//$NON-NLS-1$
                parada = readString(parser, parada);
            }
            else if (name.equals("ruta")) {//$NON-NLS-1$
                ruta = readString(parser, ruta);
            }
            else if (name.equals("sublinea")) { //$NON-NLS-1$
                sublinea = readString(parser, sublinea);
            }
            else {
                skipTag(parser);
            }
        }

        // Creamos el PasoPorParada el cual se devolvera
        PasoPorParada pasoParada = new PasoPorParada(linea, sublinea, parada, ruta, cabecera, e1, e2);

        return pasoParada;
    }

    /**
     * Parsea una etiqueta PasoParada como {@link #parsePasoParada(XmlPullParser)}, obteniendo ademas el color y el
     * nombre de la linea a partir de lineas/lineasSub.json.
     *
     * @param parser El parser a utilizar.
     * @param context Contexto con el que se lee el fichero de lineas.
     * @return El {@link PasoPorParada} leido.
     * @throws XmlPullParserException Excepcion lanzada por el parser del XML.
     * @throws IOException Excepcion lanzada por la lectura de datos.
     */
    private static PasoPorParada parsePasoParadaWithContext(XmlPullParser parser, Context context)
            throws XmlPullParserException, IOException {
        // Precondition: the parser must be on the PasoParada start tag. The line file is read and
        // parsed again for every PasoParada element. If it reports an error status, lineasResponse
        // is null.
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "PasoParada");//$NON-NLS-1$

        int eventType;

        PasoPorParada pasoParada;
        EstimacionParada e1 = new EstimacionParada();
        EstimacionParada e2 = new EstimacionParada();
        JSONObject json = null;
        LineasResponse lineasResponse;

        try {
            json = AssetJsonReader.readJson(context, "lineas/lineasSub.json"); //$NON-NLS-1$
            lineasResponse = new LineasResponse(json);
        }
        catch (ApiException apiException) {
            Log.e("Error", apiException.getMessage()); //$NON-NLS-1$
            lineasResponse = null;
        }

        // Se avanza hasta el siguiente END_TAG
        while ((eventType = parser.next()) != XmlPullParser.END_TAG) {

            // Ignoramos las etiquetas que no sean START_TAG, ya que si lo fueran, solo serian espacios en blanco
            if (eventType != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            // Working values are kept in static fields, so they carry over from one PasoParada to
            // the next. Concurrent calls share them.
            switch (name) {
            case "cabecera":
                cabecera = readBoolean(parser, "cabecera");
                break;
            case "e1"://$NON-NLS-1$
                e1 = parseEstimacion(parser, "e1");
                break;
            case "e2"://$NON-NLS-1$
                e2 = parseEstimacion(parser, "e2"); //$NON-NLS-1$
                break;
            case "linea"://$NON-NLS-1$
                // Colour and line name are looked up by the line number just read. The colour
                // falls back to 0 if the line is not in the file (or the file could not be read),
                // and the name to null.
                numLinea = readString(parser, "linea"); //$NON-NLS-1$

                try {
                    color = lineasResponse == null ? 0 : lineasResponse.getColor(json, numLinea);
                    lineaNombre = lineasResponse == null ? null : lineasResponse.getNombreLinea(json, numLinea);
                }
                catch (JSONException e) {
                    Log.e("Error", e.getMessage()); //$NON-NLS-1$
                }


                break;
            case "parada"://$NON-NLS-1$
                parada = readString(parser, "parada"); //$NON-NLS-1$
                break;
            case "ruta"://$NON-NLS-1$
                ruta = readString(parser, "ruta"); //$NON-NLS-1$
                // This depends on linea having been read before ruta. Example: linea "B" with file
                // name "X" gives "B - X". With no file name it gives "B - " plus the route.
                if (lineaNombre == null) {
                    lineaFull = numLinea + " - " + ruta; //$NON-NLS-1$
                }
                else {
                    lineaFull = numLinea + " - " + lineaNombre; //$NON-NLS-1$
                }
                break;
            case "sublinea"://$NON-NLS-1$
                sublinea = readString(parser, "sublinea"); //$NON-NLS-1$
                break;
            default:
                skipTag(parser);
            }
        }
        // Creamos el PasoPorParada el cual se devolvera, una vez leidas todas sus etiquetas
        pasoParada = new PasoPorParada(lineaFull, sublinea, parada, ruta, cabecera, e1, e2, color);
        numLinea = null;
        sublinea = null;
        parada = null;
        ruta = null;
        return pasoParada;
    }

    /**
     * Parsea un XML con la informacion de las estimaciones, leyendo cada etiqueta PasoParada.
     *
     * @param strXml Informacion en forma de XML necesaria para las estimaciones.
     * @return Objetos con la informacion para poder retornarla y dibujarla en el mapa.
     */
    public static ArrayList<PasoPorParada> parsePasosParada(String strXml) {
        // Skips everything before GetEstimacionResult, then collects every PasoParada start tag
        // found after it. Other tags are skipped whole.
        PasoPorParada paso;
        ArrayList<PasoPorParada> entries = new ArrayList<PasoPorParada>();

        StringReader sr = new StringReader(strXml);

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(sr);
            parser.nextTag();

            // Avanzamos hasta la etiqueta GetEstimacionResult
            while (!"GetEstimacionResult".equals(parser.getName()) && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                parser.next();
            }

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("PasoParada")) {//$NON-NLS-1$
                    paso = parsePasoParada(parser);
                    entries.add(paso);
                }
                else {
                    skipTag(parser);
                }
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

    // Estado compartido entre etiquetas al parsear las estimaciones con contexto
    private static PasoPorParada paso;
    private static int color;
    private static String numLinea;
    private static String lineaNombre;
    private static String lineaFull;
    private static String sublinea;
    private static String parada;
    private static String ruta;
    private static boolean cabecera;

    /**
     * Parsea un XML con la informacion de las estimaciones, leyendo cada etiqueta PasoParada junto con los datos de
     * lineas/lineasSub.json. Si la etiqueta status vale -1 se añade un {@link PasoPorParada} con ese estado.
     *
     * @param strXml Informacion en forma de XML necesaria para las estimaciones.
     * @param context Contexto con el que se lee el fichero de lineas.
     * @return Objetos con la informacion para poder retornarla y dibujarla en el mapa.
     */
    public static ArrayList<PasoPorParada> parsePasosParadaWithContext(String strXml, Context context) {
        // Behaves like parsePasosParada, but uses the context variant. It also turns a status
        // element of exactly "-1" into a placeholder entry with status -1. Any other status value
        // adds nothing.
        ArrayList<PasoPorParada> entries = new ArrayList<PasoPorParada>();

        StringReader sr = new StringReader(strXml);

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(sr);
            parser.nextTag();

            // Avanzamos hasta la etiqueta GetEstimacionResult
            while (!"GetEstimacionResult".equals(parser.getName()) && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                parser.next();
            }

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();
                if (name.equals("PasoParada")) {
                    paso = parsePasoParadaWithContext(parser, context);
                    entries.add(paso);
                }
                else if (name.equals("status")) { //$NON-NLS-1$
                    String status = readString(parser, "status"); //$NON-NLS-1$
                    if (status.equals("-1")) { //$NON-NLS-1$
                        paso = new PasoPorParada();
                        paso.setStatus(PasoPorParada.STATUS_KO);
                        entries.add(paso);
                    }
                }
                else {
                    skipTag(parser);
                }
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

    /**
     * Returns "" when the element has no text. After reading text, nextTag moves onto the END_TAG,
     * which readString then requires.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = ""; //$NON-NLS-1$
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Only the exact text "true" counts as true. "TRUE", "1" and a missing value all give false.
     */
    private static boolean readBoolean(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        return "true".equals(readString(parser, name)); //$NON-NLS-1$
    }

    /**
     * Both the start tag and the end tag must carry the given name, or require throws
     * XmlPullParserException.
     */
    private static String readString(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, name);
        String str = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, name);
        return str;
    }

    /**
     * Precondition: the parser must be on a START_TAG, otherwise IllegalStateException is thrown.
     * Depth counting consumes nested children and stops on the matching END_TAG, leaving the
     * parser on it.
     */
    private static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG: {
                depth--;
                break;
            }
            case XmlPullParser.START_TAG: {
                depth++;
                break;
            }
            default:
                break;
            }
        }
    }

}
