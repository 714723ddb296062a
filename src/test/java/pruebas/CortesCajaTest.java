/*
 * Tests the Cortes_caja window against one prepared day: table rows and totals, validation and
 * saving of expenses, closing the register once per day, the PDF report, Excel export and dark
 * mode from Sistema. Windows are created and read on the EDT, and private components are reached
 * by field name through campo.
 */
package pruebas;

import Modelo.LoginDAO;
import Vista.Cortes_caja;
import Vista.Sistema;


import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static pruebas.Entorno.*;

/** Corte de caja: filas y totales del día, egresos, cierre, PDF, Excel y tema oscuro. */
class CortesCajaTest {

    /**
     * Id of the Caja user; the window, the expense and the opening balance all belong to this
     * user.
     */
    private int idUsuario;

    /** Un día con una venta (2 x 100), un servicio (150) y un egreso (30); inicio 500. */
    @BeforeEach
    void dia() throws Exception {
        // Totals the test expects: sales 200 plus service 150 give 350; 500 opening plus 350 give
        // 850; minus the 30 expense leaves 820.
        baseNueva();
        sql("INSERT INTO usuarios (nombre, correo, pass, rol) VALUES ('Caja', 'caja@taller.example', ?, 'Administrador')",
                LoginDAO.sha256("secreto1"));
        idUsuario = Integer.parseInt(valor("SELECT id FROM usuarios WHERE correo='caja@taller.example'"));
        String ahora = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        sql("INSERT INTO productos (id, CodigoDeBarras, nombre, proveedor, stock, precio, costo) VALUES (1,'750','Funda','General',10,100,60)");
        // ventas.fecha holds epoch milliseconds as text, while servicios.fecha below holds a
        // formatted date-time.
        sql("INSERT INTO ventas (id, cliente, vendedor, total, fecha, recibido, cambio) VALUES (1,1,'Caja',200,?,200,0)",
                String.valueOf(System.currentTimeMillis()));
        sql("INSERT INTO detalle_ventas (id_venta, id_producto, cantidad, precio) VALUES (1,1,2,100)");
        // Una venta de ayer no entra
        sql("INSERT INTO ventas (id, cliente, vendedor, total, fecha, recibido, cambio) VALUES (2,1,'Caja',999,?,999,0)",
                String.valueOf(System.currentTimeMillis() - 86400000L * 2));
        sql("INSERT INTO detalle_ventas (id_venta, id_producto, cantidad, precio) VALUES (2,1,1,999)");
        sql("INSERT INTO servicios (id_cliente, nombre_cliente, telefono_cliente, marca, modelo, contrasenia_dispositivo, "
            + "descripcionfalla, observaciones, reparacion, fecha, costo, cambio) "
            + "VALUES (1,'Ana','555','Moto','G8','1234','Pantalla rota','','Cambio de pantalla',?,150,0)", ahora);
        sql("INSERT INTO movimientos_caja (tipo, concepto, monto, id_us) VALUES ('Egreso','Papelería',30,?)", idUsuario);
        // Opening balance of 500 for this user.
        sql("INSERT INTO tb_corte_caja (total_inicio, total_ventas, total_en_caja, id_us) VALUES (500,0,500,?)", idUsuario);
    }

    private Cortes_caja abrir() throws Exception {
        // The window is created and shown on the EDT.
        return enEdt(() -> { Cortes_caja c = new Cortes_caja(idUsuario); c.setVisible(true); return c; });
    }

    private static String etiqueta(Cortes_caja c, String nombre) throws Exception {
        return enEdt(() -> ((JLabel) campo(c, nombre)).getText());
    }

