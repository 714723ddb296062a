/*
 * Authenticates a user. The support credentials checked by LicenciaManager are tried first;
 * otherwise the usuarios table is searched for a row whose email or name matches and whose stored
 * pass equals the SHA-256 hex of the given password. The result is a login bean or null. sha256 is
 * also how stored passwords are produced.
 */
package Modelo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class LoginDAO {

    /**
     * Busca al usuario por correo o por nombre (sin distinguir mayúsculas) con la contraseña
     * hasheada. El usuario de Soporte se revisa primero. Devuelve null si no coincide.
     */
    public login log(String usuario, String pass) {
        // The support check returns before any database access.
        if (LicenciaManager.esSoporte(usuario, pass)) return LicenciaManager.crearLoginSoporte();

        String sql = "SELECT id, nombre, correo, pass, rol FROM usuarios "
                   + "WHERE (correo = ? OR lower(nombre) = lower(?)) AND pass = ?";
        try (Connection con = ConexionUniversal.getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, usuario);
            ps.setString(2, usuario);
            // Stored passwords must already be hashed, because only the hash is compared.
            ps.setString(3, sha256(pass));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    login l = new login();
                    l.setId(rs.getInt("id"));
                    l.setNombre(rs.getString("nombre"));
                    l.setCorreo(rs.getString("correo"));
                    l.setPass(rs.getString("pass"));
                    l.setRol(rs.getString("rol"));
                    return l;
                }
            }
        } catch (Exception e) {
            // Errors are logged and end as null, just like a wrong password.
            System.err.println("LoginDAO.log: " + e.getMessage());
        }
        return null;
    }

    /** SHA-256 en 64 caracteres hexadecimales en minúsculas. */
    public static String sha256(String texto) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(texto.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // %02x turns each byte into two lowercase hex characters, so 32 digest bytes give 64
            // characters.
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // Any failure, including a null texto, surfaces as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
