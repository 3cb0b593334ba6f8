/*
 * Describes a stop on a given line and sub-line, with name, address and coordinates, and stores it
 * to and restores it from a Parcel. equals matches it against another Parada or a Favorito by
 * line, sub-line and stop number.
 */
package es.mimerio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class Parada implements Parcelable {

    public static Parcelable.Creator<Parada> CREATOR = new Parcelable.Creator<Parada>() {

        @Override
        public Parada createFromParcel(Parcel source) {
            return new Parada(source);

        }

        @Override
        public Parada[] newArray(int size) {
            return new Parada[size];

        }

    };

    private String direccion;
    private double latitud;
    private double longitud;
    private String nomParada;
    private String numLinea;
    private String numParada;
    private String numSublinea;

    /**
     * Built from latitud and longitud only in the public constructor; setLatitud and setLongitud
     * do not rebuild it, so getLatLng can then disagree with the two doubles.
     */
    private LatLng latLng;

    /**
     * Reads fields in the order writeToParcel writes them, restoring the coordinates both as
     * doubles and as the LatLng.
     */
    private Parada(Parcel source) {
        direccion = source.readString();
        latitud = source.readDouble();
        longitud = source.readDouble();
        nomParada = source.readString();
        numLinea = source.readString();
        numParada = source.readString();
        numSublinea = source.readString();
        latLng = source.readParcelable(LatLng.class.getClassLoader());
    }

    public Parada(String numParada, String nomParada, String numLinea,
                  String numSublinea, String direccion, double latitud, double longitud) {
        this.direccion = direccion;
        this.latitud = latitud;
        this.longitud = longitud;
        this.nomParada = nomParada;
        this.numLinea = numLinea;
        this.numParada = numParada;
        this.numSublinea = numSublinea;
        this.latLng = new LatLng(latitud, longitud);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Se pueden comparar objetos Parada con Parada y objetos Favorito con parada */
    @Override
    public boolean equals(Object o) {
        // Name, address and coordinates are ignored, so two stops with the same three numbers are
        // equal. Favorito does not override equals, so favorito.equals(parada) is a reference
        // comparison and the match works in one direction only.
        if (o instanceof Parada) {
            Parada param = (Parada) o;
            if (!numLinea.equals(param.getNumLinea()) || !numSublinea.equals(param.getNumSublinea()) || !numParada.equals(param.getNumParada()))
                return false;
        } else if (o instanceof Favorito) {
            Favorito param = (Favorito) o;
            if (!numLinea.equals(param.getLinea()) || !numSublinea.equals(param.getSublinea()) || !numParada.equals(param.getParada()))
                return false;
        } else
            return false;
        return true;
    }

    public String getDireccion() {
        return direccion;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public double getLatitud() {
        return latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public String getNomParada() {
        return nomParada;
    }

    public String getNumLinea() {
        return numLinea;
    }

    public String getNumParada() {
        return numParada;
    }

    public String getNumSublinea() {
        return numSublinea;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }

    public void setNomParada(String nomParada) {
        this.nomParada = nomParada;
    }

    public void setNumLinea(String numLinea) {
        this.numLinea = numLinea;
    }

    public void setNumParada(String numParada) {
        this.numParada = numParada;
    }

    public void setNumSublinea(String numSublinea) {
        this.numSublinea = numSublinea;
    }

    @Override
    public String toString() {
        // For example, line "1", sub-line "2" and stop "30" give "L:1 SL:2 NP: 30".
        return "L:" + numLinea + " SL:" + numSublinea + " NP: " + numParada;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(direccion);
        dest.writeDouble(latitud);
        dest.writeDouble(longitud);
        dest.writeString(nomParada);
        dest.writeString(numLinea);
        dest.writeString(numParada);
        dest.writeString(numSublinea);
        dest.writeParcelable(latLng, flags);
    }
}
