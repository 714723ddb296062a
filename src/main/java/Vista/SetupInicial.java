/*
 * Runs the first-launch setup window with two tabs: one creates the business locally and registers
 * it in the cloud, and the other restores an existing business from the cloud with a licence, or
 * first looks that licence up by email. Each button handler checks its input on the Swing event
 * thread, disables its button, and passes the slow database, cloud or mail work to a named
 * background thread. Results come back through SwingUtilities.invokeLater, and progreso queues its
 * own label updates so worker threads can call it directly. The restore tab's licence field is
 * shared state: the email lookup fills it so the user can then press Restore. A successful
 * creation ends in completarSetup, which opens Login, while a successful restore restarts the
 * application; both paths set setupCompletado.
 */
package Vista;

import Modelo.ConexionUniversal;
import Modelo.EmailSender;
import Modelo.EmpresaCloudManager;
import Modelo.LicenciaManager;
import Modelo.LoginDAO;
import Modelo.MySQLConexion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.PreparedStatement;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * ─────────────────────────────────────────────────────────────────────────────
 * SetupInicial — pantalla de primera ejecución (solo tabs, compacto)
 *
 * TAB 1 — Nueva empresa:
 *   · Datos de empresa + usuario admin
 *   · Registra y activa respaldo en nube automáticamente
 *   · Muestra licencia generada + botón WhatsApp para enviarla a Soporte
 *
 * TAB 2 — Restaurar con licencia:
 *   · PARTE A: pega licencia conocida → restaura en esta máquina
 *   · PARTE B: ingresa correo → encuentra licencia en nube → coloca en A
 * ─────────────────────────────────────────────────────────────────────────────
 */
public class SetupInicial extends JFrame {

    /**
     * Becomes true only when creation finishes through completarSetup or when a restore succeeds.
     */
    private boolean setupCompletado = false;

    // ── Tab 1: Nueva empresa ──────────────────────────────────────────────────
    private JTextField     txtNegocio, txtRfc, txtDireccion;
    private JTextField     txtCorreo, txtUsuario;
    private JPasswordField txtPass, txtConfirmar;
    /**
     * Switches plain-text display for both password fields at once.
     */
    private JCheckBox      chkMostrar;
    private JButton        btnCrear;
    /**
     * Status line for the creation flow, written only through progreso.
     */
    private JLabel         lblProgresoCrear;
    /**
     * Stays empty until a successful cloud registration, then shows the generated licence.
     */
    private JLabel         lblLicenciaGen;

    // ── Tab 2: Restaurar ──────────────────────────────────────────────────────
    private JTextField txtLicencia;
    /**
     * Email used by the licence lookup; the licence it finds is written into txtLicencia, not
     * here.
     */
    private JTextField txtCorreoRestore;
    /**
     * Disabled during a restore and re-enabled only on failure, since success closes the window
     * and calls reiniciarApp.
     */
    private JButton    btnRestaurar;
    /**
     * Disabled while a lookup or mail send runs, and re-enabled when either one ends.
     */
    private JButton    btnEnviarCorreo;
    /**
     * Shared status line for both the restore flow and the email lookup, so whichever flow writes
     * last is what the user sees.
     */
    private JLabel     lblProgresoRestore;

    // ─────────────────────────────────────────────────────────────────────────

