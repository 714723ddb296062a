/*
 * Exercises cloud registration, data copies, restore, the per-licence machine rules, licence
 * lookup and the update check against the MariaDB on this machine. Before each test the local
 * database is rebuilt and every cloud table is dropped. limpiarNube ends with nube(true), so tests
 * start with the cloud reachable and call nube(false) when they need it down. After each test the
 * windows are closed and the cloud is emptied again. registrar creates a registered company, and
 * otroEquipo makes this process present another machine id. Together they let one run act as
 * several machines against the same cloud row.
 */
package pruebas;

import Modelo.EmpresaCloudManager;
import Modelo.LicenciaManager;
import Modelo.LoginDAO;
import Modelo.UpdateChecker;
import Vista.Cortes_caja;
import Vista.Login;
import Vista.SetupInicial;
import Vista.Sistema;

import java.util.Calendar;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static pruebas.Entorno.*;

/** Registro en la nube, respaldo, restauración, reglas de equipos y actualización. */
class NubeTest {

    /**
     * Read once when the class loads; the yearly change counter is compared against this year.
     */
    private static final int ANIO = Calendar.getInstance().get(Calendar.YEAR);

    @BeforeEach
    void base() throws Exception {
        baseNueva();
        // After this the cloud is reachable and holds no company tables.
        limpiarNube();
    }

    @AfterEach
    void sinNube() throws Exception { cerrarVentanas(); limpiarNube(); }

    /** Empresa local con su administrador y un cliente, registrada con activarRespaldo. */
    private static String registrar() throws Exception {
        sql("UPDATE config SET nombre='Taller Nube' WHERE id=1");
        sql("INSERT INTO usuarios (nombre, correo, pass, rol) VALUES ('Admin','admin@nube.example',?,'Administrador')",
                LoginDAO.sha256("secreto1"));
        sql("INSERT INTO clientes (dni, nombrecliente, telefono, direccion) VALUES ('9','Luis Pérez','555','Centro')");
        // The machine is registered locally before activation, so the cloud row gets this
        // machine's id.
        LicenciaManager.registrarMaquinaActual();
        String r = EmpresaCloudManager.activarRespaldo(msg -> {});
        // A successful activation message starts with the check mark; otherwise r is shown as the
        // failure message.
        assertTrue(r.startsWith("✅"), r);
        return EmpresaCloudManager.getLicencia();
    }

    /** Hace que este equipo se presente con otro id de máquina. */
    private static void otroEquipo(String id) throws Exception {
        sql("UPDATE config SET machine_id=? WHERE id=1", id);
        // Without dropping the cache, the previous id would still be reported.
        LicenciaManager.invalidarCacheHwid();
    }

    @Test
    void nuevaEmpresaConNubeDejaLicenciaPendienteYCopiaLosDatos() throws Exception {
        nube(true);
        try (Dialogos d = new Dialogos()) {
            LoginTest.nuevaEmpresa("admin@nube.example", "Admin", "secreto1", "secreto1");
            d.esperar("Registro completado");
            Login lg = esperarVentana(Login.class);

            String lic = valor("SELECT licencia FROM config WHERE id=1");
            // The licence is 32 upper-case hexadecimal characters.
            assertTrue(lic.matches("[0-9A-F]{32}"), lic);
            assertTrue(d.vio("Licencia: " + lic));
            // The cloud row found by licence must carry the company id stored locally.
            String id = valorNube("SELECT id FROM empresas WHERE licencia=?", lic);
            assertEquals(id, valor("SELECT empresa_id FROM config WHERE id=1"));
            // A new registration starts inactive.
            assertEquals("0", valorNube("SELECT activo FROM empresas WHERE id=?", id));
            assertEquals("admin@nube.example", valorNube("SELECT correo FROM empresas WHERE id=?", id));
            assertEquals(LicenciaManager.getMachineId(), valorNube("SELECT hwid FROM empresas WHERE id=?", id));
            // Each company's data is copied into tables prefixed with emp and its id, e.g.
            // emp3_config for id 3.
            assertEquals("Taller Prueba", valorNube("SELECT nombre FROM emp" + id + "_config"));
            assertEquals("Admin", valorNube("SELECT nombre FROM emp" + id + "_usuarios WHERE correo='admin@nube.example'"));

            // Pendiente de activación: no entra
            LoginTest.entrar(lg, "admin@nube.example", "secreto1");
            // While activo is 0, the login is refused and the main window stays closed.
            d.esperar("Licencia pendiente de activación");
            assertNull(ventana(Sistema.class));

            // Una segunda activación reutiliza la licencia
            assertTrue(EmpresaCloudManager.activarRespaldo(msg -> {}).startsWith("✅"));
            // Still one company row after the second activation.
            assertEquals("1", valorNube("SELECT COUNT(*) FROM empresas"));
            assertEquals(lic, EmpresaCloudManager.getLicencia());
        }
    }

