/*
 * Finds an SQLite file beside the running jar, hands out JDBC connections to it with foreign keys
 * switched on, and builds or upgrades its schema. The first getConnection call in a JVM runs
 * ejecutarMigraciones once under a class lock. crearTablas builds the base tables, runs the
 * migrations again and seeds default rows, and inicializarBDConBarra drives that from a
 * SwingWorker with a progress bar. The cached url and the migration flag are the state shared by
 * all methods; smaller helpers read or set the configured flag on config row id=1, look for an
 * administrator, and restart the process.
 */
package Modelo;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Every member is static. Methods that need the database but receive no Connection open one
 * through getConnection and close it with try-with-resources; methods that receive a Connection
 * leave closing it to the caller.
 */
public class ConexionUniversal {
    // URL calculada una vez y cacheada — evita recalcular la ruta en cada getConnection()
    private static String url = null;

    /**
     * Builds the JDBC URL on the first call and caches it in url, so later calls return the same
     * string without touching the file system.
     */
    private static String getUrl() {
        if (url != null) return url;
        try {
            // The code-source location is the jar file in a packaged run, so the database sits
            // beside it: a jar at /app/pos.jar gives jdbc:sqlite:/app/sistema.db. From a classes
            // directory isFile is false and the working directory is used instead.
            java.net.URL jarUrl = ConexionUniversal.class.getProtectionDomain().getCodeSource().getLocation();
            File jarFile = new File(jarUrl.toURI());
            File dir = jarFile.isFile() ? jarFile.getParentFile() : new File(".");
            url = "jdbc:sqlite:" + new File(dir, "sistema.db").getAbsolutePath();
        } catch (Exception e) {
            // If the location cannot be turned into a file, a relative path is used, which SQLite
            // resolves against the process working directory.
            url = "jdbc:sqlite:sistema.db";
        }
        return url;
    }

    // Solo ejecuta migraciones una vez por sesión de JVM
    private static volatile boolean migracionesEjecutadas = false;

    public static Connection getConnection() throws SQLException {
        // The caller owns the returned connection and must close it.
        Connection con = DriverManager.getConnection(getUrl());

        // Activa las claves foráneas en cada conexión
        try (Statement stmt = con.createStatement()) {
            // SQLite keeps foreign-key enforcement per connection and off by default, so it is set
            // on every new connection; without it the ON DELETE CASCADE and SET NULL clauses in
            // the schema have no effect.
            stmt.execute("PRAGMA foreign_keys = ON");
        }

        // Migraciones solo la primera vez que se llama getConnection()
        if (!migracionesEjecutadas) {
            // The unlocked read lets later calls skip the lock once migrations are done; the
            // second check inside the lock stops a thread that was waiting from running them
            // again. The flag is volatile so other threads see the write made after the
            // migrations.
            synchronized (ConexionUniversal.class) {
                if (!migracionesEjecutadas) {
                    // Migrations run on the caller's own connection before it is returned. On a
                    // brand-new file the base tables do not exist yet, so the ALTER statements
                    // fail and are swallowed while the flag is still set; this is why crearTablas
                    // calls ejecutarMigraciones itself.
                    ejecutarMigraciones(con);
                    migracionesEjecutadas = true;
                }
            }
        }
        return con;
    }
    /**
     * Relanza el JAR actual desde cero y cierra la JVM.
     *
     * En modo desarrollo (sin JAR empaquetado) el proceso se termina sin relanzar
     * (el usuario debe volver a abrir la app manualmente).
     */
    public static void reiniciarApp() {
        // Locates the running code the same way getUrl does. Any exception here, including a
        // failed process start, is only logged, and the exit below still runs.
        try {
            // 1. Obtiene la ruta absoluta del JAR que está corriendo
            java.io.File jar = new java.io.File(
                ConexionUniversal.class
                    .getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI()
            );

            // A packaged run points at the jar file. A development run points at a classes
            // directory whose name lacks the .jar suffix, so no child process is started.
            if (jar.getName().endsWith(".jar")) {
                // Modo JAR empaquetado → relanza el mismo JAR como proceso hijo
                String javaExe = System.getProperty("java.home")
                               + java.io.File.separator + "bin"
                               + java.io.File.separator + "java";

                // The child uses the java launcher of the current runtime (java.home/bin/java),
                // and inheritIO sends its output to the same console. The parent does not wait for
                // it before exiting.
                new ProcessBuilder(javaExe, "-jar", jar.getAbsolutePath())
                    .inheritIO()
                    .start();

                System.err.println("reiniciarApp: relanzando " + jar.getName());
            } else {
                // Modo desarrollo → solo avisa
                System.err.println("reiniciarApp: modo desarrollo — reabre el sistema manualmente.");
            }
        } catch (Exception e) {
            System.err.println("reiniciarApp: " + e.getMessage());
        }

        // 2. Termina este proceso en todos los casos
        System.exit(0);
    }

