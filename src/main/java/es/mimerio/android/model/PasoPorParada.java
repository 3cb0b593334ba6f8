/*
 * Describes a line's pass at a stop, with up to two arrival estimates, a header-stop flag, a
 * display color and an OK or KO status, and stores it to and restores it from a Parcel. The
 * constructors set the status from their arguments, and getStatus can later lower it to KO.
 */
package es.mimerio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PasoPorParada implements Parcelable {

    public static final int STATUS_OK = 0;
    public static final int STATUS_KO = -1;

    public static Parcelable.Creator<PasoPorParada> CREATOR = new Parcelable.Creator<PasoPorParada>() {

        @Override
        public PasoPorParada createFromParcel(Parcel source) {
            return new PasoPorParada(source);

        }

        @Override
        public PasoPorParada[] newArray(int size) {
            return new PasoPorParada[size];

        }

    };

    /**
     * Starts as KO, so the no-argument constructor gives KO until setStatus is called.
     */
    private int status = STATUS_KO;
    private boolean isCabecera = false;
    private String linea;
    private String parada;
    private String ruta;
    private String sublinea;
    private EstimacionParada estimacion1;
    private EstimacionParada estimacion2;
    /**
     * Stays 0 when the constructor without a color is used.
     */
    private int color;

    public PasoPorParada() {

    }

    private PasoPorParada(Parcel source) {
        status = source.readInt();
        // A boolean is stored as one byte, nonzero meaning true, matching writeToParcel.
        isCabecera = source.readByte() != 0;
        linea = source.readString();
        parada = source.readString();
        ruta = source.readString();
        sublinea = source.readString();
        // A null estimate written by writeParcelable reads back as null, which getStatus then
        // reports as KO.
        estimacion1 = source.readParcelable(EstimacionParada.class
                .getClassLoader());
        estimacion2 = source.readParcelable(EstimacionParada.class
                .getClassLoader());
        color = source.readInt();
    }

    /**
     * Status is OK unless the line, sub-line or stop is the empty string or either estimate is
     * null. Null strings do not count as empty, since "".equals(null) is false, so a null line
     * with two estimates still gives OK.
     */
    public PasoPorParada(String linea, String sublinea, String parada,
                         String ruta, boolean isCabecera,
                         EstimacionParada estimacion1, EstimacionParada estimacion2) {
        this.isCabecera = isCabecera;
        this.linea = linea;
        this.parada = parada;
        this.ruta = ruta;
        this.sublinea = sublinea;
        this.estimacion1 = estimacion1;
        this.estimacion2 = estimacion2;
        if ("".equals(linea) || "".equals(sublinea) || "".equals(parada) || estimacion1 == null || estimacion2 == null)
            status = STATUS_KO;
        else
            status = STATUS_OK;
    }

    /**
     * Uses the same status rule as the constructor without color and also stores the display
     * color.
     */
    public PasoPorParada(String linea, String sublinea, String parada,
                         String ruta, boolean isCabecera,
                         EstimacionParada estimacion1, EstimacionParada estimacion2, int color) {
        this.isCabecera = isCabecera;
        this.linea = linea;
        this.parada = parada;
        this.ruta = ruta;
        this.sublinea = sublinea;
        this.estimacion1 = estimacion1;
        this.estimacion2 = estimacion2;
        this.color = color;

        if ("".equals(linea) || "".equals(sublinea) || "".equals(parada) || estimacion1 == null || estimacion2 == null)
            status = STATUS_KO;
        else
            status = STATUS_OK;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getColor() {
        return color;
    }

    public EstimacionParada getEstimacion1() {
        return estimacion1;
    }

    public EstimacionParada getEstimacion2() {
        return estimacion2;
    }

    public String getLinea() {
        return linea;
    }

    public String getParada() {
        return parada;
    }

    public String getRuta() {
        return ruta;
    }

    /**
     * Sets the stored status to KO when the first estimate is null, and that change persists; the
     * status never returns to OK here, and the setters do not recompute it.
     */
    public int getStatus() {
        if (estimacion1 == null)
            this.setStatus(STATUS_KO);
        return status;
    }

    public String getSublinea() {
        return sublinea;
    }

    public boolean isCabecera() {
        return isCabecera;
    }

    public void setCabecera(boolean isCabecera) {
        this.isCabecera = isCabecera;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setEstimacion1(EstimacionParada estimacion1) {
        this.estimacion1 = estimacion1;
    }

    public void setEstimacion2(EstimacionParada estimacion2) {
        this.estimacion2 = estimacion2;
    }

    public void setLinea(String linea) {
        this.linea = linea;
    }

    public void setParada(String parada) {
        this.parada = parada;
    }

    public void setRuta(String ruta) {
        this.ruta = ruta;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSublinea(String sublinea) {
        this.sublinea = sublinea;
    }

    @Override
    public String toString() {
        // Returns Object's default class name and hash, not the field values.
        return super.toString();
    }

    /**
     * The write order must match the Parcel constructor: status, header flag, four strings, two
     * estimates, color.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeByte((byte) (isCabecera ? 1 : 0));
        dest.writeString(linea);
        dest.writeString(parada);
        dest.writeString(ruta);
        dest.writeString(sublinea);
        dest.writeParcelable(estimacion1, flags);
        dest.writeParcelable(estimacion2, flags);
        dest.writeInt(color);
    }
}
