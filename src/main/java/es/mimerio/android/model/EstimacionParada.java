/*
 * Stores an arrival estimate at a stop as meters, minutes and a type, and writes it to and reads
 * it from a Parcel.
 */
package es.mimerio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class EstimacionParada implements Parcelable {

    public static Parcelable.Creator<EstimacionParada> CREATOR = new Parcelable.Creator<EstimacionParada>() {

        @Override
        public EstimacionParada createFromParcel(Parcel source) {
            return new EstimacionParada(source);

        }

        @Override
        public EstimacionParada[] newArray(int size) {
            return new EstimacionParada[size];

        }

    };

    /**
     * The no-argument constructor leaves both counters at -403 and the type null.
     */
    private int metros = -403;
    private int minutos = -403;
    private String tipo;

    public EstimacionParada() {

    }

    public EstimacionParada(int metros, int minutos, String tipo) {
        this.metros = metros;
        this.minutos = minutos;
        this.tipo = tipo;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; changing one order without the
     * other corrupts restored objects.
     */
    private EstimacionParada(Parcel source) {
        metros = source.readInt();
        minutos = source.readInt();
        tipo = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getMetros() {
        return metros;
    }

    public int getMinutos() {
        return minutos;
    }

    public String getTipo() {
        return tipo;
    }

    @Override
    public String toString() {
        return "metros: " + metros + " - minutos: " + minutos + " - tipo: " + tipo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(metros);
        dest.writeInt(minutos);
        dest.writeString(tipo);
    }

}
