/*
 * Saves a JTable to an .xls file. It asks for a path with a save dialog, then writes one sheet,
 * Corte: row 0 holds the column headers and each table row follows one row lower. Numbers become
 * numeric cells, null becomes an empty string, and other values use toString. Cancelling the
 * dialog writes nothing.
 */
package jtable_a_excel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Exporta las columnas y filas de un JTable a un libro de Excel (.xls).
 */
public class ExportarExcel {

    public void exportarExcel(JTable tabla) throws IOException {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("Libro de Excel (*.xls)", "xls"));
        chooser.setSelectedFile(new File("corte_caja.xls"));
        // Cancel or close returns with no file and no message.
        if (chooser.showSaveDialog(tabla) != JFileChooser.APPROVE_OPTION) return;

        File archivo = chooser.getSelectedFile();
        // Appends the extension only when missing: "corte" becomes "corte.xls", while "Corte.XLS"
        // is kept as typed.
        if (!archivo.getName().toLowerCase().endsWith(".xls")) {
            archivo = new File(archivo.getParentFile(), archivo.getName() + ".xls");
        }

        // Workbook and stream are closed by try-with-resources. An IOException propagates to the
        // caller, and the success message is then not shown.
        try (Workbook libro = new HSSFWorkbook();
             FileOutputStream out = new FileOutputStream(archivo)) {
            Sheet hoja = libro.createSheet("Corte");
            Row encabezado = hoja.createRow(0);
            // JTable column indices here are view indices, so headers and cells follow the columns
            // as currently shown.
            for (int c = 0; c < tabla.getColumnCount(); c++) {
                encabezado.createCell(c).setCellValue(tabla.getColumnName(c));
            }
            for (int r = 0; r < tabla.getRowCount(); r++) {
                // Data rows start at 1 because row 0 holds the headers.
                Row fila = hoja.createRow(r + 1);
                for (int c = 0; c < tabla.getColumnCount(); c++) {
                    Object valor = tabla.getValueAt(r, c);
                    // A Double 150.0 becomes a numeric cell; a String "Papelería" or a Date
                    // becomes text.
                    if (valor instanceof Number) {
                        fila.createCell(c).setCellValue(((Number) valor).doubleValue());
                    } else {
                        fila.createCell(c).setCellValue(valor == null ? "" : valor.toString());
                    }
                }
            }
            libro.write(out);
        }
        JOptionPane.showMessageDialog(tabla, "Archivo exportado en: " + archivo.getAbsolutePath());
    }
}
