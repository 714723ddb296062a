/*
 * Shows the login window and drives what happens after a sign-in attempt. validar reads the two
 * fields and asks LoginDAO for a matching user. A user with the Soporte role goes straight to
 * abrirSistema. If LicenciaManager refuses the machine, a blocking message or a pending-activation
 * dialog appears; otherwise the flow continues to verificarPrimerInicioSesion, which may ask for
 * an opening cash amount and then calls abrirSistema. abrirSistema hands the lg field to Sistema,
 * so lg must hold an authenticated user before it runs.
 */
package Vista;

import Modelo.ConexionUniversal;
import Modelo.LicenciaManager;
import Modelo.LoginDAO;
import Modelo.UpdateChecker;
import Modelo.login;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

public class Login extends javax.swing.JFrame {

    /**
     * Holds the result of the latest loginDAO.log call. It is replaced on every attempt and is
     * null after a failed one, but validar returns before using it in that case.
     */
    private login lg = new login();
    private LoginDAO loginDAO = new LoginDAO();
    /**
     * Copy of lg.getId(). It is set only after authentication succeeds and is the key used for the
     * tb_corte_caja lookup.
     */
    private int id;

    /**
     * initComponents must run first, because the lines after it configure the text fields it
     * creates. The roundRect client property only changes anything under a look and feel that
     * reads it. The update check starts last, with this frame as its parent.
     */
    public Login() {
        initComponents();
        this.setIconImage(new ImageIcon(getClass().getResource("/Img/NextVenta1.png")).getImage());
        this.setResizable(false);
        this.setLocationRelativeTo(null);
        txtCorreo.putClientProperty("JComponent.roundRect", true);
        txtPass.putClientProperty("JComponent.roundRect", true);
        txtCorreo.setText("");
        txtPass.setText("");
        UpdateChecker.verificarEnSegundoPlano(this);
    }

