/*
 * Backs up the local database to a cloud MySQL server and restores it from there, keyed by a
 * company license. Activation reads the license and name from local config row 1, finds or inserts
 * the company in the cloud table empresas, stores the company id and table prefix back in config,
 * then copies every local table into cloud tables named with that prefix. Restoring runs the other
 * way: it finds the company by license, checks the machine through LicenciaManager, and replaces
 * local rows inside one local transaction. Every public result also goes through estado(), so
 * getEstadoSync shows the latest outcome from any thread. Uploads share one lock.
 */
package Modelo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Registra la empresa en la nube (tabla empresas), guarda allí una copia de cada tabla local
 * bajo el prefijo de la empresa y la trae de vuelta con la licencia.
 */
public class EmpresaCloudManager {

    /**
     * Last status message written by estado(); volatile so a UI thread calling getEstadoSync sees
     * what the CloudPush thread or a SwingWorker wrote. It starts empty until the first operation
     * reports.
     */
    private static volatile String estadoSync = "";
    /**
     * Serializes subirTablas, so one upload finishes dropping and refilling a cloud table before
     * another upload starts on the same tables.
     */
    private static final Object LOCK_PUSH = new Object();

    public static String getEstadoSync() { return estadoSync; }

    // ─── Activar respaldo ─────────────────────────────────────────────────────

    /** Registra la empresa (una sola vez) y sube la copia de los datos. */
    public static String activarRespaldo(Consumer<String> progreso) {
        // correo stays "" when no Administrador user exists, and that empty value is what gets
        // registered in the cloud.
        String licencia, nombre, correo = "";
        try (Connection con = ConexionUniversal.getConnection()) {
            try (PreparedStatement ps = con.prepareStatement("SELECT licencia, nombre FROM config WHERE id=1");
                 ResultSet rs = ps.executeQuery()) {
                // Without config row 1 there is nothing to register, so this returns before any
                // cloud connection is opened.
                if (!rs.next()) return estado("❌ No hay configuración local de la empresa.");
                // A null license becomes "", so the isEmpty checks below treat it as not yet
                // registered.
                licencia = rs.getString("licencia") == null ? "" : rs.getString("licencia").trim();
                nombre = rs.getString("nombre");
            }
            try (PreparedStatement ps = con.prepareStatement(
                    "SELECT correo FROM usuarios WHERE rol='Administrador' ORDER BY id LIMIT 1");
                 ResultSet rs = ps.executeQuery()) {
                if (rs.next()) correo = rs.getString("correo");
            }
        } catch (SQLException e) {
            return estado("❌ Error en la base local: " + e.getMessage());
        }

        // The callback runs on the calling thread; Sistema passes SwingWorker.publish, so these
        // texts reach the progress label.
        progreso.accept("Conectando a la nube…");
        try (Connection mysql = MySQLConexion.getConnection()) {
            // Creates empresas if it is missing, so the lookup below also works against an empty
            // cloud database.
            crearTablasNube(mysql);

            int idEmpresa = 0;
            // A license already in the cloud reuses its id, so the company is registered only
            // once. A local license with no cloud row keeps idEmpresa at 0 and is inserted below
            // under that same license.
            if (!licencia.isEmpty()) idEmpresa = buscarIdEmpresa(mysql, licencia);
            if (idEmpresa == 0) {
                progreso.accept("Registrando empresa en la nube…");
                // A new license is a random UUID with its dashes removed and upper-cased: 32
                // hexadecimal characters.
                if (licencia.isEmpty()) licencia = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                try (PreparedStatement ps = mysql.prepareStatement(
                        "INSERT INTO empresas (nombre, correo, licencia, activo) VALUES (?,?,?,0)",
                        Statement.RETURN_GENERATED_KEYS)) {
                    ps.setString(1, nombre);
                    ps.setString(2, correo);
                    ps.setString(3, licencia);
                    ps.executeUpdate();
                    try (ResultSet keys = ps.getGeneratedKeys()) {
                        // The auto-increment key of the new row becomes the company id and,
                        // through prefijo, names the cloud tables.
                        if (keys.next()) idEmpresa = keys.getInt(1);
                    }
                }
                // Only newly registered companies reach this call; companies found by license skip
                // it.
                LicenciaManager.registrarHwidInicial(idEmpresa, mysql);
            }

            // sync_activo=1 is what lets pushInmediatoAsync upload later. Config is written before
            // the upload, so a failed upload still leaves the company recorded locally.
            guardarEmpresaLocal(licencia, idEmpresa, "UPDATE config SET licencia=?, empresa_id=?, tabla_prefijo=?, sync_activo=1 WHERE id=1");
            // For company id 7 the cloud copies are named emp7_<table>.
            subirTablas(mysql, prefijo(idEmpresa), progreso);
            return estado("✅ Respaldo activado. Licencia: " + licencia);
        } catch (Exception e) {
            // Catches Exception rather than SQLException, so failures from LicenciaManager also
            // end as a returned message instead of propagating.
            return estado("❌ No se pudo activar el respaldo en la nube: " + e.getMessage());
        }
    }

