/*
 * Main window after login. It builds a fixed-position panel with the user label, a button that
 * opens Cortes_caja windows, and a dark-mode checkbox that re-themes every window opened from
 * here. For the Soporte role it adds a button that runs EmpresaCloudManager.activarRespaldo in a
 * SwingWorker, shows each progress text in a label and ends with a dialog.
 */
package Vista;

import Modelo.EmpresaCloudManager;
import Modelo.login;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * Ventana principal: usuario en sesión, Corte de caja, modo oscuro y,
 * para el rol Soporte, el botón ☁ que activa el respaldo en la nube.
 */
public class Sistema extends JFrame {

    private final login lg;
    private final int id;
    /**
     * Every Cortes_caja opened from this window is added here so the dark-mode checkbox can
     * re-theme it. The list only grows.
     */
    private final List<Cortes_caja> cortesAbiertos = new ArrayList<>();
    private JCheckBox chkModoOscuro;
    /**
     * Created only for the Soporte role; it is used only from activarRespaldo, which only that
     * role's button reaches.
     */
    private JLabel lblProgresoNube;

    public Sistema(login lg, int id) {
        this.lg = lg;
        this.id = id;
        setTitle("NextVenta — " + lg.getNombre());
        // A missing icon resource is ignored, and the window keeps its default icon.
        try { setIconImage(new ImageIcon(getClass().getResource("/Img/NextVenta1.png")).getImage()); }
        catch (Exception ignored) {}
        buildUI();
        setSize(520, 260);
        setResizable(false);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
    }

    private void buildUI() {
        // A null layout means every component is placed with setBounds.
        JPanel p = new JPanel(null);
        p.setBackground(Color.WHITE);
        setContentPane(p);

        JLabel lblUsuario = new JLabel("Usuario: " + lg.getNombre() + "  (" + lg.getRol() + ")");
        lblUsuario.setFont(new Font("Poppins", Font.BOLD, 14));
        lblUsuario.setBounds(20, 16, 470, 24);
        p.add(lblUsuario);

        JButton btnCorte = btn(p, "Corte de caja", new Color(51, 204, 255), 20, 60, 200, 40);
        btnCorte.setForeground(Color.BLACK);
        btnCorte.addActionListener(e -> abrirCorteCaja());

        chkModoOscuro = new JCheckBox("Modo oscuro");
        chkModoOscuro.setFont(new Font("Poppins", Font.PLAIN, 12));
        chkModoOscuro.setOpaque(false);
        chkModoOscuro.setBounds(240, 68, 200, 24);
        chkModoOscuro.addActionListener(e -> {
            // Applies the checkbox state to every window in the list, whichever way it was
            // switched.
            for (Cortes_caja c : cortesAbiertos) c.aplicarTema(chkModoOscuro.isSelected());
        });
        p.add(chkModoOscuro);

        // The role is compared without case.
        if ("Soporte".equalsIgnoreCase(lg.getRol())) {
            JButton btnNube = btn(p, "☁ Activar respaldo", new Color(25, 55, 120), 20, 116, 200, 40);
            btnNube.addActionListener(e -> activarRespaldo(btnNube));
            lblProgresoNube = new JLabel("");
            lblProgresoNube.setFont(new Font("Poppins", Font.PLAIN, 11));
            lblProgresoNube.setBounds(20, 166, 470, 20);
            p.add(lblProgresoNube);
        }
    }

    private void abrirCorteCaja() {
        Cortes_caja corte = new Cortes_caja(id);
        // A window opened while the box is checked starts dark; otherwise it keeps its default
        // theme.
        if (chkModoOscuro.isSelected()) corte.aplicarTema(true);
        cortesAbiertos.add(corte);
        corte.setVisible(true);
    }

    /** Ejecuta activarRespaldo fuera del hilo de eventos y muestra su avance y resultado. */
    private void activarRespaldo(JButton btnNube) {
        // Disabled until done(), so a second click cannot start another activation while one runs.
        btnNube.setEnabled(false);
        new SwingWorker<String, String>() {
            @Override protected String doInBackground() {
                return EmpresaCloudManager.activarRespaldo(msg -> publish(msg));
            }
            @Override protected void process(List<String> msgs) {
                // Swing may deliver several published texts in one batch; only the newest is
                // shown.
                lblProgresoNube.setText(msgs.get(msgs.size() - 1));
            }
            @Override protected void done() {
                btnNube.setEnabled(true);
                String resultado;
                // activarRespaldo catches its own failures, so get() throws only if the worker
                // itself fails or is interrupted.
                try { resultado = get(); } catch (Exception ex) { resultado = "❌ " + ex.getMessage(); }
                lblProgresoNube.setText(resultado);
                JOptionPane.showMessageDialog(Sistema.this, resultado, "Respaldo en la nube",
                        resultado.startsWith("✅") ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
            }
        }.execute();
    }

    /**
     * Shared button style: white text on the given color, no border or focus ring, hand cursor,
     * added straight to the panel.
     */
    private JButton btn(JPanel p, String txt, Color bg, int x, int y, int w, int h) {
        JButton b = new JButton(txt); b.setBackground(bg); b.setForeground(Color.WHITE);
        b.setBorderPainted(false); b.setFocusPainted(false);
        b.setCursor(new Cursor(Cursor.HAND_CURSOR)); b.setBounds(x, y, w, h);
        p.add(b); return b;
    }
}
