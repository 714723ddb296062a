/*
 * Shared test helpers for the local database file, the cloud database reached through config, and
 * Swing windows. Local and cloud queries both go through preparar, which binds varargs as
 * positional parameters, and each helper opens and closes its own connection. Waiting helpers poll
 * every 50 ms for up to 30 seconds and fail the test on timeout. Window work runs through enEdt,
 * but clicks are only posted, so a modal dialog cannot block the test thread.
 */
package pruebas;

import Modelo.ConexionUniversal;
import Modelo.LicenciaManager;
import Modelo.MySQLConexion;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.fail;

/** Ayudas de las pruebas: sistema.db nueva, la nube (MariaDB local) y las ventanas. */
final class Entorno {

    /**
     * Relative path, resolved against the working directory the tests run in.
     */
    static final File BD = new File("sistema.db");

    /** sistema.db nueva con sus tablas; la nube apunta a un puerto cerrado. */
    static void baseNueva() throws Exception {
        cerrarVentanas();
        // delete returns false when the file is absent; the result is ignored, so the first run
        // works too.
        BD.delete();
        try (Connection con = ConexionUniversal.getConnection()) {
            ConexionUniversal.crearTablas(con);
        }
        // The cached hardware id and licence came from the previous database, so both are dropped.
        LicenciaManager.invalidarCacheHwid();
        LicenciaManager.invalidarCacheLicencia();
        nube(false);
    }

    /** Apunta config.mysql_* a la MariaDB de esta máquina o a un puerto sin servidor. */
    static void nube(boolean alcanzable) throws SQLException {
        // Port "1" is the unreachable case and "3306" the usual MySQL port. Only row id=1 of
        // config changes.
        sql("UPDATE config SET mysql_host='127.0.0.1', mysql_puerto=?, mysql_basedatos='test', "
            + "mysql_usuario='root', mysql_password='' WHERE id=1", alcanzable ? "3306" : "1");
        // Settings are reloaded from config first, then the cache is invalidated, so the new port
        // is the one used from here on.
        MySQLConexion.cargarDesdeConfig();
        MySQLConexion.invalidarCache();
    }

    /** Borra de la nube las empresas, sus copias y nexventa_config. */
    static void limpiarNube() throws SQLException {
        // Leaves config pointing at the reachable cloud, and callers inherit that state.
        nube(true);
        try (Connection m = MySQLConexion.getConnection(); Statement st = m.createStatement()) {
            List<String> tablas = new ArrayList<>();
            // The backslash escapes the underscore in LIKE, so only names that start with emp and
            // contain a literal underscore match, such as emp7_config. The search is limited to
            // the current schema.
            try (ResultSet rs = st.executeQuery("SELECT table_name FROM information_schema.tables WHERE table_schema=DATABASE() "
                    + "AND (table_name IN ('empresas','nexventa_config') OR table_name LIKE 'emp%\\_%')")) {
                while (rs.next()) tablas.add(rs.getString(1));
            }
            // Names are collected first because executing another statement on st would close its
            // open result set.
            for (String t : tablas) st.executeUpdate("DROP TABLE `" + t + "`");
        }
    }

    static int sql(String sql, Object... params) throws SQLException {
        try (Connection con = ConexionUniversal.getConnection()) { return actualizar(con, sql, params); }
    }

    static String valor(String sql, Object... params) throws SQLException {
        try (Connection con = ConexionUniversal.getConnection()) { return primero(con, sql, params); }
    }

    static int sqlNube(String sql, Object... params) throws SQLException {
        try (Connection con = MySQLConexion.getConnection()) { return actualizar(con, sql, params); }
    }

    static String valorNube(String sql, Object... params) throws SQLException {
        try (Connection con = MySQLConexion.getConnection()) { return primero(con, sql, params); }
    }

    private static int actualizar(Connection con, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = preparar(con, sql, params)) { return ps.executeUpdate(); }
    }

    private static String primero(Connection con, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = preparar(con, sql, params); ResultSet rs = ps.executeQuery()) {
            // First column of the first row as text, or null when the query returns no rows.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static PreparedStatement preparar(Connection con, String sql, Object... params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        // JDBC parameters are 1-based, so params[0] binds to the first question mark.
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
        return ps;
    }

    /** Texto de la primera página de un PDF. */
    static String textoPdf(File pdf) throws Exception {
        PdfReader lector = new PdfReader(pdf.getPath());
        // Only page 1 is read, and the reader is closed even when extraction throws.
        try { return PdfTextExtractor.getTextFromPage(lector, 1); } finally { lector.close(); }
    }

    static void esperar(String que, BooleanSupplier condicion) throws InterruptedException {
        // The deadline is 30 seconds from now. The condition runs on the calling thread, not the
        // event thread.
        long fin = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < fin) {
            if (condicion.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("No ocurrió: " + que);
    }

    @SuppressWarnings("unchecked")
    static <T extends Window> T ventana(Class<T> tipo) {
        for (Window w : Window.getWindows()) {
            // The unchecked cast is backed by isInstance. Hidden windows are skipped and the first
            // match wins.
            if (tipo.isInstance(w) && w.isShowing()) return (T) w;
        }
        return null;
    }

    static <T extends Window> T esperarVentana(Class<T> tipo) throws InterruptedException {
        esperar("ventana " + tipo.getSimpleName(), () -> ventana(tipo) != null);
        return ventana(tipo);
    }

    static void cerrarVentanas() throws Exception {
        // Disposes every window known to the JVM, whether it is showing or not.
        enEdt(() -> { for (Window w : Window.getWindows()) w.dispose(); return null; });
    }

    static <T> T enEdt(Callable<T> accion) throws Exception {
        AtomicReference<T> r = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        // Blocks until the action has run on the event thread. invokeAndWait rejects calls made
        // from that thread.
        SwingUtilities.invokeAndWait(() -> {
            // Exceptions from the action are kept here and rethrown unchanged on the caller's
            // thread.
            try { r.set(accion.call()); } catch (Exception e) { error.set(e); }
        });
        if (error.get() != null) throw error.get();
        return r.get();
    }

    @SuppressWarnings("unchecked")
    static <T> T campo(Object obj, String nombre) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, so the field must be
        // declared there and not in a superclass.
        Field f = obj.getClass().getDeclaredField(nombre);
        f.setAccessible(true);
        return (T) f.get(obj);
    }

    /** Primer botón (o casilla) cuyo texto contiene el dado. */
    static AbstractButton boton(Container c, String texto) {
        for (Component comp : c.getComponents()) {
            // Buttons with null text are skipped. The match is a substring, searched depth-first
            // through nested containers.
            if (comp instanceof AbstractButton && ((AbstractButton) comp).getText() != null
                    && ((AbstractButton) comp).getText().contains(texto)) return (AbstractButton) comp;
            if (comp instanceof Container) {
                AbstractButton b = boton((Container) comp, texto);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Pulsa el botón en el hilo de eventos sin esperar (puede abrir diálogos modales). */
    static void clic(AbstractButton b) {
        // invokeLater returns at once, leaving the test thread free to wait while a modal dialog
        // blocks the click handler.
        SwingUtilities.invokeLater(b::doClick);
    }
}