    /**
     * Runs from the Login button, from Enter in the password field through doClick, and from the
     * Verificar button of the pending dialog. Each run repeats every check from the start. The
     * user name is trimmed and lowercased, so " Ana " is looked up as "ana"; the password is only
     * trimmed.
     */
    public void validar() {
        String nombre = txtCorreo.getText().trim().toLowerCase();
        String passPlain = String.valueOf(txtPass.getPassword()).trim();

        // Blank input is rejected here, before any database or licence work is done.
        if (nombre.isEmpty() || passPlain.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Debe ingresar usuario y contraseña.",
                    "Datos incompletos", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // 1. Autenticar usuario PRIMERO
        lg = loginDAO.log(nombre, passPlain);
        if (lg == null) {
            JOptionPane.showMessageDialog(this, "Usuario o contraseña incorrecta",
                    "Error de autenticación", JOptionPane.WARNING_MESSAGE);
            return;
        }
        id = lg.getId();

        // 2. Soporte bypasea TODOS los controles de licencia
        if ("Soporte".equalsIgnoreCase(lg.getRol())) {
            abrirSistema();
            return;
        }

        // 3. Verificar licencia
        if (!LicenciaManager.estaAutorizado()) {
            String motivo = LicenciaManager.getMensajeBloqueo();
            // Gives a default text when LicenciaManager supplies no reason, so the startsWith and
            // replace calls below always have a string to work on.
            if (motivo == null) motivo = "Este equipo no está autorizado para usar esta licencia.\nContacta a Soporte.";

            // Caso especial: licencia sin activar
            if (motivo.startsWith("PENDIENTE:")) {
                // The text after the prefix is the licence key. For example, "PENDIENTE:ABC"
                // yields "ABC", which is shown in the dialog and put into the WhatsApp message.
                String licencia = motivo.substring("PENDIENTE:".length());
                mostrarDialogoPendiente(licencia);
                return;
            }

            // The message starts with <html>, so the option pane renders it as HTML. Plain
            // newlines would not break lines there, so each one is turned into <br>.
            JOptionPane.showMessageDialog(this,
                "<html><b>Acceso bloqueado</b><br><br>" +
                motivo.replace("\n","<br>") + "</html>",
                "Licencia bloqueada", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // 4. Verificar registro de caja
        verificarPrimerInicioSesion(id);
    }

    /**
     * Builds a modal dialog for a licence that exists but is not yet activated. The message is
     * URL-encoded so spaces and punctuation survive in the query string. If encoding throws, the
     * text is left empty and the link opens with no prefilled message.
     */
    private void mostrarDialogoPendiente(String licencia) {
        String msgWA;
        try { msgWA = java.net.URLEncoder.encode(
            "Hola, acabo de registrar NextVenta. Mi licencia es: " + licencia
            + ". Por favor actívala.", "UTF-8"); } catch (Exception e) { msgWA = ""; }
        final String waUrl = "https://wa.me/520000000000?text=" + msgWA;

        // Modal with this frame as owner, so setVisible below blocks the calling validar until the
        // dialog is closed.
        javax.swing.JDialog dlg = new javax.swing.JDialog(this, "Licencia pendiente de activación", true);
        dlg.setSize(440, 240);
        dlg.setLocationRelativeTo(this);
        dlg.setLayout(new java.awt.BorderLayout(10,10));
        dlg.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);

        javax.swing.JLabel msg = new javax.swing.JLabel(
            "<html><center><br>" +
            "<b>Licencia pendiente de activación</b><br><br>" +
            "Tu licencia aún no ha sido activada por Soporte.<br>" +
            "Envía tu licencia por WhatsApp y espera confirmación.<br><br>" +
            "<small>Licencia: <b>" + licencia + "</b></small>" +
            "</center></html>");
        msg.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        dlg.add(msg, java.awt.BorderLayout.CENTER);

        javax.swing.JPanel btns = new javax.swing.JPanel(new java.awt.FlowLayout());

        javax.swing.JButton btnWA = new javax.swing.JButton("Enviar licencia por WhatsApp");
        btnWA.setBackground(new java.awt.Color(37, 211, 102));
        btnWA.setForeground(java.awt.Color.WHITE);
        btnWA.setBorderPainted(false);
        btnWA.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        btnWA.addActionListener(e1 -> {
            // Opening the link can fail, for example when the desktop has no browse support. The
            // catch then shows a plain instruction in a message instead.
            try { java.awt.Desktop.getDesktop().browse(new java.net.URI(waUrl)); }
            catch (Exception ex) { javax.swing.JOptionPane.showMessageDialog(dlg, "Abre WhatsApp al +52 000 000 0000"); }
        });

        javax.swing.JButton btnVerificar = new javax.swing.JButton("Ya me activaron — Verificar");
        // Disposes the dialog first, then re-runs the whole validar with the current field
        // contents. A licence that is now active proceeds to the cash check; one still pending
        // opens a fresh dialog.
        btnVerificar.addActionListener(e1 -> {
            dlg.dispose();
            validar();
        });

        btns.add(btnWA);
        btns.add(btnVerificar);
        dlg.add(btns, java.awt.BorderLayout.SOUTH);
        dlg.setVisible(true);
    }

    /**
     * Passes the authenticated user and its id to Sistema. The login frame is hidden rather than
     * disposed.
     */
    private void abrirSistema() {
        Sistema sis = new Sistema(lg, lg.getId());
        sis.setVisible(true);
        this.setVisible(false);
    }

    /**
     * Decides between a first-session cash entry and a direct open, using one connection for both
     * the count and the insert. The outcomes are: an existing record opens the system; a valid
     * amount inserts a record and then opens it; cancel or blank input skips the insert and still
     * opens it. A non-numeric amount or an SQLException shows a message and leaves the user on the
     * login window.
     */
    public void verificarPrimerInicioSesion(int id_usuario) {
        String sqlCount = "SELECT COUNT(*) AS count FROM tb_corte_caja WHERE id_us = ?";
        try (Connection con = ConexionUniversal.getConnection();
             PreparedStatement ps = con.prepareStatement(sqlCount)) {
            ps.setInt(1, id_usuario);
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) yields exactly one row, so this test amounts to "the user has no cash
                // records yet".
                if (rs.next() && rs.getInt("count") == 0) {
                    // Primer inicio de sesión, solicitar ingreso en caja
                    String input = JOptionPane.showInputDialog(this, "Ingrese el monto en caja:");
                    if (input != null && !input.trim().isEmpty()) {
                        double totalInicio;
                        try {
                            // Parses with the dot as the decimal separator, so "1500.50" is
                            // accepted and "1500,50" is rejected.
                            totalInicio = Double.parseDouble(input.trim());
                        } catch (NumberFormatException e) {
                            JOptionPane.showMessageDialog(this, "Monto ingresado no válido.");
                            return;
                        }
                        // The opening amount goes into both total_inicio and total_en_caja, and
                        // sales start at 0. For input "500" the row is (500.0, 0, 500.0, current
                        // local time, id). datetime('now','localtime') is SQLite syntax, so the
                        // statement depends on that engine.
                        String insertSql = "INSERT INTO tb_corte_caja (total_inicio, total_ventas, total_en_caja, fecha_corte, id_us) "
                                         + "VALUES (?, 0, ?, datetime('now','localtime'), ?)";
                        try (PreparedStatement psInsert = con.prepareStatement(insertSql)) {
                            psInsert.setDouble(1, totalInicio);
                            psInsert.setDouble(2, totalInicio);
                            psInsert.setInt(3, id_usuario);
                            psInsert.executeUpdate();
                        }
                        JOptionPane.showMessageDialog(this, "Registro de corte de caja creado correctamente.");
                    }
                }
            }
            // Reached on every path that did not return early, including when the amount prompt
            // was cancelled.
            abrirSistema();
        } catch (SQLException e) {
            JOptionPane.showMessageDialog(this, "Error al verificar o insertar el corte de caja: " + e.getMessage());
        }
    }

