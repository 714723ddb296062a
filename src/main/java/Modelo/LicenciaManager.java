package Modelo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Enumeration;

public class LicenciaManager {

    // ─── Soporte ──────────────────────────────────────────────────────────────

    private static final char[] SOPORTE_USER         = {'s','o','p','o','r','t','e','@','s','o','p','o','r','t','e','.','e','x','a','m','p','l','e'};
    private static final char[] SOPORTE_PASS_DEFAULT = {'C','H','A','N','G','E','_','M','E'};

    public static boolean esSoporte(String usuario, String pass) {
        if (usuario == null || pass == null) return false;
        if (!new String(SOPORTE_USER).equals(usuario.toLowerCase().trim())) return false;
        try {
            String h1 = sha256(pass.trim());
            String hashGuardado = getSoportePassHashFromDB();
            if (hashGuardado == null || hashGuardado.trim().isEmpty()) {
                return h1.equals(sha256(new String(SOPORTE_PASS_DEFAULT)));
            }
            return h1.equals(hashGuardado.trim());
        } catch (Exception e) { return false; }
    }

    public static boolean cambiarPasswordSoporte(String nuevaPass) {
        if (nuevaPass == null || nuevaPass.trim().isEmpty()) return false;
        try {
            String hash = sha256(nuevaPass.trim());
            try (Connection con = ConexionUniversal.getConnection();
                 PreparedStatement ps = con.prepareStatement("UPDATE config SET soporte_pass_hash=? WHERE id=1")) {
                ps.setString(1, hash);
                return ps.executeUpdate() > 0;
            }
        } catch (Exception e) { return false; }
    }

    public static boolean resetearPasswordSoporte() {
        try (Connection con = ConexionUniversal.getConnection();
             PreparedStatement ps = con.prepareStatement("UPDATE config SET soporte_pass_hash='' WHERE id=1")) {
            return ps.executeUpdate() > 0;
        } catch (Exception e) { return false; }
    }

    private static String getSoportePassHashFromDB() {
        try (Connection con = ConexionUniversal.getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT soporte_pass_hash FROM config WHERE id=1")) {
            ResultSet rs = ps.executeQuery();
            if (rs.next()) return rs.getString("soporte_pass_hash");
        } catch (Exception e) {}
        return null;
    }

    public static login crearLoginSoporte() {
        login l = new login();
        l.setId(0);
        l.setNombre("Soporte");
        l.setCorreo(new String(SOPORTE_USER));
        l.setPass("");
        l.setRol("Soporte");
        return l;
    }

    // ─── Hardware ID estable ──────────────────────────────────────────────────

    private static volatile String cachedHwid = null;

    /**
     * Identificador único de ESTA MÁQUINA, usado tanto en SQLite como en MySQL.
     *
     * Orden de prioridad:
     *  1) machine_id guardado en el SQLite local (garantiza consistencia)
     *  2) UUID de la placa madre via PowerShell Get-WmiObject Win32_ComputerSystemProduct.UUID
     *  3) Serial del BIOS via PowerShell Get-WmiObject Win32_BIOS.SerialNumber
     *  4) UUID de la placa madre y serial del BIOS via wmic
     *  5) SHA-256 de MAC address + hostname (último recurso)
     */
    public static String getDiskId() {
        if (cachedHwid != null) return cachedHwid;

        String stored = getMachineIdAlmacenado();
        if (stored != null && !stored.trim().isEmpty() && !"UNKNOWN".equals(stored.trim())) {
            cachedHwid = stored.trim();
            System.out.println("[HWID] Usando machine_id de SQLite: " + cachedHwid);
            return cachedHwid;
        }

        String hwid = calcularHwidDesdeHardware();
        cachedHwid = hwid;
        return cachedHwid;
    }