    @Test
    void listaLasFilasDeHoyConSusTotales() throws Exception {
        Cortes_caja c = abrir();
        JTable t = campo(c, "jTable_corte");
        // Three rows: the sale, the service and the expense.
        assertEquals(3, t.getRowCount());
        double suma = 0;
        for (int i = 0; i < 3; i++) suma += (Double) t.getValueAt(i, 5);
        // Column 5 sums to 200 + 150 − 30 = 320, so the expense appears there as a negative
        // amount.
        assertEquals(320.0, suma, 0.001);
        assertEquals("$ 350.00", etiqueta(c, "jLabel8_total_tabla"));
        assertEquals("500.00", etiqueta(c, "jLabel8_inicio"));
        assertEquals("$ 850.00", etiqueta(c, "jLabel8_en_caja"));
        assertEquals("-$ 30.00", etiqueta(c, "jLabel_menoseg"));
        assertEquals("$ 820.00", etiqueta(c, "jLabel_despues_de_egresos"));
    }

    @Test
    void agregarEgresoRechazaDatosMalosYGuardaElBueno() throws Exception {
        Cortes_caja c = abrir();
        JTextField motivo = campo(c, "jTextField_motivo");
        JTextField cantidad = campo(c, "jTextField_cantidad");
        try (Dialogos d = new Dialogos()) {
            // Each invalid motive/amount pair must raise its message, and the count check below
            // shows none of them was saved.
            String[][] casos = {{"", "10", "Debe ingresar un motivo"}, {"Luz", "", "Debe ingresar una cantidad"},
                                {"Luz", "diez", "Formato de cantidad inválido"}, {"Luz", "0", "mayor a cero"},
                                {"Luz", "-5", "mayor a cero"}};
            for (String[] caso : casos) {
                enEdt(() -> { motivo.setText(caso[0]); cantidad.setText(caso[1]); return null; });
                clic(boton(c.getContentPane(), "Agregar"));
                d.esperar(caso[2]);
            }
            // 1 is the fixture's own expense.
            assertEquals("1", valor("SELECT COUNT(*) FROM movimientos_caja"));

            // A decimal amount is accepted as it stands.
            enEdt(() -> { motivo.setText("Luz"); cantidad.setText("12.5"); return null; });
            clic(boton(c.getContentPane(), "Agregar"));
            d.esperar("Movimiento agregado correctamente");
        }
        assertEquals("12.5", valor("SELECT monto FROM movimientos_caja WHERE concepto='Luz'"));
        assertEquals(4, ((JTable) campo(c, "jTable_corte")).getRowCount());
        // Expenses are now 30 + 12.5 = 42.5, shown negative.
        assertEquals("-$ 42.50", etiqueta(c, "jLabel_menoseg"));
    }

    @Test
    void cerrarCajaInsertaUnaVezYActualizaElMismoDia() throws Exception {
        // The fixture's row is removed so the first close has to insert one.
        sql("DELETE FROM tb_corte_caja");
        try (Dialogos d = new Dialogos()) {
            Cortes_caja c = abrir();
            clic(boton(c.getContentPane(), "Cerrar caja"));
            d.esperar("Corte de caja registrado correctamente");
            assertEquals("1", valor("SELECT COUNT(*) FROM tb_corte_caja WHERE id_us=?", idUsuario));
            assertEquals("350.0", valor("SELECT total_ventas FROM tb_corte_caja"));
            // Egresos are stored as a negative total.
            assertEquals("-30.0", valor("SELECT total_egresos FROM tb_corte_caja"));

            // A second 10 expense on the same day, added after the first close.
            sql("INSERT INTO movimientos_caja (tipo, concepto, monto, id_us) VALUES ('Egreso','Agua',10,?)", idUsuario);
            d.textos.clear();
            c = abrir();
            clic(boton(c.getContentPane(), "↻ Actualizar"));
            clic(boton(c.getContentPane(), "Cerrar caja"));
            d.esperar("Corte de caja registrado correctamente");
        }
        assertEquals("1", valor("SELECT COUNT(*) FROM tb_corte_caja"));
        // Still one row, updated to −(30 + 10) = −40, so a second close on the same day updates
        // the row instead of adding one.
        assertEquals("-40.0", valor("SELECT total_egresos FROM tb_corte_caja"));
    }