    /**
     * Lays out the frame with absolute coordinates. The left panel spans x 0 to 390 and the
     * sign-in panel x 390 to 760, both 490 high. Moving a component means editing its
     * AbsoluteConstraints. Each image is loaded from the classpath, and getResource returns null
     * for a missing path, so ImageIcon construction fails while the frame is built.
     */
    @SuppressWarnings("unchecked")

    private void initComponents() {

        jCheckBox1 = new JCheckBox();
        jPanel2 = new JPanel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        txtCorreo = new JTextField();
        txtPass = new JPasswordField();
        btnIniciar = new JButton();
        jLabel1 = new JLabel();
        jLabel10 = new JLabel();
        jCheckBox2 = new JCheckBox();
        jPanel1 = new JPanel();
        jLabel9 = new JLabel();
        jLabel5 = new JLabel();

        jCheckBox1.setText("jCheckBox1");

        // Closing this frame ends the whole application. Hiding it in abrirSistema does not
        // trigger this.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setLocation(new Point(0, 0));
        setResizable(false);
        getContentPane().setLayout(new AbsoluteLayout());

        jPanel2.setBackground(new Color(255, 255, 255));
        jPanel2.setBorder(BorderFactory.createTitledBorder(null, "Iniciar Sesión", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Poppins", 1, 18), new Color(51, 51, 51))); // NOI18N
        jPanel2.setLayout(new AbsoluteLayout());

        jLabel2.setIcon(new ImageIcon(getClass().getResource("/Img/bloqueo-de-usuario.png"))); // NOI18N
        jPanel2.add(jLabel2, new AbsoluteConstraints(140, 40, -1, -1));

        jLabel3.setBackground(new Color(0, 0, 0));
        jLabel3.setFont(new Font("Poppins", 3, 18));
        jLabel3.setForeground(new Color(51, 204, 255));
        jLabel3.setText("Usuario");
        jPanel2.add(jLabel3, new AbsoluteConstraints(160, 160, -1, 30));

        jLabel4.setBackground(new Color(0, 0, 0));
        jLabel4.setFont(new Font("Poppins", 3, 18));
        jLabel4.setForeground(new Color(51, 204, 255));
        jLabel4.setText("Contraseña");
        jPanel2.add(jLabel4, new AbsoluteConstraints(140, 250, -1, 30));

        txtCorreo.setFont(new Font("Poppins", 0, 14));
        txtCorreo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                txtCorreoActionPerformed(evt);
            }
        });
        txtCorreo.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                txtCorreoKeyPressed(evt);
            }
        });
        jPanel2.add(txtCorreo, new AbsoluteConstraints(50, 190, 260, 40));

        txtPass.setFont(new Font("Poppins", 0, 14));
        txtPass.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                txtPassActionPerformed(evt);
            }
        });
        txtPass.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                txtPassKeyPressed(evt);
            }
        });
        jPanel2.add(txtPass, new AbsoluteConstraints(50, 280, 260, 40));

        btnIniciar.setBackground(new Color(51, 204, 255));
        btnIniciar.setFont(new Font("Poppins", 0, 14));
        btnIniciar.setForeground(new Color(0, 0, 0));
        btnIniciar.setIcon(new ImageIcon(getClass().getResource("/Img/entrar.png"))); // NOI18N
        btnIniciar.setText("Login");
        btnIniciar.setBorderPainted(false);
        btnIniciar.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        btnIniciar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnIniciarActionPerformed(evt);
            }
        });
        jPanel2.add(btnIniciar, new AbsoluteConstraints(120, 380, 110, 34));

        jLabel1.setIcon(new ImageIcon(getClass().getResource("/Img/usuario (3).png"))); // NOI18N
        jPanel2.add(jLabel1, new AbsoluteConstraints(120, 160, 30, 30));

        jLabel10.setIcon(new ImageIcon(getClass().getResource("/Img/cerrar (1).png"))); // NOI18N
        jPanel2.add(jLabel10, new AbsoluteConstraints(100, 250, 30, 30));

        jCheckBox2.setForeground(new Color(0, 0, 0));
        jCheckBox2.setText("Mostrar Contraseña");
        jCheckBox2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBox2ActionPerformed(evt);
            }
        });
        jPanel2.add(jCheckBox2, new AbsoluteConstraints(120, 330, -1, -1));

        getContentPane().add(jPanel2, new AbsoluteConstraints(390, 0, 370, 490));

        jPanel1.setBackground(new Color(255, 255, 255));
        jPanel1.setLayout(new AbsoluteLayout());

        jLabel9.setBackground(new Color(0, 0, 0));
        jLabel9.setFont(new Font("Poppins", 3, 14));
        jLabel9.setForeground(new Color(0, 0, 0));
        jLabel9.setText("Desarrollado por: Estudio Demo by Juan Ejemplo");
        jPanel1.add(jLabel9, new AbsoluteConstraints(30, 360, -1, 89));

        jLabel5.setIcon(new ImageIcon(getClass().getResource("/Img/NextVenta2.png"))); // NOI18N
        jPanel1.add(jLabel5, new AbsoluteConstraints(60, 80, 300, 280));

        getContentPane().add(jPanel1, new AbsoluteConstraints(0, 0, 390, 490));

        pack();
    }

    private void btnIniciarActionPerformed(ActionEvent evt) {

       validar();
    }

    private void txtCorreoActionPerformed(ActionEvent evt) {
        
    }

    private void txtPassActionPerformed(ActionEvent evt) {
       
    }

    /**
     * Enter in the user field only moves focus to the password field; it does not submit.
     */
    private void txtCorreoKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            txtPass.requestFocus();
        }
    }

    /**
     * Enter in the password field goes through doClick, so it follows exactly the same path as
     * pressing the button.
     */
    private void txtPassKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            btnIniciar.doClick();
        }
    }

    /**
     * Echo character 0 makes the field show plain text. Unchecking sets a bullet explicitly, which
     * may differ from the look and feel's original echo character.
     */
    private void jCheckBox2ActionPerformed(ActionEvent evt) {
        if (jCheckBox2.isSelected()) {
            txtPass.setEchoChar((char) 0);
        } else {
            txtPass.setEchoChar('•');
        }
    }

    /**
     * Components created by initComponents; they are null until it runs.
     */
    private JButton btnIniciar;
    private JCheckBox jCheckBox1;
    private JCheckBox jCheckBox2;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel9;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JTextField txtCorreo;
    private JPasswordField txtPass;
    // End of variables declaration   
}
