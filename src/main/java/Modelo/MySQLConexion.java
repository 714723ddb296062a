package Modelo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Conexión al servidor MySQL en la nube. Los parámetros salen de la fila config
 * (mysql_host, mysql_puerto, mysql_basedatos, mysql_usuario, mysql_password) de sistema.db.
 */
public class MySQLConexion {

    private static volatile String url = null;
    private static volatile String usuario = "";
    private static volatile String password = "";

    // Caché de disponibilidad para no abrir una conexión en cada consulta
    private static volatile Boolean disponible = null;
    private static volatile long disponibleTimestamp = 0;
    private static final long CACHE_MS = 30 * 1000L;

    /** Vuelve a leer los parámetros de config. Nunca lanza excepción. */
    public static void cargarDesdeConfig() {
        try (Connection con = ConexionUniversal.getConnection();
             PreparedStatement ps = con.prepareStatement(
                 "SELECT mysql_host, mysql_puerto, mysql_basedatos, mysql_usuario, mysql_password FROM config WHERE id=1");
             ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) return;
            String nuevaUrl = "jdbc:mysql://" + rs.getString("mysql_host").trim() + ":"
                    + rs.getString("mysql_puerto").trim() + "/" + rs.getString("mysql_basedatos").trim()
                    + "?connectTimeout=5000&socketTimeout=60000&allowPublicKeyRetrieval=true"
                    + "&rewriteBatchedStatements=true&characterEncoding=UTF-8";
            // Si cambió el servidor, la disponibilidad anterior ya no vale
            if (!nuevaUrl.equals(url)) invalidarCache();
            url = nuevaUrl;
            usuario = rs.getString("mysql_usuario") == null ? "" : rs.getString("mysql_usuario").trim();
            password = rs.getString("mysql_password") == null ? "" : rs.getString("mysql_password");
        } catch (Exception e) {
            System.err.println("MySQLConexion.cargarDesdeConfig: " + e.getMessage());
        }
    }

    public static Connection getConnection() throws SQLException {
        if (url == null) cargarDesdeConfig();
        if (url == null) throw new SQLException("Parámetros de MySQL no configurados.");
        return DriverManager.getConnection(url, usuario, password);
    }

    /** true si ahora se puede abrir una conexión; la respuesta se guarda 30 segundos. */
    public static boolean estaDisponible() {
        long ahora = System.currentTimeMillis();
        if (disponible != null && (ahora - disponibleTimestamp) < CACHE_MS) return disponible;
        boolean ok;
        try (Connection con = getConnection()) {
            ok = con.isValid(5);
        } catch (Exception e) {
            ok = false;
        }
        disponible = ok;
        disponibleTimestamp = ahora;
        return ok;
    }

    public static void invalidarCache() {
        disponible = null;
        disponibleTimestamp = 0;
    }
}