    public SetupInicial() {
        setTitle("Bienvenido a NextVenta");
        // A missing icon resource makes this throw; the exception is swallowed and the window
        // keeps the default icon.
        try { setIconImage(new ImageIcon(getClass().getResource("/Img/NextVenta1.png")).getImage()); }
        catch (Exception ignored) {}
        buildUI();
        // Fixed 920×640 size; the 390 px image panel on the left leaves about 530 px for the
        // header and tabs.
        setSize(920, 640);
        setResizable(false);
        // Closing is intercepted: the listener below asks for confirmation and exits the whole JVM
        // on Yes, and on No the window stays open because nothing else closes it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setLocationRelativeTo(null);
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                int r = JOptionPane.showConfirmDialog(SetupInicial.this,
                        "¿Salir sin configurar el sistema?\nSe cerrará la aplicación.", "Salir", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (r == JOptionPane.YES_OPTION) System.exit(0);
            }
        });
    }

    public boolean isSetupCompletado() { return setupCompletado; }

    // ── UI principal — solo tabs ──────────────────────────────────────────────
    private void buildUI() {
        Font bold14 = new Font("Poppins", Font.BOLD, 14);
        Font bold12 = new Font("Poppins", Font.BOLD, 12);
        Font f12    = new Font("Poppins", Font.PLAIN, 12);
        Font f11    = new Font("Poppins", Font.PLAIN, 11);
        Font f10    = new Font("Poppins", Font.PLAIN, 10);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Color.WHITE);
        setContentPane(root);

        // ── Panel izquierdo: imagen ───────────────────────────────────────
        JPanel imgPanel = new JPanel(new BorderLayout()) {
            // The background image is loaded from the classpath on every repaint and stretched to
            // the panel's current size; if it cannot be loaded, the panel stays plain white.
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                try {
                    ImageIcon ico = new ImageIcon(getClass().getResource("/Img/PresentacionNextVenta.png"));
                    g.drawImage(ico.getImage(), 0, 0, getWidth(), getHeight(), this);
                } catch (Exception ignored) {}
            }
        };
        imgPanel.setPreferredSize(new Dimension(390, 570));
        root.add(imgPanel, BorderLayout.WEST);

        // ── Panel derecho: header + tabs ──────────────────────────────────
        JPanel right = new JPanel(new BorderLayout());
        right.setBackground(Color.WHITE);

        // Null layout: the title and subtitle are placed by absolute bounds inside a band 56 px
        // high.
        JPanel header = new JPanel(null);
        header.setBackground(new Color(25, 55, 120));
        header.setPreferredSize(new Dimension(530, 56));
        JLabel lblTit = new JLabel("Configuración inicial del sistema");
        lblTit.setFont(bold14); lblTit.setForeground(Color.WHITE);
        lblTit.setBounds(14, 8, 500, 22);
        header.add(lblTit);
        JLabel lblSub = new JLabel("Crea tu empresa o recupera tus datos desde la nube");
        lblSub.setFont(f10); lblSub.setForeground(new Color(180, 200, 255));
        lblSub.setBounds(14, 32, 500, 16);
        header.add(lblSub);
        right.add(header, BorderLayout.NORTH);

        JTabbedPane tabs = new JTabbedPane();
        tabs.setFont(bold12);
        tabs.setBackground(Color.WHITE);
        right.add(tabs, BorderLayout.CENTER);
        root.add(right, BorderLayout.CENTER);

        // Each builder assigns the instance fields that the action handlers read, so both tabs are
        // built here before the frame can be shown.
        tabs.addTab("  Nueva empresa  ",    buildTabNueva(bold12, f12, f11));
        tabs.addTab("  Restaurar empresa  ", buildTabRestore(bold12, f12, f11, f10));
    }

    // ── TAB 1 — Nueva empresa ─────────────────────────────────────────────────
    private JPanel buildTabNueva(Font bold12, Font f12, Font f11) {
        // Absolute layout: every component is placed by explicit bounds, so adding a row means
        // shifting every y value below it.
        JPanel p = new JPanel(null);
        p.setBackground(Color.WHITE);
        // Labels start at x 14 and are 172 px wide, and fields start at x 190 and are 300 px wide.
        // Each row moves y down by 44, so the seven rows sit at y 12, 56, 100, 144, 188, 232 and
        // 276.
        int y=12, lx=14, lw=172, fx=190, fw=300, gap=44;

        lbl(p,"Nombre del negocio:", bold12, lx, y, lw);
        txtNegocio = field(p, f12, fx, y, fw); y+=gap;
        lbl(p,"RFC:",                bold12, lx, y, lw);
        txtRfc = field(p, f12, fx, y, fw);      y+=gap;
        lbl(p,"Dirección:",          bold12, lx, y, lw);
        txtDireccion = field(p, f12, fx, y, fw); y+=gap;
        lbl(p,"Correo del administrador:", bold12, lx, y, lw);
        txtCorreo = field(p, f12, fx, y, fw);   y+=gap;
        lbl(p,"Nombre de usuario:",  bold12, lx, y, lw);
        txtUsuario = field(p, f12, fx, y, fw);  y+=gap;
        lbl(p,"Contraseña:",         bold12, lx, y, lw);
        txtPass = pass(p, f12, fx, y, fw);      y+=gap;
        lbl(p,"Confirmar contraseña:", bold12, lx, y, lw);
        // Smaller step after the last field: y goes 276 + 36 = 312 for the checkbox, then 342 for
        // the info text, 384 for the button, 426 for the progress line and 448 for the licence
        // line.
        txtConfirmar = pass(p, f12, fx, y, fw); y+=36;

        chkMostrar = new JCheckBox("  Mostrar contraseña");
        chkMostrar.setFont(f11); chkMostrar.setOpaque(false);
        chkMostrar.setBounds(fx, y, fw, 22);
        chkMostrar.addActionListener(e -> togglePass());
        p.add(chkMostrar); y+=30;

        JLabel info = new JLabel("<html><b>💡</b> Se registrará la empresa en la nube y recibirás una"
                + " <b>licencia única</b> para recuperar tus datos si este equipo se daña.</html>");
        info.setFont(f11); info.setForeground(new Color(40, 70, 160));
        info.setBounds(lx, y, 490, 34); p.add(info); y+=42;

        btnCrear = btn(p, "✔ Crear empresa y activar respaldo", new Color(0, 120, 60), lx, y, 490, 34);
        btnCrear.addActionListener(e -> ejecutarCrear()); y+=42;

        lblProgresoCrear = new JLabel("");
        lblProgresoCrear.setFont(f11); lblProgresoCrear.setBounds(lx, y, 490, 18);
        p.add(lblProgresoCrear); y+=22;

        // Licencia generada — se llena al completar
        lblLicenciaGen = new JLabel("");
        // Monospaced font so the generated licence reads character by character.
        lblLicenciaGen.setFont(new Font("Monospaced", Font.BOLD, 11));
        lblLicenciaGen.setForeground(new Color(0, 120, 60));
        lblLicenciaGen.setBounds(lx, y, 490, 18);
        p.add(lblLicenciaGen);

        return p;
    }

    // ── TAB 2 — Restaurar ─────────────────────────────────────────────────────
    private JPanel buildTabRestore(Font bold12, Font f12, Font f11, Font f10) {

        // Same absolute layout as the first tab, with y moved down by hand after each component.
        JPanel p = new JPanel(null);
        p.setBackground(Color.WHITE);
        int y = 14;

        // ── PARTE A: Restaurar con licencia conocida ──────────────────────
        lbl(p, "Restaurar con licencia", bold12, 14, y, 490); y += 22;

        JLabel dLic = new JLabel("<html>Ingresa la <b>licencia</b> que recibiste al registrar la empresa.</html>");
        dLic.setFont(f11); dLic.setForeground(new Color(50, 50, 80));
        dLic.setBounds(14, y, 490, 18); p.add(dLic); y += 22;

        txtLicencia = new JTextField();
        txtLicencia.setFont(new Font("Monospaced", Font.PLAIN, 13));
        // A rounded-corner hint that only a look-and-feel honouring this client property applies;
        // otherwise it has no effect.
        txtLicencia.putClientProperty("JComponent.roundRect", true);
        txtLicencia.setBounds(14, y, 370, 30);
        p.add(txtLicencia); y += 32;

        // Static example text only; ejecutarRestore rejects an empty licence and does no format
        // check.
        JLabel hint = new JLabel("Ej: AEE35D3DF8866404B54F24E3F5D97F66");
        hint.setFont(f10); hint.setForeground(new Color(150, 150, 170));
        hint.setBounds(14, y, 400, 16); p.add(hint); y += 20;

        btnRestaurar = btn(p, "⬇ Restaurar empresa", new Color(0, 100, 180), 14, y, 200, 30);
        btnRestaurar.addActionListener(e -> ejecutarRestore()); y += 44;

        // Separador
        JSeparator s1 = new JSeparator(); s1.setBounds(14, y, 490, 2); p.add(s1); y += 6;

        JLabel or = new JLabel("— o si no recuerdas tu licencia —");
        or.setFont(new Font("Poppins", Font.ITALIC, 11));
        or.setForeground(new Color(120, 120, 140));
        or.setHorizontalAlignment(SwingConstants.CENTER);
        or.setBounds(14, y, 490, 18); p.add(or); y += 20;

        // Separador
        JSeparator s2 = new JSeparator(); s2.setBounds(14, y, 490, 2); p.add(s2); y += 10;

        // ── PARTE B: Recuperar licencia por correo ────────────────────────
        lbl(p, "Recuperar licencia por correo electrónico", bold12, 14, y, 490); y += 22;

        JLabel dCor = new JLabel("<html>Ingresa el correo con el que registraste la empresa.<br>"
                + "Validamos en la nube y te enviamos la licencia.</html>");
        dCor.setFont(f11); dCor.setForeground(new Color(50, 50, 80));
        dCor.setBounds(14, y, 490, 34); p.add(dCor); y += 38;

        // Built with the shared field helper, so it gets the same 30 px height and rounded hint as
        // the creation fields.
        txtCorreoRestore = field(p, f12, 14, y, 370); y += 38;

        btnEnviarCorreo = btn(p, "📧 Enviar licencia al correo", new Color(160, 60, 0), 14, y, 230, 30);
        btnEnviarCorreo.addActionListener(e -> ejecutarEnvioCorreo()); y += 38;

        // Advertencia
        JLabel warn = new JLabel("<html><b>⚠</b> Al restaurar, los datos locales son reemplazados. "
                + "La app se reinicia al terminar.</html>");
        warn.setFont(f10); warn.setForeground(new Color(140, 70, 0));
        warn.setBounds(14, y, 490, 28); p.add(warn); y += 32;

        lblProgresoRestore = new JLabel("");
        lblProgresoRestore.setFont(f11); lblProgresoRestore.setBounds(14, y, 490, 18);
        p.add(lblProgresoRestore);

        return p;
    }

    // ── Lógica: crear nueva empresa ───────────────────────────────────────────
    private void ejecutarCrear() {
        // Every input is trimmed, and the email is also lowercased so the stored admin email does
        // not depend on how it was typed.
        String negocio   = txtNegocio.getText().trim();
        String rfc       = txtRfc.getText().trim();
        String direccion = txtDireccion.getText().trim();
        String correo    = txtCorreo.getText().trim().toLowerCase();
        String usuario   = txtUsuario.getText().trim();
        // Passwords are trimmed too, so leading and trailing spaces are dropped before both the
        // match check and hashing.
        String pass      = new String(txtPass.getPassword()).trim();
        String confirm   = new String(txtConfirmar.getPassword()).trim();

        // Only name, email, user and password are required; RFC and address may stay empty and are
        // then stored as empty strings.
        if (negocio.isEmpty()||correo.isEmpty()||usuario.isEmpty()||pass.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Todos los campos son obligatorios.",
                    "Datos incompletos", JOptionPane.WARNING_MESSAGE); return;
        }
        // A mismatch clears both password fields and puts focus back on the first, so the user
        // retypes both.
        if (!pass.equals(confirm)) {
            JOptionPane.showMessageDialog(this, "Las contraseñas no coinciden.",
                    "Contraseña incorrecta", JOptionPane.WARNING_MESSAGE);
            txtPass.setText(""); txtConfirmar.setText(""); txtPass.requestFocus(); return;
        }
        // Length is checked after trimming, so "  abc12  " becomes "abc12", counts as 5 characters
        // and is rejected.
        if (pass.length() < 6) {
            JOptionPane.showMessageDialog(this, "La contraseña debe tener al menos 6 caracteres.",
                    "Contraseña muy corta", JOptionPane.WARNING_MESSAGE); return;
        }

        // Disabled before the worker starts so a second click cannot launch a parallel creation.
        btnCrear.setEnabled(false);
        progreso(lblProgresoCrear, "Guardando datos de la empresa…", false);

        // Everything below runs off the event thread. Any exception from the database steps or the
        // cloud calls jumps to the catch, and the steps that already ran stay written.
        new Thread(() -> {
            try {
                // 1. config
                try (java.sql.Connection con = ConexionUniversal.getConnection();
                     PreparedStatement ps = con.prepareStatement(
                             "UPDATE config SET nombre=?, ruc=?, direccion=? WHERE id=1")) {
                    // Updates the config row with id 1; if that row does not exist, zero rows
                    // change and no error is raised.
                    ps.setString(1, negocio); ps.setString(2, rfc); ps.setString(3, direccion);
                    ps.executeUpdate();
                }
                progreso(lblProgresoCrear, "Creando usuario administrador…", false);

                // 2. usuario
                try (java.sql.Connection con = ConexionUniversal.getConnection();
                     PreparedStatement ps = con.prepareStatement(
                             "INSERT OR IGNORE INTO usuarios (nombre,correo,pass,rol) VALUES(?,?,?,?)")) {
                    // INSERT OR IGNORE skips a row that violates a constraint without throwing, so
                    // a conflicting user does not stop the flow and the existing row is kept.
                    ps.setString(1, usuario); ps.setString(2, correo);
                    // Only the SHA-256 hash from LoginDAO is stored for the password, and the role
                    // is always Administrador.
                    ps.setString(3, LoginDAO.sha256(pass)); ps.setString(4, "Administrador");
                    ps.executeUpdate();
                }
                progreso(lblProgresoCrear, "Registrando licencia de máquina…", false);
                // Runs after the local writes and before any cloud call, so the machine is
                // registered even if the cloud step later fails.
                LicenciaManager.registrarMaquinaActual();

                // 3. registrar empresa y activar respaldo en nube
                progreso(lblProgresoCrear, "Conectando a la nube…", false);
                // Loads the cloud connection settings from configuration before activarRespaldo
                // uses them.
                MySQLConexion.cargarDesdeConfig();
                // Each progress message from the cloud manager is passed through progreso, which
                // queues it onto the event thread.
                String resultado = EmpresaCloudManager.activarRespaldo(msg -> progreso(lblProgresoCrear, msg, false));
                // Success is recognised only by the returned text starting with the check-mark
                // character; null or any other prefix counts as failure.
                boolean cloudOk = resultado != null && resultado.startsWith("✅");
                // A non-blank licence is also required below, so a blank one sends the flow to the
                // offline branch even when activation reported success.
                String licencia = EmpresaCloudManager.getLicencia();

                SwingUtilities.invokeLater(() -> {
                    btnCrear.setEnabled(true);
                    if (cloudOk && licencia != null && !licencia.trim().isEmpty()) {
                        progreso(lblProgresoCrear, "✅ Empresa registrada. Pendiente de activación.", false);
                        lblLicenciaGen.setText("Licencia: " + licencia);
                        // Mostrar diálogo con licencia y botón WhatsApp
                        mostrarDialogoLicenciaGenerada(negocio, licencia);
                        // Runs only after the licence dialog is closed, because setVisible on a
                        // modal dialog blocks this event-thread callback until then.
                        completarSetup();
                    } else {
                        // Error de nube — ofrecer continuar sin respaldo
                        progreso(lblProgresoCrear, "⚠ Creado localmente. Sin respaldo en nube.", false);
                        // Offline fallback: Yes finishes setup without cloud backup, and No keeps
                        // the window open for a retry while the local data stays saved.
                        int opt = JOptionPane.showConfirmDialog(this,
                                "La empresa se creó pero no se conectó a la nube.\n\n"
                                + "Puedes continuar sin respaldo y activarlo luego\ndesde el botón ☁ (usuario Soporte).\n\n"
                                + "¿Continuar sin respaldo?",
                                "Sin conexión a la nube", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                        if (opt == JOptionPane.YES_OPTION) completarSetup();
                        else btnCrear.setEnabled(true);
                    }
                });

            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> {
                    btnCrear.setEnabled(true);
                    // The exception message is shown in red, and the button is re-enabled so the
                    // user can try again.
                    progreso(lblProgresoCrear, "❌ Error: " + ex.getMessage(), true);
                });
            }
        }, "SetupCrear").start();
    }

    // ── Lógica: restaurar con licencia (Parte A) ──────────────────────────────
    private void ejecutarRestore() {
        String lic = txtLicencia.getText().trim();
        if (lic.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Ingresa la licencia antes de continuar.",
                    "Licencia requerida", JOptionPane.WARNING_MESSAGE);
            txtLicencia.requestFocus(); return;
        }
        // Confirmation comes before the button is disabled, so cancelling leaves the tab as it
        // was.
        int conf = JOptionPane.showConfirmDialog(this,
                "Se descargarán todos los datos de tu empresa desde la nube.\n"
                + "Al finalizar el sistema se reiniciará automáticamente.\n\n¿Continuar?",
                "Confirmar restauración", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (conf != JOptionPane.YES_OPTION) return;

        btnRestaurar.setEnabled(false);
        progreso(lblProgresoRestore, "Conectando a la nube…", false);
        // Cloud settings are loaded on the event thread before the worker starts.
        MySQLConexion.cargarDesdeConfig();

        new Thread(() -> {
            // Blocking cloud download on the worker thread, using the licence exactly as typed
            // after trimming.
            boolean ok = EmpresaCloudManager.restaurarDesdeMySQL(
                    msg -> progreso(lblProgresoRestore, msg, false), lic);
            SwingUtilities.invokeLater(() -> {
                if (ok) {
                    progreso(lblProgresoRestore, "✅ Datos restaurados.", false);
                    JOptionPane.showMessageDialog(this,
                            "✅  Datos restaurados correctamente.\n\nEl sistema se reiniciará ahora automáticamente.",
                            "Restauración exitosa", JOptionPane.INFORMATION_MESSAGE);
                    // On success the steps run in this order: mark the database configured, set
                    // the flag, close this window, then restart the application.
                    ConexionUniversal.marcarBDConfigurada();
                    setupCompletado = true;
                    dispose();
                    ConexionUniversal.reiniciarApp();
                } else {
                    // The failure reason comes from the cloud manager's sync state and is shown in
                    // both the label and the error dialog.
                    progreso(lblProgresoRestore, "❌ " + EmpresaCloudManager.getEstadoSync(), true);
                    btnRestaurar.setEnabled(true);
                    JOptionPane.showMessageDialog(this,
                            "No se pudo restaurar:\n" + EmpresaCloudManager.getEstadoSync()
                            + "\n\nVerifica la licencia y tu conexión a internet.",
                            "Error de restauración", JOptionPane.ERROR_MESSAGE);
                }
            });
        }, "SetupRestore").start();
    }

    // ── Lógica: enviar licencia al correo (Parte B) ────────────────────────────
    private void ejecutarEnvioCorreo() {
        String correo = txtCorreoRestore.getText().trim();
        // A minimal check: any non-empty text containing '@' passes, so "a@b" is accepted and
        // "user.example" is rejected.
        if (correo.isEmpty() || !correo.contains("@")) {
            JOptionPane.showMessageDialog(this, "Ingresa un correo electrónico válido.",
                    "Correo requerido", JOptionPane.WARNING_MESSAGE);
            txtCorreoRestore.requestFocus(); return;
        }

        btnEnviarCorreo.setEnabled(false);
        progreso(lblProgresoRestore, "Buscando empresa en la nube…", false);
        // Unlike creation, the email is not lowercased here, so the lookup receives it as typed
        // after trimming.
        MySQLConexion.cargarDesdeConfig();

        new Thread(() -> {
            // Buscar licencia por correo en la nube
            String[] datos = EmpresaCloudManager.buscarLicenciaPorCorreo(correo);
            SwingUtilities.invokeLater(() -> {
                // A match must have at least two entries, with index 0 the licence and index 1 the
                // business name; null or a shorter array counts as not found.
                if (datos != null && datos.length >= 2) {
                    String licencia = datos[0];
                    String nombreEmp = datos[1];
                    // Colocar licencia en el campo A automáticamente
                    txtLicencia.setText(licencia);

                    // Intentar enviar por correo en background
                    new Thread(() -> {
                        // Mail goes out on a second worker so the event thread stays free; if
                        // EmailSender is not configured, && stops there and enviarLicencia is
                        // never called.
                        boolean enviado = EmailSender.estaConfigurado()
                                && EmailSender.enviarLicencia(correo, nombreEmp, licencia);
                        SwingUtilities.invokeLater(() -> {
                            // The button is re-enabled only after the send attempt ends, whether
                            // it succeeded or not.
                            btnEnviarCorreo.setEnabled(true);
                            if (enviado) {
                                progreso(lblProgresoRestore, "✅ Licencia encontrada y enviada a " + correo, false);
                                JOptionPane.showMessageDialog(this,
                                        "✅  Licencia encontrada:\n\n"
                                        + licencia + "\n\n"
                                        + "Se colocó arriba y se envió a: " + correo + "\n\n"
                                        + "Haz clic en \"Restaurar empresa\" para continuar.",
                                        "Licencia encontrada", JOptionPane.INFORMATION_MESSAGE);
                            } else {
                                // El correo no está configurado o falló — mostrar la licencia manualmente
                                progreso(lblProgresoRestore, "✅ Licencia encontrada y colocada arriba.", false);
                                // Fallback when sending is skipped or fails: the licence is shown
                                // in the dialog and is already in the restore field.
                                JOptionPane.showMessageDialog(this,
                                        "✅  Empresa encontrada: " + nombreEmp + "\n\n"
                                        + "Tu licencia es:\n\n" + licencia + "\n\n"
                                        + "Ya se colocó en el campo de arriba.\n"
                                        + "Haz clic en \"Restaurar empresa\" para continuar.",
                                        "Licencia encontrada", JOptionPane.INFORMATION_MESSAGE);
                            }
                        });
                    }, "SendLicEmail").start();

                } else {
                    progreso(lblProgresoRestore, "❌ No se encontró ninguna empresa con ese correo.", true);
                    btnEnviarCorreo.setEnabled(true);
                    JOptionPane.showMessageDialog(this,
                            "No se encontró ninguna empresa registrada con:\n" + correo + "\n\n"
                            + "Verifica que sea el correo usado al crear la empresa.",
                            "Correo no encontrado", JOptionPane.WARNING_MESSAGE);
                }
            });
        }, "BuscarLicCorreo").start();
    }

    // ── Diálogo con licencia generada + botón WhatsApp ────────────────────────
    private void mostrarDialogoLicenciaGenerada(String negocio, String licencia) {
        // The message is URL-encoded as UTF-8, so spaces become '+' and accented characters become
        // percent escapes. If encoding throws, the text is left empty and the link opens with no
        // prefilled message.
        String msgWA;
        try {
            msgWA = java.net.URLEncoder.encode(
                "Hola, acabo de registrar NextVenta. "
                + "Negocio: " + negocio + ". "
                + "Mi licencia es: " + licencia + ". "
                + "Por favor actívala.",
                "UTF-8");
        } catch (Exception e) { msgWA = ""; }
        // WhatsApp chat link for support, carrying the encoded message as its text parameter.
        final String waUrl = "https://wa.me/525550000000?text=" + msgWA;

        // Modal dialog, so the caller blocks until it is closed.
        JDialog dlg = new JDialog(this, "Registro completado", true);
        dlg.setSize(480, 300);
        dlg.setLocationRelativeTo(this);
        dlg.setLayout(new BorderLayout(10, 10));
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // HTML label with center and br tags, so the message is centered and broken into lines.
        JLabel msg = new JLabel("<html><center>"
                + "<br><b>¡Registro exitoso!</b><br><br>"
                + "Tu empresa fue registrada. Para activar el sistema<br>"
                + "envía tu licencia a Soporte por WhatsApp.<br><br>"
                + "<b>Licencia: " + licencia + "</b><br><br>"
                + "<small>⚠ Guarda este código. Lo necesitarás para recuperar tus datos.</small>"
                + "</center></html>");
        msg.setHorizontalAlignment(SwingConstants.CENTER);
        dlg.add(msg, BorderLayout.CENTER);

        JPanel btns = new JPanel(new FlowLayout());
        JButton btnWA = new JButton("Enviar licencia por WhatsApp a Soporte");
        btnWA.setBackground(new Color(37, 211, 102));
        btnWA.setForeground(Color.WHITE);
        btnWA.setFont(new Font("Poppins", Font.BOLD, 12));
        btnWA.setBorderPainted(false);
        btnWA.setCursor(new Cursor(Cursor.HAND_CURSOR));
        btnWA.addActionListener(e -> {
            // Opens the link in the default browser; if the desktop cannot browse or the URI is
            // rejected, a dialog tells the user to message the support number by hand.
            try { java.awt.Desktop.getDesktop().browse(new java.net.URI(waUrl)); }
            catch (Exception ex) {
                JOptionPane.showMessageDialog(dlg, "Abre WhatsApp al +52 555 000 0000");
            }
        });
        JButton btnCerrar = new JButton("Cerrar");
        btnCerrar.addActionListener(e -> dlg.dispose());
        btns.add(btnWA); btns.add(btnCerrar);
        dlg.add(btns, BorderLayout.SOUTH);
        dlg.setVisible(true);
    }

    // ── Completar setup — abre Login ──────────────────────────────────────────
    private void completarSetup() {
        // Shared end of the creation flow: mark the database configured, set the flag, then
        // replace this window with a new Login window.
        ConexionUniversal.marcarBDConfigurada();
        setupCompletado = true;
        dispose();
        Login login = new Login();
        login.setVisible(true);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────
    private void togglePass() {
        // An echo char of 0 makes a JPasswordField show its text as typed; otherwise both fields
        // mask it with a bullet glyph.
        char echo = chkMostrar.isSelected() ? (char)0 : '\u25CF';
        txtPass.setEchoChar(echo); txtConfirmar.setEchoChar(echo);
    }

    private void progreso(JLabel lbl, String msg, boolean error) {
        // Always posts the update with invokeLater, even when called on the event thread, so
        // worker threads can call it and updates apply in the order they were posted.
        SwingUtilities.invokeLater(() -> {
            lbl.setText(msg);
            // Red for errors, dark grey-blue for normal progress.
            lbl.setForeground(error ? Color.RED : new Color(60, 60, 80));
        });
    }

    private void lbl(JPanel p, String txt, Font f, int x, int y, int w) {
        // The label is moved 5 px down so its 22 px height sits roughly centered beside a 30 px
        // field placed at the same y.
        JLabel l = new JLabel(txt); l.setFont(f); l.setBounds(x, y+5, w, 22); p.add(l);
    }

    private JTextField field(JPanel p, Font f, int x, int y, int w) {
        JTextField tf = new JTextField(); tf.setFont(f);
        tf.putClientProperty("JComponent.roundRect", true);
        // Fixed 30 px height; the caller supplies x, y and width, and the field is added to the
        // panel before being returned.
        tf.setBounds(x, y, w, 30); p.add(tf); return tf;
    }

    private JPasswordField pass(JPanel p, Font f, int x, int y, int w) {
        JPasswordField pf = new JPasswordField(); pf.setFont(f);
        pf.putClientProperty("JComponent.roundRect", true);
        // Same setup as field, so password rows match the text rows in height and style.
        pf.setBounds(x, y, w, 30); p.add(pf); return pf;
    }

    private JButton btn(JPanel p, String txt, Color bg, int x, int y, int w, int h) {
        // White text on the given colour, with no border or focus ring; the caller attaches the
        // action listener.
        JButton b = new JButton(txt); b.setBackground(bg); b.setForeground(Color.WHITE);
        b.setBorderPainted(false); b.setFocusPainted(false);
        b.setCursor(new Cursor(Cursor.HAND_CURSOR)); b.setBounds(x, y, w, h);
        p.add(b); return b;
    }
}
