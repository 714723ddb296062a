/*
 * Tests startup and the local database: which window the application opens first, password hashing
 * by the migrations, database creation with a progress bar, and storage of the machine id.
 * baseNueva gives each test a fresh database, and the Entorno helpers run code on the EDT, capture
 * dialogs and poll for windows.
 */
package pruebas;

import Modelo.ConexionUniversal;
import Modelo.LicenciaManager;
import Modelo.LoginDAO;
import Vista.Login;
import Vista.SetupInicial;
import quanolia.QuanoLia;

import com.formdev.flatlaf.FlatLaf;

import java.sql.Connection;

import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.UIManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static pruebas.Entorno.*;

/** Arranque, base de datos local y registro local del equipo. */
class ArranqueYBaseDatosTest {

    @BeforeEach
    void base() throws Exception { baseNueva(); }

    @Test
    void arrancaConSetupSinConfigurarYConLoginYaConfigurado() throws Exception {
        cerrarVentanas();
        // With the database file deleted, startup must create it and, since it is not yet
        // configured, show SetupInicial.
        BD.delete();
        QuanoLia.main(new String[0]);
        esperarVentana(SetupInicial.class);
        assertTrue(UIManager.getLookAndFeel() instanceof FlatLaf);
        assertTrue(ConexionUniversal.existeBaseDatos());
        assertFalse(ConexionUniversal.bdEstaConfigurada());

        cerrarVentanas();
        // Once marked configured, the second start must go to Login and show no setup window.
        ConexionUniversal.marcarBDConfigurada();
        assertTrue(ConexionUniversal.bdEstaConfigurada());
        QuanoLia.main(new String[0]);
        esperarVentana(Login.class);
        assertNull(ventana(SetupInicial.class));
    }

    @Test
    void lasMigracionesHasheanLasContrasenasEnClaroUnaSolaVez() throws Exception {
        // Ana's password is inserted in plain text for the migrations to hash.
        sql("INSERT INTO usuarios (nombre, correo, pass, rol) VALUES ('Ana','ana@taller.example','clave123','Administrador')");
        // La fila de soporte de una base anterior, con la contraseña que traía el programa
        sql("UPDATE usuarios SET pass='<SOPORTE_PASS_SHA256>' WHERE correo='soporte@sistema.local'");
        try (Connection con = ConexionUniversal.getConnection()) {
            // Running the migrations twice checks that an already hashed password is not hashed
            // again; the expected value is a single sha256.
            ConexionUniversal.ejecutarMigraciones(con);
            ConexionUniversal.ejecutarMigraciones(con);
        }
        assertEquals(LoginDAO.sha256("clave123"), valor("SELECT pass FROM usuarios WHERE correo='ana@taller.example'"));
        assertEquals("ana@taller.example", new LoginDAO().log("ana@taller.example", "clave123").getCorreo());
        // After the migrations, the value that the support row held can no longer be used as a
        // password.
        assertNull(new LoginDAO().log("soporte@sistema.local", "<SOPORTE_PASS_SHA256>"));
        assertTrue(ConexionUniversal.existeAdministrador());
        sql("DELETE FROM usuarios WHERE rol='Administrador'");
        assertFalse(ConexionUniversal.existeAdministrador());
    }

    @Test
    void inicializarConBarraCreaLaBaseSoloSiFalta() throws Exception {
        JProgressBar barra = new JProgressBar();
        JFrame frame = enEdt(() -> { JFrame f = new JFrame(); f.add(barra); f.setVisible(true); return f; });
        // The fresh database already exists, so nothing is created and the bar stays at 0.
        ConexionUniversal.inicializarBDConBarra(frame, barra);
        assertEquals(0, barra.getValue());

        BD.delete();
        assertFalse(ConexionUniversal.existeBaseDatos());
        // Dialogos records the text of the message dialogs shown while it is open.
        try (Dialogos d = new Dialogos()) {
            enEdt(() -> { ConexionUniversal.inicializarBDConBarra(frame, barra); return null; });
            d.esperar("Base de datos creada correctamente");
            // After a successful creation the bar is removed from its parent.
            esperar("barra retirada", () -> barra.getParent() == null);
        }
        assertEquals(100, barra.getValue());
        assertTrue(ConexionUniversal.existeBaseDatos());

        // Si no se puede abrir la base, se avisa del error y no de un éxito
        BD.delete();
        // A directory at the database path keeps the database from opening, which exercises the
        // error path.
        assertTrue(BD.mkdir());
        JProgressBar otra = new JProgressBar();
        try (Dialogos d = new Dialogos()) {
            enEdt(() -> { ConexionUniversal.inicializarBDConBarra(frame, otra); return null; });
            d.esperar("Error al crear la base de datos");
            assertFalse(d.vio("Base de datos creada correctamente"));
        } finally {
            BD.delete();
        }
    }

    @Test
    void elIdDelEquipoSeGuardaSeReutilizaYSeBorra() throws Exception {
        String id = LicenciaManager.getMachineId();
        // The hardware id is 32 upper-case hex characters, or UNKNOWN when it cannot be read.
        assertTrue(id.matches("[0-9A-F]{32}") || "UNKNOWN".equals(id), id);
        assertEquals("", LicenciaManager.getMachineIdAlmacenado());

        LicenciaManager.registrarMaquinaActual();
        assertEquals(id, LicenciaManager.getMachineIdAlmacenado());
        assertTrue(LicenciaManager.estaAutorizado());
        assertNull(LicenciaManager.getMensajeBloqueo());

        // El id guardado manda sobre el del hardware
        sql("UPDATE config SET machine_id='EQUIPO-GUARDADO' WHERE id=1");
        // The cache is cleared so getDiskId reads config again instead of returning the earlier
        // hardware id.
        LicenciaManager.invalidarCacheHwid();
        assertEquals("EQUIPO-GUARDADO", LicenciaManager.getDiskId());

        // Resetting the license also clears the stored machine id.
        LicenciaManager.resetearLicencia();
        assertEquals("", LicenciaManager.getMachineIdAlmacenado());
    }
}
