/*
 * Drives company creation, login and the main window through Swing, starting every test from a
 * fresh local database whose cloud is unreachable. Forms are filled by setting private fields
 * through reflection on the event thread. The button is then clicked asynchronously, and a
 * Dialogos instance answers and records the dialogs that follow. Each test then checks both the
 * messages seen and the rows left in the local database.
 */
package pruebas;

import Modelo.LicenciaManager;
import Modelo.LoginDAO;
import Vista.Cortes_caja;
import Vista.Login;
import Vista.SetupInicial;
import Vista.Sistema;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static pruebas.Entorno.*;

/** Nueva empresa (SetupInicial), inicio de sesión y ventana principal. */
class LoginTest {

    @BeforeEach
    void base() throws Exception { baseNueva(); }

    /** Abre SetupInicial, llena "Nueva empresa" y pulsa el botón de crear. */
    static void nuevaEmpresa(String correo, String usuario, String pass, String confirmar) throws Exception {
        SetupInicial s = enEdt(() -> { SetupInicial v = new SetupInicial(); v.setVisible(true); return v; });
        // All fields are set in one event-thread call before the click, so the handler sees the
        // complete form. The caller must wait for the outcome itself.
        enEdt(() -> {
            ((JTextField) campo(s, "txtNegocio")).setText("Taller Prueba");
            ((JTextField) campo(s, "txtRfc")).setText("RFC-01");
            ((JTextField) campo(s, "txtDireccion")).setText("Calle 5");
            ((JTextField) campo(s, "txtCorreo")).setText(correo);
            ((JTextField) campo(s, "txtUsuario")).setText(usuario);
            ((JPasswordField) campo(s, "txtPass")).setText(pass);
            ((JPasswordField) campo(s, "txtConfirmar")).setText(confirmar);
            return null;
        });
        clic(boton(s.getContentPane(), "Crear empresa"));
    }

    static void entrar(Login lg, String usuario, String pass) throws Exception {
        enEdt(() -> {
            ((JTextField) campo(lg, "txtCorreo")).setText(usuario);
            ((JPasswordField) campo(lg, "txtPass")).setText(pass);
            return null;
        });
        // The click is asynchronous; callers wait on Dialogos or on a window.
        clic(boton(lg.getContentPane(), "Login"));
    }

    @Test
    void nuevaEmpresaRechazaDatosIncompletosYContrasenasMalas() throws Exception {
        try (Dialogos d = new Dialogos()) {
            // An empty email must trigger the required-fields message.
            nuevaEmpresa("", "Admin", "secreto1", "secreto1");
            d.esperar("Todos los campos son obligatorios.");
            // Closes the old setup window so the next attempt starts with a fresh form.
            cerrarVentanas();
            nuevaEmpresa("admin@taller.example", "Admin", "secreto1", "secreto2");
            d.esperar("Las contraseñas no coinciden.");
            cerrarVentanas();
            nuevaEmpresa("admin@taller.example", "Admin", "corta", "corta");
            d.esperar("al menos 6 caracteres");
        }
        // None of the three rejected attempts may have stored an administrator.
        assertEquals("0", valor("SELECT COUNT(*) FROM usuarios WHERE rol='Administrador'"));
    }

