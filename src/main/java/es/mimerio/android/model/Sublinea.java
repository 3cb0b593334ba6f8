/*
 * Parcelable value type for one sub-line. It has no setters, so its fields keep their constructor
 * values. The private Parcel constructor reads the fields in the same order writeToParcel writes
 * them, so any added or moved field must change in both places or every later field is read
 * shifted.
 */
package es.mimerio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Sub-line of a line, carrying its line's name as well as its own; parcel order is numLinea,
 * numSublinea, nomLinea, nomSublinea, estado, version, color.
 */
public class Sublinea implements Parcelable {

    /**
     * The platform calls this to rebuild a Sublinea from a Parcel, and newArray to make typed
     * arrays.
     */
    public static Parcelable.Creator<Sublinea> CREATOR = new Parcelable.Creator<Sublinea>() {

        @Override
        public Sublinea createFromParcel(Parcel source) {
            return new Sublinea(source);
        }

        @Override
        public Sublinea[] newArray(int size) {
            return new Sublinea[size];
        }

    };

    private String numLinea;
    private String numSublinea;
    private String nomLinea;
    private String nomSublinea;
    private String estado;
    private String version;
    private int color;

    /**
     * Reads must follow writeToParcel exactly: six strings, then the int color.
     */
    private Sublinea(Parcel source) {
        numLinea = source.readString();
        numSublinea = source.readString();
        nomLinea = source.readString();
        nomSublinea = source.readString();
        estado = source.readString();
        version = source.readString();
        color = source.readInt();
    }

    /**
     * SpinnerFactory also uses this for its placeholder, with empty strings and color 0.
     */
    public Sublinea(String numLinea, String numSublinea, String nomLinea, String nomSublinea,
                    String estado, String version, int color) {
        this.numLinea = numLinea;
        this.numSublinea = numSublinea;
        this.nomLinea = nomLinea;
        this.nomSublinea = nomSublinea;
        this.estado = estado;
        this.version = version;
        this.color = color;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    public int getColor() {
        return color;
    }

    public String getEstado() {
        return estado;
    }

    public String getNomLinea() {
        return nomLinea;
    }

    public String getNomSublinea() {
        return nomSublinea;
    }

    public String getNumLinea() {
        return numLinea;
    }

    public String getNumSublinea() {
        return numSublinea;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(numLinea);
        dest.writeString(numSublinea);
        dest.writeString(nomLinea);
        dest.writeString(nomSublinea);
        dest.writeString(estado);
        dest.writeString(version);
        // Written last as an int, matching the readInt at the end of the Parcel constructor.
        dest.writeInt(color);
    }

}