    @Test
    void sinNubeActivarRespaldoExplicaPorQueYNoGuardaLicencia() throws Exception {
        // Needed because setup left the cloud reachable.
        nube(false);
        sql("INSERT INTO usuarios (nombre, correo, pass, rol) VALUES ('Admin','admin@nube.example','x','Administrador')");
        String r = EmpresaCloudManager.activarRespaldo(msg -> {});
        // Without a cloud, activation returns an explanation that mentions the cloud instead of
        // the success mark, and stores no licence.
        assertFalse(r.startsWith("✅"));
        assertTrue(r.contains("nube"), r);
        assertEquals("", EmpresaCloudManager.getLicencia());
        // Restore and lookup by email also fail when the cloud cannot be reached.
        assertFalse(EmpresaCloudManager.restaurarDesdeMySQL(msg -> {}, "ABC"));
        assertNull(EmpresaCloudManager.buscarLicenciaPorCorreo("admin@nube.example"));
    }

    @Test
    void restaurarTraeLaEmpresaAUnaBaseVacia() throws Exception {
        nube(true);
        String lic = registrar();
        String id = valor("SELECT empresa_id FROM config WHERE id=1");

        // Wipes only the local base and keeps the cloud copy. nube(true) is called again because
        // baseNueva set the closed port.
        baseNueva();
        nube(true);
        // A licence not present in the cloud fails, and the sync state says why.
        assertFalse(EmpresaCloudManager.restaurarDesdeMySQL(msg -> {}, "00000000000000000000000000000000"));
        assertTrue(EmpresaCloudManager.getEstadoSync().contains("Licencia no encontrada"));

        // On failure the sync state is shown as the assertion message.
        assertTrue(EmpresaCloudManager.restaurarDesdeMySQL(msg -> {}, lic), EmpresaCloudManager.getEstadoSync());
        // Config, clients and users come back from the cloud copy.
        assertEquals("Taller Nube", valor("SELECT nombre FROM config WHERE id=1"));
        assertEquals("Luis Pérez", valor("SELECT nombrecliente FROM clientes WHERE dni='9'"));
        assertEquals(LoginDAO.sha256("secreto1"), valor("SELECT pass FROM usuarios WHERE correo='admin@nube.example'"));
        assertEquals(lic, valor("SELECT licencia FROM config WHERE id=1"));
        assertEquals(id, valor("SELECT empresa_id FROM config WHERE id=1"));
        // The restored base takes this machine's id, not a copied value.
        assertEquals(LicenciaManager.getMachineId(), valor("SELECT machine_id FROM config WHERE id=1"));
    }

