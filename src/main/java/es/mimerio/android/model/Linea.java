/*
 * Describes a transit line with status, name, number, type, version and display color, and stores
 * it to and restores it from a Parcel. getColor and getNomLinea adjust what they return, while
 * toString and parcelling use the raw fields.
 */
package es.mimerio.android.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

public class Linea implements Parcelable {

    public static Parcelable.Creator<Linea> CREATOR = new Parcelable.Creator<Linea>() {

        @Override
        public Linea createFromParcel(Parcel source) {
            return new Linea(source);
        }

        @Override
        public Linea[] newArray(int size) {
            return new Linea[size];
        }

    };

    private String estado;
    private String nomLinea;
    private String numLinea;
    private String tipo;
    private String version;
    /**
     * A value of 0 is replaced with red the first time getColor runs, and the field keeps red, so
     * a later writeToParcel writes red and not 0.
     */
    private int color;

    /**
     * Reads fields in the same order writeToParcel writes them; both must change together.
     */
    private Linea(Parcel source) {
        estado = source.readString();
        nomLinea = source.readString();
        numLinea = source.readString();
        tipo = source.readString();
        version = source.readString();
        color = source.readInt();
    }

    public Linea(String estado, String nomLinea, String numLinea, String tipo,
                 String version, int color) {
        this.estado = estado;
        this.nomLinea = nomLinea;
        this.numLinea = numLinea;
        this.tipo = tipo;
        this.version = version;
        this.color = color;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getColor() {
        if (color == 0)
            color = Color.RED;
        return color;
    }

    public String getEstado() {
        return estado;
    }

    /**
     * For example, "L1:Centro" returns "Centro"; with several colons, as in "a:b:c", only the
     * second part "b" is returned.
     */
    public String getNomLinea() {

        // Si el nombre lleva prefijo separado por ':', se devuelve la parte posterior
        if (nomLinea.contains(":"))
            return nomLinea.split(":", -1)[1];
        else
            return nomLinea;
    }

    public String getNumLinea() {
        return numLinea;
    }

    public String getTipo() {
        return tipo;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        // Uses the raw name, so any prefix before ':' stays in the text.
        return numLinea + " " + nomLinea;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(estado);
        dest.writeString(nomLinea);
        dest.writeString(numLinea);
        dest.writeString(tipo);
        dest.writeString(version);
        dest.writeInt(color);
    }

}
