/*
 * Holds one repair order in memory: client, device, fault, repair, cost, change and timestamp.
 * Every field is fixed at construction except the model and the device password, which have
 * setters. toString renders every field on one line, including the password.
 */
package Modelo;

import java.time.LocalDateTime;

public class Servicio {
    private final int idCliente;
    private final String nombreCliente;
    private final String telefonoCliente;
    private final String marca;
    private String modelo;
    private String contraseñadispositivo;
    private final String descripcionFalla;
    private final String observaciones;
    private final String reparacion;
    /**
     * Boxed Double rather than double, so a missing cost can be null; toString then prints it as
     * "null".
     */
    private final Double costo;
    private final Double cambio;
    private final LocalDateTime fecha;


    /**
     * Stores each argument exactly as given, with no checks, so any reference argument may be
     * null.
     */
    public Servicio(int idCliente, String nombreCliente, String telefonoCliente, String marca, String modelo,String contraseñadispositivo, String descripcionFalla, String observaciones,String reparacion, Double costo, Double cambio, LocalDateTime fecha) {
        this.idCliente = idCliente;
        this.nombreCliente = nombreCliente;
        this.telefonoCliente = telefonoCliente;
        this.marca = marca;
        this.modelo = modelo;
        this.contraseñadispositivo = contraseñadispositivo;
        this.descripcionFalla = descripcionFalla;
        this.observaciones = observaciones;
        this.reparacion = reparacion;
        this.costo = costo;
        this.cambio = cambio;
        this.fecha = fecha;
    }

    public String getNombreCliente() {
        return nombreCliente;
    }

    public String getContraseñaDispositivo() {
        return this.contraseñadispositivo;
    }
    /**
     * Besides setModelo, this is the only way to change a Servicio after construction.
     */
    public void setContraseñaDispositivo(String contraseña) {this.contraseñadispositivo = contraseña; }

    public String getModelo() {return this.modelo; }
    public void setModelo(String modelo) {this.modelo = modelo; }
    public Double getCosto(){
        return this.costo;
    }
    public Double getCambio(){
        return this.cambio;
    }
    public LocalDateTime getFecha(){
        return this.fecha;
    }

    /**
     * Every field is concatenated, so a null reference prints as "null" and the device password
     * appears verbatim.
     */
    @Override
    public String toString() {
        return "Servicio{" +
                "idCliente=" + idCliente +
                ", nombreCliente='" + nombreCliente + '\'' +
                ", telefonoCliente='" + telefonoCliente + '\'' +
                ", marca='" + marca + '\'' +
                ", modelo='" + modelo + '\'' +
                ", contraseñaDispositivo='" + contraseñadispositivo + '\'' +
                ", descripcionFalla='" + descripcionFalla + '\'' +
                ", observaciones='" + observaciones + '\'' +
                ", reparacion='" + reparacion + '\'' +
                ", costo=" + costo +
                ", cambio=" + cambio +
                ", fecha=" + fecha +
                '}';
    }

}