    @Test
    void restaurarEnOtrosEquiposSigueLasReglasDeLosDosLugares() throws Exception {
        nube(true);
        String lic = registrar();
        String id = valor("SELECT empresa_id FROM config WHERE id=1");
        String equipo1 = LicenciaManager.getMachineId();

        // The licence has two machine slots. equipo1 holds hwid, and EQUIPO-2 takes the free hwid2
        // without counting a change.
        otroEquipo("EQUIPO-2");
        assertTrue(EmpresaCloudManager.restaurarDesdeMySQL(msg -> {}, lic));
        assertEquals(equipo1, valorNube("SELECT hwid FROM empresas WHERE id=?", id));
        assertEquals("EQUIPO-2", valorNube("SELECT hwid2 FROM empresas WHERE id=?", id));
        assertEquals("0", valorNube("SELECT cambios_hwid_anio FROM empresas WHERE id=?", id));

        // Un equipo ya registrado no cuenta como cambio
        assertTrue(EmpresaCloudManager.restaurarDesdeMySQL(msg -> {}, lic));
        assertEquals("0", valorNube("SELECT cambios_hwid_anio FROM empresas WHERE id=?", id));

        // With both slots taken, EQUIPO-3 replaces hwid and the year counter goes from 0 to 1.
        otroEquipo("EQUIPO-3");
        assertTrue(EmpresaCloudManager.restaurarDesdeMySQL(msg -> {}, lic));
        assertEquals("EQUIPO-3", valorNube("SELECT hwid FROM empresas WHERE id=?", id));
        assertEquals("1", valorNube("SELECT cambios_hwid_anio FROM empresas WHERE id=?", id));

        // El contador de un año anterior vuelve a cero
        sqlNube("UPDATE empresas SET cambios_hwid_anio=5, anio_cambios=? WHERE id=?", ANIO - 1, id);
        otroEquipo("EQUIPO-4");
        assertTrue(EmpresaCloudManager.restaurarDesdeMySQL(msg -> {}, lic));
        assertEquals("1", valorNube("SELECT cambios_hwid_anio FROM empresas WHERE id=?", id));

        // A counter of 5 in the current year hits the limit: a new machine is refused and hwid
        // keeps EQUIPO-4.
        sqlNube("UPDATE empresas SET cambios_hwid_anio=5 WHERE id=?", id);
        otroEquipo("EQUIPO-5");
        assertFalse(EmpresaCloudManager.restaurarDesdeMySQL(msg -> {}, lic));
        assertTrue(EmpresaCloudManager.getEstadoSync().startsWith("Límite de 5 cambios"), EmpresaCloudManager.getEstadoSync());
        assertEquals("EQUIPO-4", valorNube("SELECT hwid FROM empresas WHERE id=?", id));

        // A past expiry date refuses even EQUIPO-4, which is already registered; the message names
        // that date.
        sqlNube("UPDATE empresas SET fecha_vencimiento='2020-01-31' WHERE id=?", id);
        otroEquipo("EQUIPO-4");
        assertFalse(EmpresaCloudManager.restaurarDesdeMySQL(msg -> {}, lic));
        assertTrue(EmpresaCloudManager.getEstadoSync().startsWith("La licencia venció el 2020-01-31"));
    }

    @Test
    void infoYRegistroForzadoDeLaLicencia() throws Exception {
        nube(true);
        String lic = registrar();
        // No WHERE clause is needed, since registrar leaves a single company row. Both slots
        // become foreign and the counter is 2 for this year.
        sqlNube("UPDATE empresas SET fecha_vencimiento='2099-12-31', cambios_hwid_anio=2, anio_cambios=?, hwid='OTRO', hwid2='OTRO-2'", ANIO);
        // Licence data is cached, so the direct cloud edit requires dropping the cache.
        LicenciaManager.invalidarCacheLicencia();
        // info holds the expiry date, the changes this year, the limit of 5, and a positive number
        // at index 3.
        String[] info = LicenciaManager.getLicenciaInfo();
        assertEquals("2099-12-31", info[0]);
        assertEquals("2", info[1]);
        assertEquals("5", info[2]);
        assertTrue(Long.parseLong(info[3]) > 0);

        // El registro forzado deja este equipo en el lugar 1 y libera el 2
        assertEquals("Licencia no encontrada en MySQL.", LicenciaManager.forzarRegistroHwidEnMySQL("NO-EXISTE"));
        // A blank licence counts as none configured.
        assertEquals("No hay licencia configurada.", LicenciaManager.forzarRegistroHwidEnMySQL(" "));
        // Null means the forced registration succeeded.
        assertNull(LicenciaManager.forzarRegistroHwidEnMySQL(lic));
        assertEquals(LicenciaManager.getMachineId(), valorNube("SELECT hwid FROM empresas"));
        // The second slot is cleared to an empty string.
        assertEquals("", valorNube("SELECT hwid2 FROM empresas"));
    }

    @Test
    void restaurarDesdeSetupRechazaLicenciaVaciaYMuestraElEstado() throws Exception {
        nube(true);
        try (Dialogos d = new Dialogos()) {
            SetupInicial s = enEdt(() -> { SetupInicial v = new SetupInicial(); v.setVisible(true); return v; });
            // An empty licence field is rejected before any cloud lookup.
            clic(boton(s.getContentPane(), "Restaurar empresa"));
            d.esperar("Ingresa la licencia antes de continuar.");
            // An unregistered 32-character licence. Dialogos answers the confirmation with YES by
            // default, so the lookup runs.
            enEdt(() -> { ((JTextField) campo(s, "txtLicencia")).setText("FFFF0000FFFF0000FFFF0000FFFF0000"); return null; });
            clic(boton(s.getContentPane(), "Restaurar empresa"));
            d.esperar("Licencia no encontrada en la nube.");
            // The confirmation shown before the download was also seen.
            assertTrue(d.vio("Se descargarán todos los datos"));
        }
    }