    private static String calcularHwidDesdeHardware() {
        // PowerShell: UUID de placa madre
        String ps1 = powershellQuery("(Get-WmiObject Win32_ComputerSystemProduct).UUID");
        if (isValidHwid(ps1)) {
            System.out.println("[HWID] Board UUID (PS): " + ps1);
            try { return sha256(normalizeUuid(ps1)).substring(0, 32).toUpperCase(); } catch (Exception ignored) {}
        }

        // PowerShell: Serial del BIOS
        String ps2 = powershellQuery("(Get-WmiObject Win32_BIOS).SerialNumber");
        if (isValidHwid(ps2)) {
            System.out.println("[HWID] BIOS serial (PS): " + ps2);
            try { return sha256(normalizeUuid(ps2)).substring(0, 32).toUpperCase(); } catch (Exception ignored) {}
        }

        // wmic como alternativa
        String wmic1 = wmicQuery("wmic csproduct get uuid");
        if (isValidHwid(wmic1)) {
            System.out.println("[HWID] Board UUID (wmic): " + wmic1);
            try { return sha256(normalizeUuid(wmic1)).substring(0, 32).toUpperCase(); } catch (Exception ignored) {}
        }
        String wmic2 = wmicQuery("wmic bios get serialnumber");
        if (isValidHwid(wmic2)) {
            System.out.println("[HWID] BIOS serial (wmic): " + wmic2);
            try { return sha256(normalizeUuid(wmic2)).substring(0, 32).toUpperCase(); } catch (Exception ignored) {}
        }

        System.err.println("[HWID] Fallback a MAC+hostname");
        return getMachineIdLegacy();
    }

    /**
     * Normaliza un UUID o serial: elimina guiones y espacios, pasa a mayúsculas.
     * Así un mismo UUID con o sin guiones produce el mismo hash.
     */
    private static String normalizeUuid(String s) {
        return s == null ? "" : s.replaceAll("[-\\s]", "").toUpperCase().trim();
    }

    /**
     * Limpia el HWID en memoria; la próxima llamada a getDiskId lo vuelve a obtener.
     */
    public static void invalidarCacheHwid() {
        cachedHwid = null;
    }

    private static boolean isValidHwid(String s) {
        if (s == null || s.trim().isEmpty()) return false;
        String clean = s.replaceAll("[-\\s]", "").toUpperCase();
        if (clean.matches("F+") || clean.matches("0+")) return false;
        if (clean.equalsIgnoreCase("TOBEFILLEDBYOEM")) return false;
        if (clean.equalsIgnoreCase("NOTSPECIFIED")) return false;
        if (clean.equalsIgnoreCase("NONE")) return false;
        return clean.length() >= 8;
    }

    private static String powershellQuery(String expression) {
        try {
            Process p = Runtime.getRuntime().exec(new String[]{
                "powershell", "-NonInteractive", "-NoProfile", "-Command", expression
            });
            InputStream is = p.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[1024]; int n;
            while ((n = is.read(tmp)) != -1) buf.write(tmp, 0, n);
            p.waitFor();
            String result = buf.toString("UTF-8").replaceAll("[\\r\\n\\uFEFF\\u0000]", "").trim();
            System.out.println("[HWID] PS query '" + expression + "' => '" + result + "'");
            return result.isEmpty() ? null : result;
        } catch (Exception e) {
            System.err.println("[HWID] powershellQuery error: " + e.getMessage());
            return null;
        }
    }

    private static String wmicQuery(String command) {
        try {
            Process p = Runtime.getRuntime().exec(new String[]{"cmd", "/c", command});
            InputStream is = p.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[2048]; int n;
            while ((n = is.read(tmp)) != -1) buf.write(tmp, 0, n);
            p.waitFor();
            byte[] raw = buf.toByteArray();
            if (raw.length == 0) return null;

            String output;
            if (raw.length >= 2 && ((raw[0] & 0xFF) == 0xFF) && ((raw[1] & 0xFF) == 0xFE)) {
                output = new String(raw, 2, raw.length - 2, "UTF-16LE");
            } else {
                output = new String(raw, "UTF-8");
            }

            for (String line : output.split("[\\r\\n]+")) {
                line = line.replaceAll("[\\uFEFF\\u0000]", "").trim();
                if (line.isEmpty()) continue;
                String lower = line.toLowerCase();
                if (lower.equals("uuid") || lower.equals("serialnumber") ||
                    lower.equals("name") || lower.startsWith("node")) continue;
                return line.toUpperCase();
            }
            return null;
        } catch (Exception e) {
            System.err.println("[HWID] wmicQuery(" + command + "): " + e.getMessage());
            return null;
        }
    }

    public static String getMachineId() { return getDiskId(); }

