/*
 * Checks on a background thread whether a MySQL key-value table holds a newer version number than
 * this build and, if it does, shows a modal dialog offering to open the download link.
 * verificarEnSegundoPlano opens one connection, seeds the table through crearTablaYDatosIniciales,
 * reads three keys through consultarVersion and query, and compares versions with esVersionMayor.
 * Only then does it queue mostrarDialogo on the Swing event thread. The seed stores this build's
 * own version, so a freshly created table shows no dialog until someone raises the stored value.
 * Any database or parsing failure ends the check silently.
 */
package Modelo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class UpdateChecker {

    // ── Versión y build actuales ───────────────────────────────
    public static final String VERSION_LOCAL = "3.1";

    // ── Build ID ───────────────────────────────────────────────
    // Identificador del producto.
    public static final String BUILD_ID = "estrella_shop";

    // ── URL de respaldo ────────────────────────────────────────
    private static final String URL_DEFECTO =
            "https://descargas.example/Descargas/EstrellaShop/NextVenta_Setup.exe";

    /**
     * Verificar actualización en segundo plano.
     * Crea la tabla y los registros iniciales automáticamente si no existen.
     */
    public static void verificarEnSegundoPlano(JFrame parent) {
        // The database round trips run on their own named thread so they never block the caller;
        // try-with-resources closes the connection when the lambda finishes.
        new Thread(() -> {
            try (Connection con = MySQLConexion.getConnection()) {

                // 1. Crear tabla y registros iniciales si no existen
                crearTablaYDatosIniciales(con);

                // 2. Consultar versión
                String[] datos = consultarVersion(con);
                // Null means the version key is missing or a query failed, so no dialog is shown.
                if (datos == null) return;

                String versionServidor = datos[0];
                String urlDescarga     = datos[1];
                String notas           = datos[2];

                // For example, server "3.2" against local "3.1" opens the dialog, while an equal
                // "3.1" does not.
                if (esVersionMayor(versionServidor, VERSION_LOCAL)) {
                    // Swing components must be built on the event dispatch thread, so the dialog
                    // is queued there rather than created on this worker thread.
                    SwingUtilities.invokeLater(() ->
                            mostrarDialogo(parent, versionServidor, urlDescarga, notas));
                }

            } catch (Exception ignored) {
                // Sin internet o sin acceso a BD — el sistema sigue funcionando normal
            }
        }, "update-checker").start();
    }

    // ── Crear tabla + insertar filas base si no existen ───────
    private static void crearTablaYDatosIniciales(Connection con) throws Exception {
        // Crear tabla si no existe
        try (Statement st = con.createStatement()) {
            // IF NOT EXISTS lets this statement run on every check without failing once the table
            // already exists.
            st.executeUpdate(
                "CREATE TABLE IF NOT EXISTS nexventa_config (" +
                "  clave VARCHAR(50) PRIMARY KEY," +
                "  valor VARCHAR(500) NOT NULL" +
                ")"
            );
        }

        // Insertar registros iniciales — INSERT IGNORE evita duplicados
        // Solo inserta si la clave no existe, no pisa datos ya cargados
        insertarSiNoExiste(con, "version_estrella_shop", VERSION_LOCAL);
        insertarSiNoExiste(con, "url_estrella_shop", URL_DEFECTO);
        insertarSiNoExiste(con, "notas_estrella_shop", "");
    }

    private static void insertarSiNoExiste(Connection con, String clave, String valor)
            throws Exception {
        // Key and value are bound as parameters, and the primary key on clave is what makes IGNORE
        // skip keys that are already present.
        try (PreparedStatement ps = con.prepareStatement(
                "INSERT IGNORE INTO nexventa_config (clave, valor) VALUES (?, ?)")) {
            ps.setString(1, clave);
            ps.setString(2, valor);
            ps.executeUpdate();
        }
    }

    // ── Consultar versión desde la BD ──────────────────────────
    private static String[] consultarVersion(Connection con) {
        // The same statement text serves all three keys, and each query call prepares it again.
        String sql = "SELECT valor FROM nexventa_config WHERE clave = ?";
        try {
            String version = query(con, sql, "version_estrella_shop");
            String url     = query(con, sql, "url_estrella_shop");
            String notas   = query(con, sql, "notas_estrella_shop");
            // Only the version is required. A missing url falls back to URL_DEFECTO and missing
            // notes fall back to an empty string.
            if (version == null) return null;
            return new String[]{
                version,
                url   != null ? url   : URL_DEFECTO,
                notas != null ? notas : ""
            };
        } catch (Exception e) {
            return null;
        }
    }

    private static String query(Connection con, String sql, String clave) throws Exception {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, clave);
            try (ResultSet rs = ps.executeQuery()) {
                // Since clave is the primary key, at most one row can match, and no row yields
                // null.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * Compares dotted numbers part by part and treats missing parts as zero. For example, "3.1"
     * against "3.1.0" counts as equal and returns false, while "3.10" against "3.9" compares 10
     * with 9 and returns true.
     */
    private static boolean esVersionMayor(String servidor, String local) {
        try {
            String[] sv = servidor.split("\\.");
            String[] lv = local.split("\\.");
            int len = Math.max(sv.length, lv.length);
            for (int i = 0; i < len; i++) {
                int s = i < sv.length ? Integer.parseInt(sv[i]) : 0;
                int l = i < lv.length ? Integer.parseInt(lv[i]) : 0;
                if (s > l) return true;
                if (s < l) return false;
            }
            return false;
        } catch (Exception e) {
            // A part that is not an integer, such as "1b", makes parseInt throw, and the version
            // then counts as not newer.
            return false;
        }
    }

    // ──────────────────────────────────────────────────────────
    //  Diálogo de actualización
    // ──────────────────────────────────────────────────────────
    private static void mostrarDialogo(JFrame parent, String version,
                                       String url, String notas) {
        JDialog dlg = new JDialog(parent, "Nueva actualización disponible", true);
        dlg.setSize(440, 260);
        dlg.setLocationRelativeTo(parent);
        dlg.setLayout(new BorderLayout(10, 10));
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dlg.setResizable(false);

        // Line breaks in the notes become br tags so multi-line notes render inside the HTML
        // label. Empty notes add nothing.
        String notasHtml = notas.isEmpty() ? "" :
                "<br><br><small>" + notas.replace("\n", "<br>") + "</small>";

        JLabel msg = new JLabel(
                "<html><center><br><b style='font-size:14px'>¡Nueva versión disponible!</b>" +
                "<br><br>Tu versión: <b>" + VERSION_LOCAL + "</b> &nbsp;→&nbsp; Nueva versión: <b>" +
                version + "</b>" + notasHtml + "<br></center></html>");
        msg.setHorizontalAlignment(JLabel.CENTER);
        msg.setFont(new Font("Poppins", Font.PLAIN, 13));
        dlg.add(msg, BorderLayout.CENTER);

        JPanel btns = new JPanel(new FlowLayout());
        btns.setBackground(Color.WHITE);

        JButton btnDescargar = new JButton("Descargar actualización");
        btnDescargar.setBackground(new Color(51, 204, 255));
        btnDescargar.setForeground(Color.BLACK);
        btnDescargar.setBorderPainted(false);
        btnDescargar.setFont(new Font("Poppins", Font.BOLD, 13));
        btnDescargar.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // If browsing fails, for example because Desktop is unsupported or the URI is malformed,
        // the address is shown in a message box instead. The dialog closes in either case.
        btnDescargar.addActionListener(e -> {
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(dlg, "Descarga en: " + url);
            }
            dlg.dispose();
        });

        JButton btnDespues = new JButton("Más tarde");
        btnDespues.addActionListener(e -> dlg.dispose());

        btns.add(btnDescargar);
        btns.add(btnDespues);
        dlg.add(btns, BorderLayout.SOUTH);
        dlg.getContentPane().setBackground(Color.WHITE);
        // Because the dialog is modal, this call returns only after a button or the close box
        // disposes it.
        dlg.setVisible(true);
    }
}