    @Test
    void laLicenciaSeEncuentraPorCorreo() throws Exception {
        nube(true);
        String lic = registrar();
        // The lookup ignores case in the email and returns the licence and the company name.
        assertArrayEquals(new String[]{lic, "Taller Nube"}, EmpresaCloudManager.buscarLicenciaPorCorreo("ADMIN@nube.example"));
        // An unknown email returns null.
        assertNull(EmpresaCloudManager.buscarLicenciaPorCorreo("nadie@nube.example"));

        baseNueva();
        nube(true);
        try (Dialogos d = new Dialogos()) {
            SetupInicial s = enEdt(() -> { SetupInicial v = new SetupInicial(); v.setVisible(true); return v; });
            // The field reference is read once; its text is changed only on the event thread.
            JTextField correo = campo(s, "txtCorreoRestore");
            // Without an @ sign the email check fails.
            enEdt(() -> { correo.setText("admin.nube.example"); return null; });
            clic(boton(s.getContentPane(), "Enviar licencia"));
            d.esperar("Ingresa un correo electrónico válido.");
            enEdt(() -> { correo.setText("admin@nube.example"); return null; });
            clic(boton(s.getContentPane(), "Enviar licencia"));
            d.esperar("Tu licencia es:");
            // A successful lookup also fills the licence field.
            assertEquals(lic, ((JTextField) campo(s, "txtLicencia")).getText());
        }
    }

    @Test
    void soporteActivaElRespaldoConElBotonNube() throws Exception {
        nube(true);
        sql("INSERT INTO usuarios (nombre, correo, pass, rol) VALUES ('Admin','admin@nube.example','x','Administrador')");
        try (Dialogos d = new Dialogos()) {
            Sistema sis = enEdt(() -> {
                // The main window is built directly with a support login and 0 as its second
                // argument, skipping the login screen.
                Sistema s = new Sistema(LicenciaManager.crearLoginSoporte(), 0); s.setVisible(true); return s;
            });
            clic(boton(sis.getContentPane(), "☁"));
            d.esperar("✅ Respaldo activado");
        }
        // The button registered exactly one company.
        assertEquals("1", valorNube("SELECT COUNT(*) FROM empresas"));
    }

    @Test
    void cerrarCajaSubeLaCopiaCuandoElRespaldoEstaActivo() throws Exception {
        nube(true);
        registrar();
        String id = valor("SELECT empresa_id FROM config WHERE id=1");
        // The copy table exists but is empty before the cash is closed.
        assertEquals("0", valorNube("SELECT COUNT(*) FROM emp" + id + "_tb_corte_caja"));
        // Cortes_caja takes the user id, read back from the local users table.
        int usuario = Integer.parseInt(valor("SELECT id FROM usuarios WHERE correo='admin@nube.example'"));
        try (Dialogos d = new Dialogos()) {
            Cortes_caja c = enEdt(() -> { Cortes_caja v = new Cortes_caja(usuario); v.setVisible(true); return v; });
            clic(boton(c.getContentPane(), "Cerrar caja"));
            d.esperar("Corte de caja registrado correctamente");
        }
        // The upload finishes after the success dialog, so the copy's row count is polled; a
        // failing query counts as not yet.
        esperar("copia del corte en la nube", () -> {
            try { return "1".equals(valorNube("SELECT COUNT(*) FROM emp" + id + "_tb_corte_caja")); }
            catch (Exception e) { return false; }
        });
    }

    @Test
    void updateCheckerOfreceLaVersionNueva() throws Exception {
        nube(true);
        // Created by hand because limpiarNube dropped this table.
        sqlNube("CREATE TABLE nexventa_config (clave VARCHAR(50) PRIMARY KEY, valor VARCHAR(500) NOT NULL)");
        // The published version is stored under this key and bound as a parameter.
        sqlNube("INSERT INTO nexventa_config VALUES ('version_estrella_shop', ?)", "3.10");
        try (Dialogos d = new Dialogos()) {
            // Runs in the background; the test waits for its dialog.
            UpdateChecker.verificarEnSegundoPlano(null);
            // The message carries HTML bold markup around the version.
            d.esperar("Nueva versión: <b>3.10</b>");
        }
        // The checker also leaves a download address row in the cloud table.
        assertEquals("https://descargas.example/Descargas/EstrellaShop/NextVenta_Setup.exe",
                valorNube("SELECT valor FROM nexventa_config WHERE clave='url_estrella_shop'"));
    }
}