    /** Licencia registrada o restaurada (config.licencia). */
    public static String getLicencia() {
        // Returns null when config row 1 is missing or the query fails. A stored NULL license also
        // comes back as null.
        try (Connection con = ConexionUniversal.getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT licencia FROM config WHERE id=1");
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) return rs.getString("licencia");
        } catch (SQLException e) {
            System.err.println("getLicencia: " + e.getMessage());
        }
        return null;
    }

    // ─── Restaurar ────────────────────────────────────────────────────────────

    public static boolean restaurarDesdeMySQL(Consumer<String> progreso, String licencia) {
        // A null license is searched as "".
        String lic = licencia == null ? "" : licencia.trim();
        try (Connection mysql = MySQLConexion.getConnection()) {
            crearTablasNube(mysql);
            progreso.accept("Buscando licencia…");
            // 0 means no company has this license.
            int idEmpresa = buscarIdEmpresa(mysql, lic);
            if (idEmpresa == 0) {
                estado("Licencia no encontrada en la nube.");
                return false;
            }
            try {
                // The machine check throws with a message meant for the user, and that message
                // becomes the status. Nothing local has been touched at this point.
                LicenciaManager.validarYRegistrarHwid(idEmpresa, mysql);
            } catch (Exception e) {
                estado(e.getMessage());
                return false;
            }

            String prefijo = prefijo(idEmpresa);
            try (Connection con = ConexionUniversal.getConnection()) {
                try (Statement st = con.createStatement()) {
                    // SQLite ignores changes to foreign_keys inside an open transaction, so this
                    // runs before auto-commit is switched off. With checks off, tables can be
                    // emptied and refilled in alphabetical order whatever they reference.
                    st.execute("PRAGMA foreign_keys = OFF");
                }
                con.setAutoCommit(false);
                try {
                    // The loop follows the local table list. Cloud tables with no local
                    // counterpart are ignored, and local tables with no cloud copy keep their
                    // current rows.
                    for (String tabla : tablasLocales(con)) {
                        if (!existeTablaNube(mysql, prefijo + tabla)) continue;
                        progreso.accept("Restaurando " + tabla + "…");
                        bajarTabla(mysql, con, prefijo + tabla, tabla);
                    }
                    // All tables are committed together. On an SQL error the rollback leaves every
                    // local table as it was before the restore.
                    con.commit();
                } catch (SQLException e) {
                    con.rollback();
                    throw e;
                }
            }

            // La fila restaurada vino del otro equipo: registrar este
            guardarEmpresaLocal(lic, idEmpresa, "UPDATE config SET licencia=?, empresa_id=?, tabla_prefijo=? WHERE id=1");
            LicenciaManager.registrarMaquinaActual();
            estado("Datos restaurados.");
            return true;
        } catch (Exception e) {
            estado("Error al restaurar: " + e.getMessage());
            return false;
        }
    }

    // ─── Recuperar licencia por correo ────────────────────────────────────────

    /** {licencia, nombre} de la empresa registrada con ese correo, o null. */
    public static String[] buscarLicenciaPorCorreo(String correo) {
        // Emails are compared case-insensitively. When several companies share an email, ORDER BY
        // id DESC returns the newest one.
        try (Connection mysql = MySQLConexion.getConnection()) {
            try (PreparedStatement ps = mysql.prepareStatement(
                    "SELECT licencia, nombre FROM empresas WHERE LOWER(correo)=LOWER(?) ORDER BY id DESC LIMIT 1")) {
                // A null correo throws here; the exception is caught below, so the method reports
                // a status message and returns null.
                ps.setString(1, correo.trim());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return new String[]{rs.getString("licencia"), rs.getString("nombre")};
                }
            }
        } catch (Exception e) {
            estado("Error al buscar la licencia: " + e.getMessage());
        }
        return null;
    }

    // ─── Sincronización ───────────────────────────────────────────────────────

    /** Sube las tablas en segundo plano si el respaldo está activo. */
    public static void pushInmediatoAsync() {
        // config is read on the calling thread; only the upload runs on the new CloudPush thread.
        int idEmpresa;
        try (Connection con = ConexionUniversal.getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT sync_activo, licencia, empresa_id FROM config WHERE id=1");
             ResultSet rs = ps.executeQuery()) {
            // Returns silently when row 1 is missing, sync is off, or no license is stored.
            if (!rs.next() || rs.getInt("sync_activo") != 1) return;
            String lic = rs.getString("licencia");
            if (lic == null || lic.trim().isEmpty()) return;
            idEmpresa = rs.getInt("empresa_id");
        } catch (SQLException e) {
            System.err.println("pushInmediatoAsync: " + e.getMessage());
            return;
        }
        new Thread(() -> {
            try (Connection mysql = MySQLConexion.getConnection()) {
                // The background push reports nothing step by step; its outcome reaches the user
                // only through estado.
                subirTablas(mysql, prefijo(idEmpresa), msg -> {});
                estado("✅ Sincronizado.");
            } catch (Exception e) {
                estado("Error al sincronizar: " + e.getMessage());
            }
        }, "CloudPush").start();
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    private static String estado(String msg) {
        // Stores the message and returns it, so callers can record and return a status in a single
        // expression.
        estadoSync = msg;
        return msg;
    }

    /**
     * Example: 12 gives "emp12_".
     */
    private static String prefijo(int idEmpresa) { return "emp" + idEmpresa + "_"; }

    /**
     * licencia is UNIQUE, so buscarIdEmpresa matches at most one row. The hwid columns are not
     * read or written in this class.
     */
    private static void crearTablasNube(Connection mysql) throws SQLException {
        try (Statement st = mysql.createStatement()) {
            st.executeUpdate(
                "CREATE TABLE IF NOT EXISTS empresas (" +
                "  id INT AUTO_INCREMENT PRIMARY KEY," +
                "  nombre VARCHAR(200)," +
                "  correo VARCHAR(200)," +
                "  licencia VARCHAR(64) NOT NULL UNIQUE," +
                "  hwid VARCHAR(64) DEFAULT ''," +
                "  hwid2 VARCHAR(64) DEFAULT ''," +
                "  activo TINYINT NOT NULL DEFAULT 0," +
                "  fecha_vencimiento DATE NULL," +
                "  cambios_hwid_anio INT NOT NULL DEFAULT 0," +
                "  anio_cambios INT NOT NULL DEFAULT 0" +
                ")");
        }
    }

    /**
     * Returns 0 when no company has the license, and callers treat 0 as not registered. MySQL
     * AUTO_INCREMENT ids start at 1, so a real company never has id 0.
     */
    private static int buscarIdEmpresa(Connection mysql, String licencia) throws SQLException {
        try (PreparedStatement ps = mysql.prepareStatement("SELECT id FROM empresas WHERE licencia=?")) {
            ps.setString(1, licencia);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt("id") : 0;
            }
        }
    }

    /**
     * sql must take three parameters in this order: license, company id, prefix.
     */
    private static void guardarEmpresaLocal(String licencia, int idEmpresa, String sql) throws SQLException {
        try (Connection con = ConexionUniversal.getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, licencia);
            ps.setInt(2, idEmpresa);
            ps.setString(3, prefijo(idEmpresa));
            ps.executeUpdate();
        }
    }

    /**
     * Excludes SQLite's internal sqlite_ tables and sorts by name, so upload and restore go
     * through the tables in the same order every time.
     */
    private static List<String> tablasLocales(Connection con) throws SQLException {
        List<String> tablas = new ArrayList<>();
        try (Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(
                 "SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' ORDER BY name")) {
            while (rs.next()) tablas.add(rs.getString(1));
        }
        return tablas;
    }

    /**
     * Looks only in the schema of the current connection (DATABASE()).
     */
    private static boolean existeTablaNube(Connection mysql, String tabla) throws SQLException {
        try (PreparedStatement ps = mysql.prepareStatement(
                "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema=DATABASE() AND table_name=?")) {
            ps.setString(1, tabla);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    /** Reemplaza la copia en la nube de cada tabla local (todas las columnas como texto). */
    private static void subirTablas(Connection mysql, String prefijo, Consumer<String> progreso) throws SQLException {
        // The lock covers the whole upload, including reading the local tables.
        synchronized (LOCK_PUSH) {
            try (Connection con = ConexionUniversal.getConnection()) {
                for (String tabla : tablasLocales(con)) {
                    progreso.accept("Respaldando " + tabla + "…");
                    // For prefix emp7_ and table productos the target is `emp7_productos`.
                    String destino = "`" + prefijo + tabla + "`";
                    try (Statement st = con.createStatement();
                         ResultSet rs = st.executeQuery("SELECT * FROM \"" + tabla + "\"")) {
                        ResultSetMetaData md = rs.getMetaData();
                        int n = md.getColumnCount();
                        StringBuilder columnas = new StringBuilder();
                        StringBuilder marcas = new StringBuilder();
                        for (int i = 1; i <= n; i++) {
                            // Every column becomes nullable LONGTEXT, so column types and keys are
                            // not carried to the cloud and every value is sent as a string. For
                            // three columns this builds three definitions and the marks "?,?,?".
                            columnas.append(i > 1 ? ", " : "").append('`').append(md.getColumnName(i)).append("` LONGTEXT NULL");
                            marcas.append(i > 1 ? "," : "").append('?');
                        }
                        try (Statement sm = mysql.createStatement()) {
                            // Dropping and recreating replaces the whole cloud copy on each push;
                            // a local table with no rows ends up as an empty copy.
                            sm.executeUpdate("DROP TABLE IF EXISTS " + destino);
                            sm.executeUpdate("CREATE TABLE " + destino + " (" + columnas + ")");
                        }
                        try (PreparedStatement ps = mysql.prepareStatement(
                                "INSERT INTO " + destino + " VALUES (" + marcas + ")")) {
                            // All rows of a table go in one batch; the connection URL in
                            // MySQLConexion sets rewriteBatchedStatements so the driver can
                            // combine them.
                            while (rs.next()) {
                                for (int i = 1; i <= n; i++) ps.setString(i, rs.getString(i));
                                ps.addBatch();
                            }
                            ps.executeBatch();
                        }
                    }
                }
            }
        }
    }

    /** Borra las filas locales de la tabla y copia las de la nube (solo columnas que existan aquí). */
    private static void bajarTabla(Connection mysql, Connection con, String origen, String tabla) throws SQLException {
        List<String> locales = new ArrayList<>();
        try (Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(\"" + tabla + "\")")) {
            while (rs.next()) locales.add(rs.getString("name"));
        }
        try (Statement sm = mysql.createStatement();
             ResultSet rs = sm.executeQuery("SELECT * FROM `" + origen + "`")) {
            ResultSetMetaData md = rs.getMetaData();
            // indices keeps the cloud positions of the shared columns in cloud order. Example:
            // cloud (id, extra, nombre) and local (id, nombre) give indices [1, 3], and
            // placeholder k takes cloud column indices.get(k).
            List<Integer> indices = new ArrayList<>();
            StringBuilder columnas = new StringBuilder();
            StringBuilder marcas = new StringBuilder();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                // Cloud columns missing locally are skipped, and local columns missing from the
                // cloud are left out of the INSERT, so they take their defaults. Names are matched
                // exactly, case included.
                if (!locales.contains(md.getColumnName(i))) continue;
                columnas.append(indices.isEmpty() ? "" : ",").append('"').append(md.getColumnName(i)).append('"');
                marcas.append(indices.isEmpty() ? "" : ",").append('?');
                indices.add(i);
            }
            try (Statement st = con.createStatement()) {
                // The delete runs even when no column matches, in which case the table is left
                // empty.
                st.executeUpdate("DELETE FROM \"" + tabla + "\"");
            }
            if (indices.isEmpty()) return;
            try (PreparedStatement ps = con.prepareStatement(
                    "INSERT INTO \"" + tabla + "\" (" + columnas + ") VALUES (" + marcas + ")")) {
                while (rs.next()) {
                    for (int k = 0; k < indices.size(); k++) ps.setString(k + 1, rs.getString(indices.get(k)));
                    // Inserts row by row inside the caller's transaction, so the commit or
                    // rollback in restaurarDesdeMySQL covers these rows too.
                    ps.executeUpdate();
                }
            }
        }
    }
}