    @Test
    void nuevaEmpresaSinNubeLuegoPrimerLoginPideCajaYAbreCorte() throws Exception {
        try (Dialogos d = new Dialogos()) {
            // The email is given in mixed case, but the query below uses lower case, so it must be
            // stored normalised.
            nuevaEmpresa("Admin@Taller.example", "Admin", "secreto1", "secreto1");
            // The cloud is unreachable after baseNueva, so creation reports this and still goes on
            // to the login window.
            d.esperar("no se conectó a la nube");
            Login lg = esperarVentana(Login.class);
            assertEquals("Taller Prueba", valor("SELECT nombre FROM config WHERE id=1"));
            assertEquals("1", valor("SELECT restaurada_bd FROM config WHERE id=1"));
            // The password is stored as its SHA-256 hash.
            assertEquals(LoginDAO.sha256("secreto1"), valor("SELECT pass FROM usuarios WHERE correo='admin@taller.example'"));
            assertEquals(LicenciaManager.getMachineId(), valor("SELECT machine_id FROM config WHERE id=1"));

            // Por nombre sin distinguir mayúsculas; contraseña equivocada
            assertEquals("Administrador", new LoginDAO().log("admin", "secreto1").getRol());
            assertNull(new LoginDAO().log("admin", "otra-clave"));

            // Empty fields are rejected before any lookup.
            entrar(lg, "", "");
            d.esperar("Debe ingresar usuario y contraseña.");
            entrar(lg, "admin@taller.example", "equivocada");
            d.esperar("Usuario o contraseña incorrecta");

            // Set before the click because the cash prompt can open as soon as login succeeds;
            // Dialogos types 500 into it.
            d.entrada = "500";
            entrar(lg, "admin@taller.example", "secreto1");
            Sistema sis = esperarVentana(Sistema.class);
            d.esperar("Ingrese el monto en caja");
            // The 500 typed into the prompt comes back as 500.0 in the opening total of this
            // user's cash cut.
            assertEquals("500.0", valor("SELECT total_inicio FROM tb_corte_caja WHERE id_us="
                    + "(SELECT id FROM usuarios WHERE correo='admin@taller.example')"));
            assertNull(boton(sis.getContentPane(), "☁"), "el botón ☁ es solo para Soporte");

            // The main window offers the cash-cut screen, which must open.
            clic(boton(sis.getContentPane(), "Corte de caja"));
            esperarVentana(Cortes_caja.class);
        }
    }

    @Test
    void equipoAjenoQuedaBloqueado() throws Exception {
        // A non-administrator user, added straight to the fresh database.
        sql("INSERT INTO usuarios (nombre, correo, pass, rol) VALUES ('Caja', 'caja@taller.example', ?, 'Asistente')",
                LoginDAO.sha256("secreto1"));
        LicenciaManager.getMachineId();
        // The stored machine id no longer matches this machine, which must block the login.
        sql("UPDATE config SET machine_id='EQUIPO-AJENO' WHERE id=1");
        try (Dialogos d = new Dialogos()) {
            Login lg = enEdt(() -> { Login v = new Login(); v.setVisible(true); return v; });
            entrar(lg, "caja", "secreto1");
            d.esperar("no coincide con el registrado");
            // The login is refused, so the main window must not open.
            assertNull(ventana(Sistema.class));
        }
    }

    @Test
    void soporteEntraSinLicenciaNiCajaYTieneBotonNube() throws Exception {
        // Sets a known support password; crearLoginSoporte then supplies the account name.
        assertTrue(LicenciaManager.cambiarPasswordSoporte("Soporte#2026"));
        String usuario = LicenciaManager.crearLoginSoporte().getCorreo();
        sql("UPDATE config SET machine_id='EQUIPO-AJENO' WHERE id=1");
        try (Dialogos d = new Dialogos()) {
            Login lg = enEdt(() -> { Login v = new Login(); v.setVisible(true); return v; });
            // The upper-cased name checks that support login ignores case.
            entrar(lg, usuario.toUpperCase(), "Soporte#2026");
            Sistema sis = esperarVentana(Sistema.class);
            assertNotNull(boton(sis.getContentPane(), "☁"));
            // No dialog at all: support sees neither the machine block nor the cash prompt, even
            // with a foreign machine id.
            assertTrue(d.textos.isEmpty(), "Soporte no ve bloqueo ni monto de caja: " + d.textos);
        }
        // Support never opened a cash cut.
        assertEquals("0", valor("SELECT COUNT(*) FROM tb_corte_caja"));

        assertTrue(LicenciaManager.resetearPasswordSoporte());
        // After the reset the old password no longer logs in.
        assertNull(new LoginDAO().log(usuario, "Soporte#2026"));
    }
}
