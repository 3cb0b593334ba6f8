/*
 * Holds a pass's timestamp and signature and joins them with '#' to build the QR text.
 */
package es.mimerio.android.model;

public class Bono {

    private String timeStamp;
    private String firma;

    public Bono(String timeStamp, String firma) {
        this.timeStamp = timeStamp;
        this.firma = firma;
    }

    /**
     * Only checks for null; the fields are not examined.
     */
    public static boolean isValid(Bono bono) {
        return bono != null;
    }

    /**
     * For example, terminal 42 with timestamp "t" and signature "s" gives "42#t#s".
     */
    public String generateQR_String(long terminalId) {
        return terminalId + "#" + this.toString();
    }

    public String getFirma() {
        return firma;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    @Override
    public String toString() {
        return timeStamp + "#" + firma;
    }
}