    /**
     * Marca en la BD que ya fue configurada (restaurada_bd=1).
     */
    public static void marcarBDConfigurada() {
        // Only config row id=1 is updated; if that row is missing the update changes nothing and
        // raises no error. Failures, such as a missing restaurada_bd column, are printed to stderr
        // and not passed on.
        try (Connection con = getConnection();
             PreparedStatement ps = con.prepareStatement("UPDATE config SET restaurada_bd=1 WHERE id=1")) {
            ps.executeUpdate();
        } catch (Exception e) {
            System.err.println("marcarBDConfigurada: " + e.getMessage());
        }
    }

    /**
     * Devuelve true si la BD ya fue marcada como configurada.
     */
    public static boolean bdEstaConfigurada() {
        try (Connection con = getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT restaurada_bd FROM config WHERE id=1");
             ResultSet rs = ps.executeQuery()) {
            // Returns false when the row is absent, when restaurada_bd is NULL (getInt gives 0 for
            // SQL NULL), or for any value other than 1. Any exception, such as a missing config
            // table, also yields false.
            return rs.next() && rs.getInt("restaurada_bd") == 1;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean existeAdministrador() {
        // Counts users whose rol is exactly 'Administrador', which under SQLite's default BINARY
        // collation is case-sensitive. Returns false both for an empty table and on any error, so
        // callers cannot tell "no admin" from "no database".
        try (Connection con = getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM usuarios WHERE rol='Administrador'");
             ResultSet rs = ps.executeQuery()) {
            return rs.next() && rs.getInt(1) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean existeBaseDatos() {
        // Strips the JDBC prefix to get the file path, so jdbc:sqlite:/app/sistema.db becomes
        // /app/sistema.db. The file check comes first because opening an SQLite connection to a
        // missing path creates an empty file.
        File bdFile = new File(getUrl().replace("jdbc:sqlite:", ""));
        if (!bdFile.exists()) return false;
        // A file that exists but lacks the usuarios table, such as one left empty by an earlier
        // open, counts as no database. If this is the first getConnection in the session, it also
        // triggers the one-time migrations.
        try (Connection con = getConnection();
             ResultSet rs = con.getMetaData().getTables(null, null, "usuarios", null)) {
            return rs.next();
        } catch (Exception e) {
            return false;
        }
    }

    public static void inicializarBDConBarra(JFrame frameLogin, JProgressBar barra) {
        // For an existing database only the migrations are applied, on a fresh connection, whether
        // or not getConnection already ran them. Each entry tolerates a rerun: ALTER and CREATE
        // failures are ignored, the UPDATEs fill only empty fields or write the same value again,
        // and INSERT OR IGNORE skips existing rows. An SQLException here is swallowed and the bar
        // is left unchanged.
        if (existeBaseDatos()) {
            // BD existe: aplicar migraciones para columnas/tablas nuevas
            try (Connection con = getConnection()) { ejecutarMigraciones(con); } catch (SQLException ignore) {}
            return;
        }
        // Table creation runs off the event dispatch thread; the bar is only touched on the event
        // dispatch thread. done() runs there once doInBackground has finished.
        SwingWorker<Void, Void> worker = new SwingWorker<>() {
            @Override
            protected Void doInBackground() throws Exception {
                // doInBackground runs on a worker thread, so the bar change is posted to the event
                // dispatch thread instead of being made directly.
                SwingUtilities.invokeLater(() -> {
                    barra.setString("Creando base de datos...");
                    barra.setIndeterminate(true);
                });
                // crearTablas uses this worker's own connection. An SQLException from it leaves
                // doInBackground and is held by the worker until done() calls get().
                try (Connection con = ConexionUniversal.getConnection()) {
                    ConexionUniversal.crearTablas(con);
                }
                return null;
            }

            @Override
            protected void done() {
                // The bar leaves indeterminate mode on both outcomes, before the result is
                // checked.
                barra.setIndeterminate(false);
                // get() rethrows a failure from doInBackground wrapped in an ExecutionException,
                // so the dialog shows that wrapper's message, which carries the cause's class and
                // text.
                try {
                    get();
                } catch (Exception e) {
                    barra.setString("Error");
                    JOptionPane.showMessageDialog(frameLogin, "Error al crear la base de datos: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    // On failure the bar stays in the frame showing "Error".
                    return;
                }
                barra.setValue(100);
                barra.setString("Completado");
                JOptionPane.showMessageDialog(frameLogin, "Base de datos creada correctamente", "Éxito", JOptionPane.INFORMATION_MESSAGE);
                // showMessageDialog blocks, so the bar is removed only after the success dialog is
                // closed. revalidate and repaint make the layout drop it.
                frameLogin.remove(barra);
                frameLogin.revalidate();
                frameLogin.repaint();
            }
        };
        worker.execute();
    }


    // ─── MIGRACIONES — ALTER TABLE para bases existentes ─────────────────────
    public static void ejecutarMigraciones(Connection con) {
        // Each entry is an ADD COLUMN, a CREATE TABLE IF NOT EXISTS, an UPDATE that fills empty
        // values, or an INSERT OR IGNORE, so the whole list can be replayed on every start. The
        // mysql UPDATEs need the ADD COLUMN entries above them, and the soporte UPDATE follows its
        // INSERT, so order in the array matters. The soporte INSERT is skipped on later runs
        // through the UNIQUE constraint on correo. The config UPDATEs touch only row id=1 and
        // change nothing while that row does not exist.
        String[] migraciones = {
            // Columnas nuevas en ventas
            "ALTER TABLE ventas ADD COLUMN metodo_pago TEXT DEFAULT 'Efectivo'",
            "ALTER TABLE ventas ADD COLUMN descuento REAL DEFAULT 0.0",
            // Tabla movimientos_caja
            "CREATE TABLE IF NOT EXISTS movimientos_caja (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "tipo TEXT NOT NULL," +
            "concepto TEXT NOT NULL," +
            "monto REAL NOT NULL," +
            "fecha TEXT NOT NULL DEFAULT (datetime('now','localtime'))," +
            "id_us INTEGER," +
            "FOREIGN KEY (id_us) REFERENCES usuarios(id) ON DELETE SET NULL" +
            ");",
            // Columna categoria en productos
            "ALTER TABLE productos ADD COLUMN categoria TEXT DEFAULT 'General'",
            // Logo en config
            "ALTER TABLE config ADD COLUMN logo_path TEXT",
            // Precio mayoreo y stock mínimo
            "ALTER TABLE productos ADD COLUMN precio_mayoreo REAL DEFAULT 0.0",
            "ALTER TABLE productos ADD COLUMN stock_minimo INTEGER DEFAULT 5",
            "ALTER TABLE ventas ADD COLUMN nota TEXT DEFAULT ''",
            "ALTER TABLE clientes ADD COLUMN updated_at TEXT",
            "ALTER TABLE proveedor ADD COLUMN updated_at TEXT",
            "ALTER TABLE productos ADD COLUMN updated_at TEXT",

            // ── Promociones ──
            "ALTER TABLE productos ADD COLUMN precio_promo REAL DEFAULT 0",
            "ALTER TABLE productos ADD COLUMN promo_activa INTEGER DEFAULT 0",
            "ALTER TABLE detalle_ventas ADD COLUMN es_promo INTEGER DEFAULT 0",
            // ── Historial de entradas de inventario ──
            "CREATE TABLE IF NOT EXISTS entradas_inventario (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "id_producto INTEGER NOT NULL," +
            "nombre_producto TEXT," +
            "id_proveedor INTEGER DEFAULT 0," +
            "nombre_proveedor TEXT DEFAULT ''," +
            "cantidad INTEGER NOT NULL," +
            "costo_unitario REAL NOT NULL DEFAULT 0," +
            "concepto TEXT DEFAULT 'Entrada'," +
            "fecha TEXT NOT NULL DEFAULT (datetime('now','localtime')))",
            // ── Órdenes de compra ──
            "CREATE TABLE IF NOT EXISTS ordenes_compra (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "id_proveedor INTEGER NOT NULL," +
            "nombre_proveedor TEXT NOT NULL," +
            "fecha_orden TEXT NOT NULL DEFAULT (datetime('now','localtime'))," +
            "fecha_esperada TEXT DEFAULT ''," +
            "total REAL NOT NULL DEFAULT 0," +
            "estado TEXT NOT NULL DEFAULT 'Pendiente'," +
            "nota TEXT DEFAULT '')",

            "CREATE TABLE IF NOT EXISTS detalle_ordenes_compra (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "id_orden INTEGER NOT NULL," +
            "id_producto INTEGER NOT NULL," +
            "nombre_producto TEXT NOT NULL," +
            "cantidad INTEGER NOT NULL," +
            "costo_unitario REAL NOT NULL," +
            "FOREIGN KEY (id_orden) REFERENCES ordenes_compra(id) ON DELETE CASCADE)",
        	
        	"ALTER TABLE config ADD COLUMN facturama_usuario TEXT DEFAULT ''",
        	"ALTER TABLE config ADD COLUMN facturama_password TEXT DEFAULT ''",
        	"ALTER TABLE config ADD COLUMN facturama_modo TEXT DEFAULT 'sandbox'",
        	"ALTER TABLE config ADD COLUMN facturama_regimen TEXT DEFAULT '601'",
        	"ALTER TABLE config ADD COLUMN facturama_cp TEXT DEFAULT ''",
        	"ALTER TABLE config ADD COLUMN ultima_alerta_licencia TEXT DEFAULT ''",
            "CREATE TABLE IF NOT EXISTS facturas_cfdi (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "id_venta INTEGER," +
            "cfdi_id TEXT," +
            "rfc_receptor TEXT," +
            "nombre_receptor TEXT," +
            "fecha TEXT DEFAULT (datetime('now','localtime')))",
            // Parámetros MySQL; se rellenan los existentes si están vacíos
            "ALTER TABLE config ADD COLUMN mysql_host TEXT DEFAULT 'db.tienda.example'",
            "ALTER TABLE config ADD COLUMN mysql_puerto TEXT DEFAULT '3306'",
            "ALTER TABLE config ADD COLUMN mysql_basedatos TEXT DEFAULT 'tienda_db'",
            "ALTER TABLE config ADD COLUMN mysql_usuario TEXT DEFAULT 'usuario_db'",
            "ALTER TABLE config ADD COLUMN mysql_password TEXT DEFAULT '<MYSQL_PASSWORD>'",
            "UPDATE config SET mysql_host='db.tienda.example' WHERE id=1 AND (mysql_host IS NULL OR mysql_host='')",
            "UPDATE config SET mysql_puerto='3306' WHERE id=1 AND (mysql_puerto IS NULL OR mysql_puerto='')",
            "UPDATE config SET mysql_basedatos='tienda_db' WHERE id=1 AND (mysql_basedatos IS NULL OR mysql_basedatos='')",
            "UPDATE config SET mysql_usuario='usuario_db' WHERE id=1 AND (mysql_usuario IS NULL OR mysql_usuario='')",
            "UPDATE config SET mysql_password='<MYSQL_PASSWORD>' WHERE id=1 AND (mysql_password IS NULL OR mysql_password='')",
            "ALTER TABLE config ADD COLUMN machine_id TEXT DEFAULT ''",
            "ALTER TABLE config ADD COLUMN soporte_pass_hash TEXT DEFAULT ''",
            // ── Configuración de correo saliente ──
            "ALTER TABLE config ADD COLUMN smtp_host TEXT DEFAULT 'smtp.gmail.com'",
            "ALTER TABLE config ADD COLUMN smtp_puerto TEXT DEFAULT '587'",
            "ALTER TABLE config ADD COLUMN smtp_usuario TEXT DEFAULT ''",
            "ALTER TABLE config ADD COLUMN smtp_password TEXT DEFAULT ''",
            "ALTER TABLE config ADD COLUMN empresa_uuid TEXT DEFAULT ''",
            // ── Identificador interno de empresa ──
            "ALTER TABLE config ADD COLUMN empresa_id INTEGER DEFAULT 0",
            "ALTER TABLE config ADD COLUMN licencia TEXT DEFAULT ''",
            // ── Opciones de sincronización ──
            "ALTER TABLE config ADD COLUMN sync_activo INTEGER DEFAULT 0",
            "ALTER TABLE config ADD COLUMN sync_intervalo INTEGER DEFAULT 5",
            // ── Indica si la BD ya fue configurada ──
            "ALTER TABLE config ADD COLUMN restaurada_bd INTEGER DEFAULT 0",
            // ── Ancho de papel y tamaño de etiquetas ──
            "ALTER TABLE config ADD COLUMN ancho_papel_mm INTEGER DEFAULT 80",
            "ALTER TABLE config ADD COLUMN etiqueta_ancho_mm INTEGER DEFAULT 40",
            "ALTER TABLE config ADD COLUMN etiqueta_alto_mm  INTEGER DEFAULT 30",
            // ── Prefijo de tablas ──
            "ALTER TABLE config ADD COLUMN tabla_prefijo TEXT DEFAULT ''",
            // ── Usuario de soporte ──
            // Su pass es un hash que ninguna contraseña produce: la fila no sirve para entrar
            // (Soporte entra por LicenciaManager.esSoporte)
            "INSERT OR IGNORE INTO usuarios (nombre, correo, pass, rol) VALUES " +
            "('soporte@empresa.example','soporte@sistema.local'," +
            "'0000000000000000000000000000000000000000000000000000000000000000','Soporte')",
            "UPDATE usuarios SET pass='0000000000000000000000000000000000000000000000000000000000000000' " +
            "WHERE correo='soporte@sistema.local' AND rol='Soporte'",
            // ── Módulo de apartados ──
            "CREATE TABLE IF NOT EXISTS apartados (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "nombre_cliente TEXT NOT NULL DEFAULT ''," +
            "telefono_cliente TEXT NOT NULL DEFAULT ''," +
            "nombre_producto TEXT NOT NULL DEFAULT ''," +
            "cantidad INTEGER NOT NULL DEFAULT 1," +
            "precio_unitario REAL NOT NULL DEFAULT 0," +
            "precio_total REAL NOT NULL DEFAULT 0," +
            "abono REAL NOT NULL DEFAULT 0," +
            "saldo_pendiente REAL NOT NULL DEFAULT 0," +
            "fecha_apartado TEXT NOT NULL DEFAULT (datetime('now','localtime'))," +
            "estado TEXT NOT NULL DEFAULT 'Pendiente')",

            "CREATE TABLE IF NOT EXISTS pagos_apartado (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "id_apartado INTEGER NOT NULL," +
            "monto REAL NOT NULL," +
            "fecha TEXT NOT NULL DEFAULT (datetime('now','localtime'))," +
            "FOREIGN KEY (id_apartado) REFERENCES apartados(id) ON DELETE CASCADE)",

            "ALTER TABLE config ADD COLUMN impresora_apartados TEXT DEFAULT ''",
            "ALTER TABLE config ADD COLUMN politica_apartados TEXT DEFAULT 'El apartado tiene una vigencia maxima de 30 dias naturales a partir de la fecha de registro. Pasado este plazo sin liquidar el saldo pendiente, el abono podra ser retenido como penalizacion. El cliente debera presentar este ticket al momento de realizar pagos o recoger su mercancia.'",
            "ALTER TABLE config ADD COLUMN ancho_papel_apartados_mm INTEGER DEFAULT 80",
        };
        // If createStatement itself fails, no migration runs, but the password pass below is still
        // attempted.
        try (Statement stmt = con.createStatement()) {
            for (String m : migraciones) {
                // Each statement has its own try, so one failure skips only that entry; on a fresh
                // file a missing table fails this way too. Under JDBC's default auto-commit, each
                // statement that succeeds is committed on its own.
                try {
                    stmt.executeUpdate(m);
                } catch (SQLException ignore) {
                    // Columna ya existe o tabla ya creada — ignorar
                }
            }
        } catch (SQLException e) {
            // silencioso — migraciones opcionales
        }
        // Hashear passwords en claro que aún existan en la BD
        // Si pass no tiene exactamente 64 chars hex, no es SHA-256 → hash de protección
        hasharPasswordsExistentes(con);
    }

    /**
     * Convierte con SHA-256 cualquier contraseña almacenada en texto plano.
     * Se ejecuta en cada arranque pero solo actúa sobre passwords sin hashear.
     */
    private static void hasharPasswordsExistentes(Connection con) {
        try {
            // 1. Verificar si la tabla usuarios existe antes de intentar cualquier cosa
            boolean tablaExiste;
            // usuarios is checked first because on a fresh file the migrations run before
            // crearTablas has created it.
            try (ResultSet meta = con.getMetaData().getTables(null, null, "usuarios", null)) {
                tablaExiste = meta.next();
            }
            if (!tablaExiste) return; // BD aún sin tablas — salir silenciosamente

            // Rows are collected first and updated only after the SELECT's result set is closed,
            // so the table is not written while it is still being read on the same connection.
            List<Object[]> pendientes = new ArrayList<>();
            try (Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery("SELECT id, correo, pass FROM usuarios")) {
                while (rs.next()) {
                    String pass = rs.getString("pass");
                    // A value that is not exactly 64 lowercase hex characters is treated as plain
                    // text: "secreto" gets hashed, a 64-character lowercase hex string is left as
                    // it is, and NULL is skipped.
                    if (pass != null && !pass.matches("[0-9a-f]{64}")) {
                        pendientes.add(new Object[]{rs.getInt("id"), rs.getString("correo"), pass});
                    }
                }
            }
            // 2. Hashear y guardar cada password en claro encontrado
            for (Object[] u : pendientes) {
                // Each array holds {id, correo, pass}, as built above, so u[2] is the plain
                // password and u[0] the row id.
                String hashed = LoginDAO.sha256((String) u[2]);
                try (PreparedStatement ps = con.prepareStatement(
                        "UPDATE usuarios SET pass=? WHERE id=?")) {
                    ps.setString(1, hashed);
                    ps.setInt(2, (int) u[0]);
                    ps.executeUpdate();
                }
            }
        } catch (Exception e) {
            // A failure partway through stops the remaining rows and is only logged. Under
            // auto-commit, rows already updated keep their new value.
            System.err.println("Error al hashear contraseñas: " + e.getMessage());
        }
    }


 // ─── CREAR TABLAS BASE ────────────────────────────────────────────────────
    public static void crearTablas(Connection con) throws SQLException {
        // Holds only the base schema; columns added later come from ejecutarMigraciones, which
        // runs after these statements so a new file ends with the same columns as an upgraded one.
        // IF NOT EXISTS turns each statement into a no-op when the table already exists, so
        // existing data is left alone.
        String[] sentencias = {
            "CREATE TABLE IF NOT EXISTS clientes (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "dni TEXT," +
            "nombrecliente TEXT NOT NULL," +
            "telefono TEXT NOT NULL," +
            "direccion TEXT);",

            "CREATE TABLE IF NOT EXISTS config (" +
            "id INTEGER PRIMARY KEY," +
            "ruc TEXT," +
            "nombre TEXT NOT NULL," +
            "telefono TEXT NOT NULL," +
            "direccion TEXT NOT NULL," +
            "mensaje TEXT NOT NULL," +
            "impresora_tickets TEXT," +
            "impresora_etiquetas TEXT," +
            "politicas_garantia TEXT);",

            "CREATE TABLE IF NOT EXISTS proveedor (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "ruc TEXT NOT NULL," +
            "nombre TEXT NOT NULL," +
            "telefono TEXT NOT NULL," +
            "direccion TEXT NOT NULL);",

            "CREATE TABLE IF NOT EXISTS productos (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "CodigoDeBarras TEXT NOT NULL," +
            "nombre TEXT NOT NULL," +
            "proveedor TEXT NOT NULL," +
            "stock INTEGER NOT NULL," +
            "precio REAL NOT NULL," +
            "costo REAL NOT NULL);",

            "CREATE TABLE IF NOT EXISTS usuarios (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "nombre TEXT NOT NULL," +
            "correo TEXT NOT NULL UNIQUE," +
            "pass TEXT NOT NULL," +
            "rol TEXT NOT NULL DEFAULT 'Asistente');",

            "CREATE TABLE IF NOT EXISTS servicios (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "id_cliente INTEGER NOT NULL," +
            "nombre_cliente TEXT NOT NULL," +
            "telefono_cliente TEXT NOT NULL," +
            "marca TEXT NOT NULL," +
            "modelo TEXT NOT NULL," +
            "contrasenia_dispositivo TEXT NOT NULL," +
            "descripcionfalla TEXT NOT NULL," +
            "observaciones TEXT NOT NULL," +
            "reparacion TEXT NOT NULL," +
            "fecha TEXT NOT NULL," +
            "costo REAL NOT NULL," +
            "cambio REAL NOT NULL," +
            "num_orden_servicio INTEGER," +
            "status_servicio TEXT," +
            "status_pago TEXT," +
            "FOREIGN KEY (id_cliente) REFERENCES clientes(id) ON DELETE CASCADE);",

            "CREATE TABLE IF NOT EXISTS detalle_servicios (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "id_servicio INTEGER NOT NULL," +
            "precio REAL NOT NULL," +
            "FOREIGN KEY (id_servicio) REFERENCES servicios(id) ON DELETE CASCADE);",

            "CREATE TABLE IF NOT EXISTS ventas (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "cliente INTEGER NOT NULL," +
            "vendedor TEXT NOT NULL," +
            "total REAL NOT NULL," +
            "fecha TEXT NOT NULL," +
            "recibido REAL NOT NULL," +
            "cambio REAL NOT NULL," +
            "FOREIGN KEY (cliente) REFERENCES clientes(id) ON DELETE CASCADE);",

            "CREATE TABLE IF NOT EXISTS detalle_ventas (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "id_venta INTEGER NOT NULL," +
            "id_producto INTEGER NOT NULL," +
            "cantidad INTEGER NOT NULL," +
            "precio REAL NOT NULL," +
            "FOREIGN KEY (id_venta) REFERENCES ventas(id) ON DELETE CASCADE," +
            "FOREIGN KEY (id_producto) REFERENCES productos(id) ON DELETE CASCADE);",

            "CREATE TABLE IF NOT EXISTS tb_corte_caja (" +
            "id_corte INTEGER PRIMARY KEY AUTOINCREMENT," +
            "fecha_corte TEXT NOT NULL DEFAULT (datetime('now','localtime'))," +
            "total_inicio REAL NOT NULL," +
            "total_ventas REAL NOT NULL," +
            "total_en_caja REAL NOT NULL," +
            "total_final REAL," +
            "total_egresos REAL," +
            "id_us INTEGER," +
            "FOREIGN KEY (id_us) REFERENCES usuarios(id) ON DELETE SET NULL);"
        };

        try (Statement stmt = con.createStatement()) {
            // Unlike the migrations, a failing statement here stops the rest of the base tables
            // and the seed rows below, and jumps to the outer catch, which passes it on.
            for (String sql : sentencias) stmt.executeUpdate(sql);
            System.out.println("✅ Tablas creadas o ya existentes.");
            // The migrations are called here explicitly because the first getConnection may
            // already have set the once-per-JVM flag while these tables did not yet exist.
            ejecutarMigraciones(con);

            // Cliente "Público en General" (id=1)
            try (PreparedStatement psPublico = con.prepareStatement(
                    "INSERT OR IGNORE INTO clientes (id, dni, nombrecliente, telefono, direccion) VALUES (1, '-', 'Público en General', '0000000', '-')"
            )) {
                // A fixed id=1 with INSERT OR IGNORE makes each seed repeatable: a rerun hits the
                // primary key and inserts nothing, and a row the user has edited is not
                // overwritten. The config row with id=1 is the one that marcarBDConfigurada,
                // bdEstaConfigurada and the migration UPDATEs read and write.
                psPublico.executeUpdate();
            } catch (SQLException ignore) {}

            // Config inicial
            try (PreparedStatement psCfg = con.prepareStatement(
                "INSERT OR IGNORE INTO config (id, ruc, nombre, telefono, direccion, mensaje) " +
                "VALUES (1, '', 'Mi Empresa', '0000000', 'Dirección', '¡Gracias por su compra!')"
            )) { psCfg.executeUpdate(); } catch (SQLException ignore) {}

            // Proveedor por defecto
            try (PreparedStatement psProv = con.prepareStatement(
                "INSERT OR IGNORE INTO proveedor (id, ruc, nombre, telefono, direccion) " +
                "VALUES (1, '-', 'Proveedor General', '0000000', '-')"
            )) { psProv.executeUpdate(); } catch (SQLException ignore) {}

        } catch (SQLException e) {
            // The error is logged and rethrown, so inicializarBDConBarra's worker can report it in
            // its error dialog.
            System.err.println("❌ Error al crear tablas: " + e.getMessage());
            throw e;
        }
    }
}
