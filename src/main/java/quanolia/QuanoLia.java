/*
 * Starts the desktop application by applying screen scaling and a FlatLaf light theme with custom
 * rounding and colors. It then installs a process-wide handler that reports uncaught exceptions in
 * a dialog. Finally, on the Swing event thread, it creates the database tables and opens either
 * the initial setup window or the login window.
 */
package quanolia;

import Modelo.ConexionUniversal;

import Vista.Login;
import Vista.SetupInicial;

import com.formdev.flatlaf.themes.FlatMacLightLaf;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.geom.AffineTransform;
import java.sql.Connection;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class QuanoLia {

    public static void main(String[] args) {

        // PRIMERO: detectar escala antes del Look & Feel
        try {
            AffineTransform tx = GraphicsEnvironment
                    .getLocalGraphicsEnvironment()
                    .getDefaultScreenDevice()
                    .getDefaultConfiguration()
                    .getDefaultTransform();

            // The default screen transform's X scale is the display scaling, for example 1.5 at
            // 150 %; it must be set as flatlaf.uiScale before setup runs, and at 1.0 or below
            // nothing is set.
            double scale = tx.getScaleX();

            if (scale > 1.0) {
                System.setProperty("flatlaf.uiScale", String.valueOf(scale));
            }
        } catch (Exception ignored) {}

        // SEGUNDO: configurar Look & Feel
        try {
            // The keys below are put after setup so they override the theme's defaults; a thumbArc
            // of 999 makes scrollbar thumb ends fully round.
            FlatMacLightLaf.setup();

            UIManager.put("TextComponent.arc", 15);
            UIManager.put("Button.arc", 10);
            UIManager.put("Component.arc", 8);
            UIManager.put("ScrollBar.thumbArc", 999);
            UIManager.put("ScrollBar.width", 8);

            UIManager.put("Label.foreground", new Color(20, 20, 30));
            UIManager.put("TextField.foreground", new Color(15, 15, 20));
            UIManager.put("TextArea.foreground", new Color(15, 15, 20));
            UIManager.put("PasswordField.foreground", new Color(15, 15, 20));
            UIManager.put("FormattedTextField.foreground", new Color(15, 15, 20));
            UIManager.put("ComboBox.foreground", new Color(20, 20, 30));

            UIManager.put("TableHeader.foreground", Color.WHITE);
            UIManager.put("TitledBorder.titleColor", new Color(30, 30, 60));

        } catch (Exception e) {
            System.out.println("Error al aplicar el tema: " + e.getMessage());
        }

        // Manejador global de excepciones
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // The handler runs on the failing thread, so the dialog is queued onto the event
            // thread; the cause's message is added only when a cause exists.
            String msg = e.getClass().getSimpleName() + ": " + e.getMessage();
            if (e.getCause() != null) {
                msg += "\nCausa: " + e.getCause().getMessage();
            }
            // msg is reassigned above, so a final copy is needed for the lambda to capture.
            final String finalMsg = msg;

            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(
                    null,
                    finalMsg,
                    "Error interno",
                    JOptionPane.ERROR_MESSAGE));
        });

        // TERCERO: iniciar UI
        SwingUtilities.invokeLater(() -> {

            // A failure here is only printed, and startup still goes on to choose a window.
            try (Connection con = ConexionUniversal.getConnection()) {
                ConexionUniversal.crearTablas(con);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!ConexionUniversal.bdEstaConfigurada()) {
                SetupInicial setup = new SetupInicial();
                setup.setVisible(true);
            } else {
                Login lg = new Login();
                lg.setVisible(true);
            }

        });
    }
}