    // Último recurso: MAC + hostname
    private static String getMachineIdLegacy() {
        try {
            StringBuilder raw = new StringBuilder();
            raw.append(InetAddress.getLocalHost().getHostName());
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
            while (nifs != null && nifs.hasMoreElements()) {
                NetworkInterface ni = nifs.nextElement();
                if (!ni.isLoopback() && ni.getHardwareAddress() != null) {
                    for (byte b : ni.getHardwareAddress()) raw.append(String.format("%02X", b));
                }
            }
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(raw.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) hex.append(String.format("%02x", b));
            return hex.toString().substring(0, 32).toUpperCase();
        } catch (Exception e) {
            return "UNKNOWN";
        }
    }

    // ─── Autorización ─────────────────────────────────────────────────────────

    public static boolean estaAutorizado() {
        String hwid = getDiskId();
        if ("UNKNOWN".equals(hwid)) return true;

        try (Connection con = ConexionUniversal.getConnection()) {
            // Leer configuración local
            String storedLocal, licenciaLocal;
            try (PreparedStatement ps = con.prepareStatement(
                    "SELECT machine_id, licencia FROM config WHERE id=1")) {
                ResultSet rs = ps.executeQuery();
                if (!rs.next()) return true;
                storedLocal   = rs.getString("machine_id");
                licenciaLocal = nvl(rs.getString("licencia"), "");
            }

            if (storedLocal == null || storedLocal.trim().isEmpty()) {
                try (PreparedStatement upd = con.prepareStatement(
                        "UPDATE config SET machine_id=? WHERE id=1")) {
                    upd.setString(1, hwid);
                    upd.executeUpdate();
                }
                storedLocal = hwid;
            }

            // Verificación local de HWID
            if (!hwid.equalsIgnoreCase(storedLocal.trim())) return false;

            // Verificar contra MySQL si hay licencia
            if (licenciaLocal.isEmpty() || !MySQLConexion.estaDisponible()) return true;
            return verificarLicenciaEnMySQL(licenciaLocal, hwid);

        } catch (Exception e) {
            System.err.println("estaAutorizado: " + e.getMessage());
            return true;
        }
    }

