/*
 * Holds the signed-in user's id, name, email, pass and role, as filled in by LoginDAO or
 * LicenciaManager.
 */
package Modelo;

/**
 * Usuario que inició sesión (fila de usuarios o el usuario de Soporte).
 */
public class login {
    private int id;
    private String nombre;
    private String correo;
    /**
     * When filled by LoginDAO this is the stored SHA-256 hex, not the typed password.
     */
    private String pass;
    private String rol;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getNombre() { return nombre; }
    public void setNombre(String nombre) { this.nombre = nombre; }

    public String getCorreo() { return correo; }
    public void setCorreo(String correo) { this.correo = correo; }

    public String getPass() { return pass; }
    public void setPass(String pass) { this.pass = pass; }

    public String getRol() { return rol; }
    public void setRol(String rol) { this.rol = rol; }
}
