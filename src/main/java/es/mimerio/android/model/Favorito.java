/*
 * Describes a favourite stop by line, sub-line and stop number, with an optional pending action,
 * and is Serializable so it can be stored or passed between components.
 */
package es.mimerio.android.model;

import java.io.Serializable;

public class Favorito implements Serializable {

    public enum Acciones {ALTA, BAJA, ACTUALIZADO}

    /**
     * The fixed id lets serialized instances be read back after compatible changes to the class.
     */
    private static final long serialVersionUID = -4084199212788651233L;

    private Integer idFavorito;
    private String linea;
    private String sublinea;
    private String parada;
    private Acciones accion;

    public Favorito(Integer idFavorito, String linea, String sublinea, String parada) {
        this.idFavorito = idFavorito;
        this.linea = linea;
        this.parada = parada;
        this.sublinea = sublinea;
    }

    /**
     * Each of the three values is copied unchanged, so the result equals the argument; a null
     * accion throws NullPointerException at the first equals call.
     */
    public Favorito(Integer idFavorito, String linea, String sublinea, String parada,
                    Acciones accion) {
        this(idFavorito, linea, sublinea, parada);
        if (accion.equals(Acciones.ALTA))
            this.accion = Acciones.ALTA;
        else if (accion.equals(Acciones.BAJA))
            this.accion = Acciones.BAJA;
        else if (accion.equals(Acciones.ACTUALIZADO))
            this.accion = Acciones.ACTUALIZADO;
    }

    /**
     * Returns null when the four-argument constructor was used and setAccion was never called.
     */
    public Acciones getAccion() {
        return accion;
    }

    public Integer getIdFavorito() {
        return idFavorito;
    }

    public String getLinea() {
        return linea;
    }

    public String getParada() {
        return parada;
    }

    public void setAccion(Acciones accion) {
        this.accion = accion;
    }

    public String getSublinea() {
        return sublinea;
    }

    public void setIdFavorito(Integer idFavorito) {
        this.idFavorito = idFavorito;
    }

    public void setLinea(String linea) {
        this.linea = linea;
    }

    public void setParada(String parada) {
        this.parada = parada;
    }

    public void setSublinea(String sublinea) {
        this.sublinea = sublinea;
    }
}