    @Test
    void generarPdfEscribeElReporte() throws Exception {
        // The report is written to reporte_corte.pdf in the working directory; deleting it first
        // ensures the file checked is new.
        File pdf = new File("reporte_corte.pdf");
        pdf.delete();
        try (Dialogos d = new Dialogos()) {
            Cortes_caja c = abrir();
            clic(boton(c.getContentPane(), "Generar pdf"));
            esperar("reporte_corte.pdf", () -> pdf.length() > 0 && !d.textos.isEmpty());
        }
        String texto = textoPdf(pdf);
        assertTrue(texto.contains("Reporte de Corte"), texto);
        assertTrue(texto.contains("Usuario: Caja"), texto);
        assertTrue(texto.contains("Pantalla rota"), texto);
        // 820 = 500 + 350 − 30.
        assertTrue(texto.contains("Total neto: $ 820.00"), texto);
    }

    @Test
    void exportarExcelCopiaLaTablaYCancelarNoEscribe() throws Exception {
        File xls = new File("corte_prueba.xls");
        xls.delete();
        Cortes_caja c = abrir();
        JTable t = campo(c, "jTable_corte");
        try (Dialogos d = new Dialogos()) {
            clic(boton(c.getContentPane(), "Exportar a Excel"));
            // The first export runs before guardarEn is set, and the test expects no file from it.
            Thread.sleep(1500);
            assertFalse(xls.exists());
            d.guardarEn = xls.getAbsoluteFile();
            clic(boton(c.getContentPane(), "Exportar a Excel"));
            d.esperar("Archivo exportado en:");
        }
        try (HSSFWorkbook libro = new HSSFWorkbook(new FileInputStream(xls))) {
            Sheet hoja = libro.getSheetAt(0);
            // One header row plus one row per table row.
            assertEquals(t.getRowCount() + 1, hoja.getPhysicalNumberOfRows());
            for (int col = 0; col < t.getColumnCount(); col++) {
                assertEquals(t.getColumnName(col), hoja.getRow(0).getCell(col).getStringCellValue());
                for (int fila = 0; fila < t.getRowCount(); fila++) {
                    Object v = t.getValueAt(fila, col);
                    var celda = hoja.getRow(fila + 1).getCell(col);
                    if (v instanceof Number) {
                        assertEquals(CellType.NUMERIC, celda.getCellType());
                        assertEquals(((Number) v).doubleValue(), celda.getNumericCellValue(), 0.001);
                    } else {
                        assertEquals(String.valueOf(v), celda.getStringCellValue());
                    }
                }
            }
        }
    }

    @Test
    void elModoOscuroDeLaVentanaPrincipalLlegaAlCorte() throws Exception {
        // "caja" matches the user 'Caja' because names are compared without case.
        Modelo.login lg = new LoginDAO().log("caja", "secreto1");
        Sistema sis = enEdt(() -> { Sistema s = new Sistema(lg, lg.getId()); s.setVisible(true); return s; });
        clic(boton(sis.getContentPane(), "Corte de caja"));
        Cortes_caja c = esperarVentana(Cortes_caja.class);
        JPanel panel = campo(c, "jPanel1");
        // The corte panel starts light.
        assertEquals(Color.WHITE, panel.getBackground());

        clic(boton(sis.getContentPane(), "Modo oscuro"));
        // Ticking the checkbox in Sistema must darken the already open corte window.
        esperar("tema oscuro", () -> new Color(45, 45, 45).equals(panel.getBackground()));
        // After a reload the table keeps the dark color (45, 45, 45).
        clic(boton(c.getContentPane(), "↻ Actualizar"));
        JTable t = campo(c, "jTable_corte");
        esperar("tabla oscura tras recargar", () -> new Color(45, 45, 45).equals(t.getBackground()));
    }
}