    public static String getMensajeBloqueo() {
        String hwid = getDiskId();
        try (Connection con = ConexionUniversal.getConnection();
             PreparedStatement ps = con.prepareStatement(
                 "SELECT machine_id, licencia FROM config WHERE id=1")) {
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) return null;

            String storedLocal   = nvl(rs.getString("machine_id"), "");
            String licenciaLocal = nvl(rs.getString("licencia"), "");

            // Mismatch local = máquina diferente = bloquear
            if (!storedLocal.isEmpty() && !hwid.equalsIgnoreCase(storedLocal)) {
                return "El disco de este equipo no coincide con el registrado.\n" +
                       "Restaura tu licencia o contacta a Soporte.";
            }

            if (licenciaLocal.isEmpty() || !MySQLConexion.estaDisponible()) return null;
            return getMensajeBloqueoMySQL(licenciaLocal, hwid);

        } catch (Exception e) { }
        return null;
    }

    // ─── Migración: asegurar columna hwid2 ────────────────────────────────────

    private static void asegurarColumnaHwid2(Connection mysql) {
        try (Statement st = mysql.createStatement()) {
            st.executeUpdate("ALTER TABLE empresas ADD COLUMN hwid2 VARCHAR(64) DEFAULT ''");
        } catch (Exception ignored) {
            // Ya existe la columna o no tiene permisos de ALTER — se ignora
        }
    }

    // ─── Verificación MySQL (2 slots, sin autoregistro) ──────────────────────

    private static boolean verificarLicenciaEnMySQL(String licencia, String hwid) {
        try {
            MySQLConexion.cargarDesdeConfig();
            try (Connection mysql = MySQLConexion.getConnection()) {
                asegurarColumnaHwid2(mysql);
                try (PreparedStatement ps = mysql.prepareStatement(
                        "SELECT hwid, hwid2, fecha_vencimiento FROM empresas WHERE licencia=? AND activo=1")) {
                    ps.setString(1, licencia);
                    ResultSet rs = ps.executeQuery();
                    if (!rs.next()) return false;

                    String hwid1 = nvl(rs.getString("hwid"),  "");
                    String hwid2 = nvl(rs.getString("hwid2"), "");
                    String venc  = nvl(rs.getString("fecha_vencimiento"), "");

                    if (!venc.isEmpty() && estaVencida(venc)) return false;

                    // Si ambos slots están vacíos, permitir
                    if (hwid1.isEmpty() && hwid2.isEmpty()) return true;

                    if (hwid.equalsIgnoreCase(hwid1)) return true;
                    if (!hwid2.isEmpty() && hwid.equalsIgnoreCase(hwid2)) return true;

                    return false;
                }
            }
        } catch (Exception e) {
            System.err.println("verificarLicenciaEnMySQL: " + e.getMessage());
            return true; // Error → no bloquear
        }
    }

    private static String getMensajeBloqueoMySQL(String licencia, String hwid) {
        try {
            MySQLConexion.cargarDesdeConfig();
            try (Connection mysql = MySQLConexion.getConnection()) {
                asegurarColumnaHwid2(mysql);
                try (PreparedStatement ps = mysql.prepareStatement(
                        "SELECT hwid, hwid2, fecha_vencimiento, activo FROM empresas WHERE licencia=?")) {
                    ps.setString(1, licencia);
                    ResultSet rs = ps.executeQuery();
                    if (!rs.next()) return "Licencia no encontrada en el servidor.";
                    if (rs.getInt("activo") == 0) return "PENDIENTE:" + licencia;

                    String hwid1 = nvl(rs.getString("hwid"),  "");
                    String hwid2 = nvl(rs.getString("hwid2"), "");
                    String venc  = nvl(rs.getString("fecha_vencimiento"), "");

                    if (!venc.isEmpty() && estaVencida(venc)) {
                        return "La licencia venció el " + venc.substring(0, 10) + ".\n" +
                               "Contacta a Soporte para renovar.";
                    }

                    boolean matchH1 = hwid.equalsIgnoreCase(hwid1);
                    boolean matchH2 = !hwid2.isEmpty() && hwid.equalsIgnoreCase(hwid2);
                    if (matchH1 || matchH2 || (hwid1.isEmpty() && hwid2.isEmpty())) return null;

                    if (!hwid1.isEmpty() && !hwid2.isEmpty()) {
                        return "Esta licencia ya está activa en 2 equipos.\n" +
                               "Para usar este equipo contacta a Soporte.";
                    }
                    return "Esta licencia está activa en otro equipo.\n" +
                           "Para transferirla, restaura la BD con tu licencia en este equipo.\n" +
                           "Cambios disponibles: ver panel de Soporte.";
                }
            }
        } catch (Exception ignored) { }
        return null;
    }

    // ─── Asignación de slot de HWID ───────────────────────────────────────────

    /**
     * Registra o reemplaza el HWID de este equipo en la empresa según corresponda.
     *
     * @throws Exception con mensaje legible si la licencia venció o se excedieron los límites.
     */
    public static void validarYRegistrarHwid(int idEmpresa, Connection mysql) throws Exception {
        String hwid      = getDiskId();
        int anioActual   = Calendar.getInstance().get(Calendar.YEAR);

        try (PreparedStatement ps = mysql.prepareStatement(
                "SELECT hwid, hwid2, cambios_hwid_anio, anio_cambios, fecha_vencimiento " +
                "FROM empresas WHERE id=?")) {
            ps.setInt(1, idEmpresa);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) throw new Exception("Empresa no encontrada en la nube.");

            String hwid1    = nvl(rs.getString("hwid"),  "");
            String hwid2    = nvl(rs.getString("hwid2"), "");
            int    cambios  = rs.getInt("cambios_hwid_anio");
            int    anioCambios = rs.getInt("anio_cambios");
            String venc     = nvl(rs.getString("fecha_vencimiento"), "");

            // Verificar vencimiento primero
            if (!venc.isEmpty() && estaVencida(venc)) {
                throw new Exception("La licencia venció el " + venc.substring(0, 10) + ".\n" +
                                    "Contacta a Soporte para renovar.");
            }

            // ¿Ya está en slot 1 o slot 2? OK, nada que hacer
            if (hwid.equalsIgnoreCase(hwid1))  return;
            if (!hwid2.isEmpty() && hwid.equalsIgnoreCase(hwid2)) return;

            // Resetear contador si cambió el año
            if (anioCambios != anioActual) {
                cambios     = 0;
                anioCambios = anioActual;
            }

            if (hwid1.isEmpty()) {
                // Primera activación → registrar en slot 1
                try (PreparedStatement upd = mysql.prepareStatement(
                        "UPDATE empresas SET hwid=?, anio_cambios=? WHERE id=?")) {
                    upd.setString(1, hwid);
                    upd.setInt(2, anioCambios);
                    upd.setInt(3, idEmpresa);
                    upd.executeUpdate();
                }
                System.out.println("[Licencia] Equipo principal registrado en slot 1.");

            } else if (hwid2.isEmpty()) {
                // Segundo equipo permitido → registrar en slot 2 (sin contar como cambio)
                try (PreparedStatement upd = mysql.prepareStatement(
                        "UPDATE empresas SET hwid2=?, anio_cambios=? WHERE id=?")) {
                    upd.setString(1, hwid);
                    upd.setInt(2, anioCambios);
                    upd.setInt(3, idEmpresa);
                    upd.executeUpdate();
                }
                System.out.println("[Licencia] Segundo equipo registrado en slot 2.");

            } else {
                // Ambos slots ocupados → reemplazar slot 1 (cuenta como cambio)
                if (cambios >= 5) {
                    throw new Exception("Límite de 5 cambios de equipo por año alcanzado.\n" +
                                        "Podrás volver a cambiar el 1 de enero de " + (anioActual + 1) + ".\n" +
                                        "Contacta a Soporte si necesitas asistencia urgente.");
                }
                try (PreparedStatement upd = mysql.prepareStatement(
                        "UPDATE empresas SET hwid=?, cambios_hwid_anio=?, anio_cambios=? WHERE id=?")) {
                    upd.setString(1, hwid);
                    upd.setInt(2, cambios + 1);
                    upd.setInt(3, anioCambios);
                    upd.setInt(4, idEmpresa);
                    upd.executeUpdate();
                }
                System.out.println("[Licencia] Equipo principal reemplazado. Cambio " + (cambios+1) + "/5 del año " + anioActual);
            }
        }
    }

    /** Registra el primer HWID si la empresa aún no tiene uno. */
    public static void registrarHwidInicial(int idEmpresa, Connection mysql) {
        String hwid  = getDiskId();
        int    anio  = Calendar.getInstance().get(Calendar.YEAR);
        try (PreparedStatement ps = mysql.prepareStatement(
                "UPDATE empresas SET hwid=?, anio_cambios=? WHERE id=? AND (hwid IS NULL OR hwid='')")) {
            ps.setString(1, hwid);
            ps.setInt(2, anio);
            ps.setInt(3, idEmpresa);
            ps.executeUpdate();
        } catch (Exception e) {
            System.err.println("registrarHwidInicial: " + e.getMessage());
        }
    }

    // ─── Información de licencia (con caché de 5 min) ─────────────────────────

    // Caché para evitar queries MySQL repetidas
    private static String[] cachedLicInfo      = null; // [venc, cambios, max, diasRestantes]
    private static long     licInfoTimestamp   = 0;
    private static final long LIC_CACHE_MS     = 5 * 60 * 1000L; // 5 minutos

    public static void invalidarCacheLicencia() {
        cachedLicInfo    = null;
        licInfoTimestamp = 0;
    }

    /**
     * Devuelve [vencimiento, cambiosEsteAño, maxCambios, diasRestantes]
     * O null si no hay licencia o no se encontró; si MySQL no está disponible
     * devuelve la caché (puede ser null).
     * Usa caché de 5 minutos para evitar queries repetidas.
     */
    public static String[] getLicenciaInfo() {
        long ahora = System.currentTimeMillis();
        if (cachedLicInfo != null && (ahora - licInfoTimestamp) < LIC_CACHE_MS) {
            return cachedLicInfo;
        }
        try (Connection con = ConexionUniversal.getConnection()) {
            String lic;
            try (PreparedStatement ps = con.prepareStatement("SELECT licencia FROM config WHERE id=1")) {
                ResultSet rs = ps.executeQuery();
                if (!rs.next()) return null;
                lic = nvl(rs.getString("licencia"), "");
            }
            if (lic.isEmpty()) return null;

            MySQLConexion.cargarDesdeConfig();
            if (!MySQLConexion.estaDisponible()) return cachedLicInfo; // devuelve caché (puede ser null)

            try (Connection mysql = MySQLConexion.getConnection();
                 PreparedStatement psM = mysql.prepareStatement(
                     "SELECT fecha_vencimiento, cambios_hwid_anio, anio_cambios FROM empresas WHERE licencia=?")) {
                psM.setString(1, lic);
                ResultSet rsM = psM.executeQuery();
                if (!rsM.next()) return null;

                String venc   = nvl(rsM.getString("fecha_vencimiento"), "");
                int cambios   = rsM.getInt("cambios_hwid_anio");
                int anio      = rsM.getInt("anio_cambios");
                int anioActual = Calendar.getInstance().get(Calendar.YEAR);
                if (anio != anioActual) cambios = 0;

                long diasRestantes = -1;
                if (!venc.isEmpty()) {
                    try {
                        Date fechaVence = Date.valueOf(venc.substring(0, 10));
                        long diffMs = fechaVence.getTime() - ahora;
                        diasRestantes = diffMs / (86400 * 1000);
                    } catch (Exception ignored) {}
                }

                cachedLicInfo    = new String[]{ venc.isEmpty() ? "Sin vencimiento" : venc.substring(0, 10),
                                                 String.valueOf(cambios), "5", String.valueOf(diasRestantes) };
                licInfoTimestamp = ahora;
                return cachedLicInfo;
            }
        } catch (Exception e) {
            System.err.println("getLicenciaInfo: " + e.getMessage());
            return cachedLicInfo; // en error, usar caché aunque sea antigua
        }
    }

    /** Fuerza el registro del HWID actual en MySQL (slot 1) y libera el slot 2. */
    public static String forzarRegistroHwidEnMySQL(String licencia) {
        if (licencia == null || licencia.trim().isEmpty()) return "No hay licencia configurada.";
        String hwid = getDiskId(); // lee de SQLite si ya existe
        if ("UNKNOWN".equals(hwid)) {
            return "No se pudo obtener el ID de este equipo.";
        }
        try {
            MySQLConexion.cargarDesdeConfig();
            try (Connection mysql = MySQLConexion.getConnection();
                 PreparedStatement ps = mysql.prepareStatement(
                     "UPDATE empresas SET hwid=?, hwid2='' WHERE licencia=?")) {
                ps.setString(1, hwid);
                ps.setString(2, licencia.trim());
                int rows = ps.executeUpdate();
                if (rows == 0) return "Licencia no encontrada en MySQL.";
                MySQLConexion.invalidarCache();
                return null;
            }
        } catch (Exception e) {
            return "Error al conectar con MySQL: " + e.getMessage();
        }
    }

    // ─── Registro local de máquina ────────────────────────────────────────────

    public static void registrarMaquinaActual() {
        String id = getDiskId();
        try (Connection con = ConexionUniversal.getConnection();
             PreparedStatement ps = con.prepareStatement("UPDATE config SET machine_id=? WHERE id=1")) {
            ps.setString(1, id);
            ps.executeUpdate();
        } catch (Exception e) { System.err.println("registrarMaquinaActual: " + e.getMessage()); }
    }

    public static void resetearLicencia() {
        try (Connection con = ConexionUniversal.getConnection();
             PreparedStatement ps = con.prepareStatement("UPDATE config SET machine_id='' WHERE id=1")) {
            ps.executeUpdate();
        } catch (Exception e) { System.err.println("resetearLicencia: " + e.getMessage()); }
    }

    public static String getMachineIdAlmacenado() {
        try (Connection con = ConexionUniversal.getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT machine_id FROM config WHERE id=1")) {
            ResultSet rs = ps.executeQuery();
            if (rs.next()) return nvl(rs.getString("machine_id"), "");
        } catch (Exception e) { }
        return "";
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    private static boolean estaVencida(String fechaStr) {
        try {
            Date fechaVence = Date.valueOf(fechaStr.substring(0, 10));
            return fechaVence.before(new java.util.Date());
        } catch (Exception e) { return false; }
    }

    private static String nvl(String s, String def) { return (s == null || s.trim().isEmpty()) ? def : s; }

    private static String sha256(String input) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(input.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
