/*
 * Builds a service order PDF from the values passed in, then prints it or shows it.
 * generarPDFVenta creates the file under the working directory and attaches a PdfWriter before
 * opening the document. It fills the document through agregarContenidoPDF and closes it, and only
 * then looks up the ticket printer in config. imprimirPDFDirecto either hands the finished file to
 * PowerShell's PrintTo verb or opens it with the desktop's default viewer. agregarContenidoPDF
 * reads the company header from config through ConexionUniversal, and the two small helpers build
 * the table cells.
 */
package Modelo;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.FontSelector;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ServicioDAO {
    private final String url = "jdbc:mysql://localhost:3306/sistema?serverTimezone=UTC";
    private final String user = "root";
    private final String password = "DB_PASSWORD";

    /**
     * Builds the service order PDF, then prints it on the configured printer or opens it. Returns
     * false, after writing the error to stderr, when the PDF was not produced.
     */
    public boolean generarPDFVenta(int numeroServicio, String nombreCliente, String telefonoCliente, String hora, double costo,
                                String marca, String modelo, String contrasenia, String descripcionFalla,
                                String observaciones, String reparacion, double cambio, String fecha,
                                String statusServicio, String statusPago, boolean microfono, boolean bluetooth,boolean bocina, boolean wifi, boolean centroCarga, boolean pantalla,boolean camara, boolean touch) {
        // Created before the try so the finally block can still reach it and close it after a
        // failure.
        Document doc = new Document(PageSize.A4);
        try {
            // Crear PDF en una carpeta dentro del directorio de trabajo
            String basePath = System.getProperty("user.dir");
            // The folder is resolved against user.dir, so where the PDFs land depends on the
            // directory the program was started from. If mkdirs fails, the FileOutputStream below
            // throws and the method returns false.
            File carpeta = new File(basePath + File.separator + ".ServiciosTallerEjemplo");
            if (!carpeta.exists()) carpeta.mkdirs();

            // Nombre del archivo
            String nombreArchivo = "SERVICIO_" + numeroServicio + "_" + nombreCliente.replace(" ", "_") + ".pdf";
            // Only spaces are replaced; for example, service 42 for "Ana Ruiz" becomes
            // SERVICIO_42_Ana_Ruiz.pdf. The same number and name overwrite the earlier file, and a
            // null name throws here and ends in the false return.
            File file = new File(carpeta.getAbsolutePath() + File.separator + nombreArchivo);

            // Configuración del documento con márgenes personalizados
            FileOutputStream archivo = new FileOutputStream(file);
            // The writer must be attached before doc.open(), or nothing added afterwards reaches
            // the file.
            PdfWriter.getInstance(doc, archivo);

            //Márgenes
            doc.setMargins(20, 20, 20, 20); // izquierda, derecha, arriba, abajo

            // Margins set before open() already apply to the first page.
            doc.open();

            //Agregar contenido
            agregarContenidoPDF(doc, numeroServicio, nombreCliente, telefonoCliente, hora, costo, marca,
                    modelo, contrasenia, descripcionFalla, observaciones, reparacion,
                    cambio, fecha, statusServicio, statusPago, microfono, bluetooth, bocina, wifi, centroCarga, pantalla, camara, touch);

            // Closing the document writes out the PDF trailer; the stream is closed after it, so
            // the file is complete before any printing starts.
            doc.close();
            archivo.close();

            // Leer impresora preferida desde config y enviar PDF directamente (Windows/PowerShell)
            String nombreImpresora = "";
            // Runs in its own try, so any failure here leaves the printer name empty. The method
            // then just opens the PDF, which is already written.
            try (Connection conSQLite = ConexionUniversal.getConnection();
                 PreparedStatement psConf = conSQLite.prepareStatement("SELECT impresora_tickets FROM config WHERE id = 1");
                 ResultSet rsConf = psConf.executeQuery()) {
                // A missing row with id 1 or a null column keeps the empty string, which
                // imprimirPDFDirecto treats as no printer.
                if (rsConf.next() && rsConf.getString("impresora_tickets") != null) {
                    nombreImpresora = rsConf.getString("impresora_tickets").trim();
                }
            } catch (Exception ignore) {
            }
            // imprimirPDFDirecto catches its own errors, so true is returned once the PDF exists,
            // whether or not printing or opening worked.
            imprimirPDFDirecto(file, nombreImpresora);
            return true;

        } catch (Exception e) {
            // Reached for file, layout or content errors. A partly written file may remain on
            // disk.
            System.err.println("Error al generar el PDF: " + e.getMessage());
            return false;
        } finally {
            // Cierra el archivo también tras un error; sin páginas, close() lanza y se ignora
            if (doc.isOpen()) try { doc.close(); } catch (RuntimeException ignore) {}
        }
    }


    /**
     * With no printer name, the file is opened in the default viewer. Otherwise a PowerShell
     * process asks the application registered for PDF to print it on that printer.
     */
    private void imprimirPDFDirecto(File archivo, String nombreImpresora) {
        if (nombreImpresora == null || nombreImpresora.isEmpty()) {
            // Si no hay impresora configurada, abrir el PDF normalmente
            try {
                Desktop.getDesktop().open(archivo);
            } catch (Exception e) {
                System.err.println("No se pudo abrir el PDF: " + e.getMessage());
            }
            return;
        }
        try {
            String absPath = archivo.getAbsolutePath();
            // Inside a PowerShell single-quoted string a quote is written as two quotes. For
            // example, C:\O'Brien\x.pdf becomes 'C:\O''Brien\x.pdf', and the path stays one
            // literal.
            String safeRuta = absPath.replace("'", "''");
            // The printer name sits in double quotes inside a single-quoted argument, so single
            // quotes are doubled for PowerShell and double quotes are backslash-escaped for the
            // argument passed to the print handler.
            String safeImp = nombreImpresora.replace("'", "''").replace("\"", "\\\"");
            // Imprimir con la aplicación asociada a PDF en la impresora indicada
            String cmd = "Start-Process -FilePath '" + safeRuta + "' -Verb PrintTo -ArgumentList '\"" + safeImp + "\"' -WindowStyle Hidden";
            // The whole command travels as one -Command argument, and -NoProfile skips user
            // profile scripts. start() does not wait, so only a failure to launch PowerShell
            // reaches the fallback below; a failed print job goes unnoticed.
            ProcessBuilder pb = new ProcessBuilder("powershell", "-NoProfile", "-Command", cmd);
            pb.start();
        } catch (Exception ex) {
            System.err.println("Error al imprimir PDF: " + ex.getMessage());
            try {
                // Fallback so the user still sees the order when the print process could not be
                // started.
                Desktop.getDesktop().open(archivo);
            } catch (Exception ignore) {}
        }
    }

    /**
     * Adds the sections in a fixed top-to-bottom order: header, title, service data, device data,
     * status, checklist, terms, signatures, footer. The document must already be open. A
     * DocumentException propagates to generarPDFVenta, which turns it into a false return.
     */
    private void agregarContenidoPDF(Document doc, int numeroServicio, String nombreCliente, String telefonoCliente,
                                     String hora, double costo, String marca, String modelo, String contrasenia,
                                     String descripcionFalla, String observaciones, String reparacion,
                                     double cambio, String fecha, String statusServicio, String statusPago, boolean microfono, boolean bluetooth,boolean bocina, boolean wifi, boolean centroCarga, boolean pantalla,boolean camara, boolean touch) throws DocumentException {

        // Fuentes
        Font fontTitulo = new Font(Font.FontFamily.HELVETICA, 14, Font.BOLD, BaseColor.DARK_GRAY);
        // All fonts are built-in Helvetica variants, so no font files are needed at runtime.
        Font fontSubtitulo = new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD);
        Font fontContenido = new Font(Font.FontFamily.HELVETICA, 9);
        Font fontContenidoBold = new Font(Font.FontFamily.HELVETICA, 9, Font.BOLD);
        Font fontFooter = new Font(Font.FontFamily.HELVETICA, 8, Font.ITALIC);

        // ========== ENCABEZADO CON LOGO ==========
        PdfPTable encabezado = new PdfPTable(2);
        encabezado.setWidthPercentage(100);
        // Relative widths: the logo column takes a quarter of the row and the company data three
        // quarters.
        encabezado.setWidths(new float[]{1, 3});
        // Affects only cells iText creates itself, such as the filler cells from completeRow.
        // Explicit PdfPCells set their own border.
        encabezado.getDefaultCell().setBorder(0);

        // Logo (izquierda)
        try {
            // If the resource is missing, getResource yields null and getInstance fails. The catch
            // skips the logo, leaving the row one cell short.
            Image img = Image.getInstance(getClass().getResource("/Img/Cp.png"));
            // Keeps the logo's aspect ratio while fitting it inside 80×80 points.
            img.scaleToFit(80, 80);
            PdfPCell imgCell = new PdfPCell(img);
            imgCell.setBorder(0);
            imgCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            imgCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            encabezado.addCell(imgCell);
        } catch (Exception e) {
            System.err.println("No se pudo cargar la imagen del logo: " + e.getMessage());
        }

        // Datos de la empresa (derecha)
        try (Connection con = ConexionUniversal.getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT * FROM config");
             ResultSet rs = ps.executeQuery()) {

            // Only the first row of config is used; an empty table leaves the right side of the
            // header empty.
            if (rs.next()) {
                Paragraph empresaInfo = new Paragraph();
                empresaInfo.setAlignment(Element.ALIGN_LEFT);
                // A null column is concatenated as the text "null" rather than failing.
                empresaInfo.add(new Chunk(rs.getString("nombre") + "\n", fontTitulo));
                empresaInfo.add(new Chunk("RUC: " + rs.getString("ruc") + "\n", fontContenidoBold));
                empresaInfo.add(new Chunk(rs.getString("direccion") + "\n", fontContenido));
                empresaInfo.add(new Chunk("Tel: " + rs.getString("telefono") + "\n", fontContenido));

                PdfPCell infoCell = new PdfPCell(empresaInfo);
                infoCell.setBorder(0);
                infoCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                encabezado.addCell(infoCell);
            }
        } catch (SQLException e) {
            System.err.println("Error al obtener datos de configuración: " + e.getMessage());
        }

        // Sin logo o sin datos de la empresa, la fila se completa para que no se pierda
        encabezado.completeRow();
        doc.add(encabezado);

        // Línea decorativa
        LineSeparator line = new LineSeparator();
        // This one separator object is reused for every divider line in the document.
        line.setLineWidth(1f);
        doc.add(new Chunk(line));
        doc.add(Chunk.NEWLINE);

        // ========== TÍTULO DEL DOCUMENTO ==========
        Paragraph titulo = new Paragraph("ORDEN DE SERVICIO TÉCNICO", fontTitulo);
        titulo.setAlignment(Element.ALIGN_CENTER);
        titulo.setSpacingAfter(10);
        doc.add(titulo);

        // ========== INFORMACIÓN DEL SERVICIO (CENTRADA) ==========
        PdfPTable infoServicio = new PdfPTable(2);
        // On A4 with 20-point margins the usable width is 555 pt; 80% of that is 444 pt, split 1:3
        // into 111 pt for labels and 333 pt for values.
        infoServicio.setWidthPercentage(80);
        infoServicio.setHorizontalAlignment(Element.ALIGN_CENTER);
        infoServicio.setWidths(new float[]{1, 3});
        infoServicio.setSpacingBefore(10);
        infoServicio.setSpacingAfter(10);

        // Cells fill rows left to right, so each label/value call pair forms one row. An odd
        // number of calls would leave a trailing incomplete row that iText does not render.
        addCell(infoServicio, "N° de Servicio:", fontContenidoBold, Element.ALIGN_RIGHT);
        addCell(infoServicio, String.valueOf(numeroServicio), fontContenido, Element.ALIGN_LEFT);

        addCell(infoServicio, "Fecha:", fontContenidoBold, Element.ALIGN_RIGHT);
        addCell(infoServicio, fecha, fontContenido, Element.ALIGN_LEFT);

        addCell(infoServicio, "Cliente:", fontContenidoBold, Element.ALIGN_RIGHT);
        addCell(infoServicio, nombreCliente, fontContenido, Element.ALIGN_LEFT);

        addCell(infoServicio, "Teléfono:", fontContenidoBold, Element.ALIGN_RIGHT);
        addCell(infoServicio, telefonoCliente, fontContenido, Element.ALIGN_LEFT);

        addCell(infoServicio, "Costo:", fontContenidoBold, Element.ALIGN_RIGHT);
        // String.format uses the default locale. 1500.5 prints as "$1500.50" under a dot-decimal
        // locale and "$1500,50" under a comma-decimal one.
        addCell(infoServicio, "$" + String.format("%.2f", costo), fontContenido, Element.ALIGN_LEFT);

        addCell(infoServicio, "Cambio:", fontContenidoBold, Element.ALIGN_RIGHT);
        addCell(infoServicio, "$" + String.format("%.2f", cambio), fontContenido, Element.ALIGN_LEFT);

        doc.add(infoServicio);
        doc.add(new Chunk(line));
        doc.add(Chunk.NEWLINE);

        // ========== DATOS DEL DISPOSITIVO (SECCIÓN CENTRADA) ==========
        Paragraph dispositivoTitulo = new Paragraph("INFORMACIÓN DEL DISPOSITIVO", fontSubtitulo);
        dispositivoTitulo.setAlignment(Element.ALIGN_CENTER);
        dispositivoTitulo.setSpacingAfter(5);
        doc.add(dispositivoTitulo);

        PdfPTable infoDispositivo = new PdfPTable(2);
        infoDispositivo.setWidthPercentage(80);
        infoDispositivo.setHorizontalAlignment(Element.ALIGN_CENTER);
        infoDispositivo.setWidths(new float[]{1, 3});

        addCell(infoDispositivo, "Marca:", fontContenidoBold, Element.ALIGN_RIGHT);
        addCell(infoDispositivo, marca, fontContenido, Element.ALIGN_LEFT);

        addCell(infoDispositivo, "Modelo:", fontContenidoBold, Element.ALIGN_RIGHT);
        addCell(infoDispositivo, modelo, fontContenido, Element.ALIGN_LEFT);

        // The device passcode is printed verbatim on the order.
        addCell(infoDispositivo, "Contraseña:", fontContenidoBold, Element.ALIGN_RIGHT);
        addCell(infoDispositivo, contrasenia, fontContenido, Element.ALIGN_LEFT);

        addCell(infoDispositivo, "Descripción de la falla:", fontContenidoBold, Element.ALIGN_RIGHT);
        addCell(infoDispositivo, descripcionFalla, fontContenido, Element.ALIGN_LEFT);

        addCell(infoDispositivo, "Observaciones:", fontContenidoBold, Element.ALIGN_RIGHT);
        addCell(infoDispositivo, observaciones, fontContenido, Element.ALIGN_LEFT);

        addCell(infoDispositivo, "Reparación realizada:", fontContenidoBold, Element.ALIGN_RIGHT);
        addCell(infoDispositivo, reparacion, fontContenido, Element.ALIGN_LEFT);

        doc.add(infoDispositivo);
        doc.add(new Chunk(line));
        doc.add(Chunk.NEWLINE);

        // ========== ESTADO DEL SERVICIO (COMPACTO Y CENTRADO) ==========
        Paragraph estadoTitulo = new Paragraph("ESTADO DEL SERVICIO", fontSubtitulo);
        estadoTitulo.setAlignment(Element.ALIGN_CENTER);
        estadoTitulo.setSpacingAfter(5);
        doc.add(estadoTitulo);

        PdfPTable estadoTable = new PdfPTable(2);
        // Half the usable width with two equal columns, about 138 pt each on A4.
        estadoTable.setWidthPercentage(50);
        estadoTable.setHorizontalAlignment(Element.ALIGN_CENTER);
        estadoTable.setWidths(new float[]{1, 1});

        addCell(estadoTable, "Estado del servicio:", fontContenidoBold, Element.ALIGN_RIGHT);
        addCell(estadoTable, statusServicio, fontContenido, Element.ALIGN_LEFT);

        addCell(estadoTable, "Estado de pago:", fontContenidoBold, Element.ALIGN_RIGHT);
        addCell(estadoTable, statusPago, fontContenido, Element.ALIGN_LEFT);

        doc.add(estadoTable);
        doc.add(Chunk.NEWLINE);


// ========== PROTOCOLO DE REVISIÓN (CHECKLIST) ==========
        Paragraph protocoloTitulo = new Paragraph("PROTOCOLO DE REVISIÓN", fontSubtitulo);
        protocoloTitulo.setAlignment(Element.ALIGN_CENTER);
        protocoloTitulo.setSpacingAfter(5);
        doc.add(protocoloTitulo);

// Tabla para los checklist (4 columnas)
        PdfPTable protocoloTable = new PdfPTable(4);
        protocoloTable.setWidthPercentage(90);
        protocoloTable.setHorizontalAlignment(Element.ALIGN_CENTER);
        protocoloTable.setSpacingAfter(10);

        addProtocoloCell(protocoloTable, "Micrófono", microfono, fontContenido);
        addProtocoloCell(protocoloTable, "Bluetooth", bluetooth, fontContenido);
        addProtocoloCell(protocoloTable, "Bocina", bocina, fontContenido);
        addProtocoloCell(protocoloTable, "WiFi", wifi, fontContenido);
        addProtocoloCell(protocoloTable, "Centro de carga", centroCarga, fontContenido);
        addProtocoloCell(protocoloTable, "Pantalla", pantalla, fontContenido);
        addProtocoloCell(protocoloTable, "Cámara", camara, fontContenido);
        addProtocoloCell(protocoloTable, "Touch", touch, fontContenido);


        doc.add(protocoloTable);
        doc.add(new Chunk(line));
        doc.add(Chunk.NEWLINE);

        // ========== TÉRMINOS Y FIRMAS ==========
        Paragraph terminosTitulo = new Paragraph("TÉRMINOS Y CONDICIONES", fontSubtitulo);
        terminosTitulo.setAlignment(Element.ALIGN_CENTER);
        terminosTitulo.setSpacingAfter(5);
        doc.add(terminosTitulo);

        Paragraph terminos = new Paragraph();
        // Must come before the add calls: Paragraph.add(String) wraps each line in a chunk using
        // the paragraph's current font.
        terminos.setFont(fontContenido);
        terminos.setAlignment(Element.ALIGN_CENTER);
        terminos.add("1. La garantía es de 30 días desde la reparación.\n");
        terminos.add("2. No aplica en dispositivos mojados, apagados o golpeados.\n");
        terminos.add("3. Cubre solo el desperfecto original.\n");
        terminos.add("4. El cliente tiene 7 días para recoger el equipo.\n");
        terminos.add("5. No se garantiza el estado del dispositivo tras la reparación.\n");
        terminos.add("6. Después de 30 días, el equipo no reclamado será considerado abandonado.\n");
        terminos.add("7. La entrega se realiza solo al titular o con autorización previa.\n");
        terminos.add("8. Es obligatorio presentar el ticket de pago.\n");
        terminos.add("9. El diagnóstico se paga al ingresar el equipo.\n");
        terminos.add("10. Si se autoriza, solo se cobra mano de obra.\n");

        doc.add(terminos);
        doc.add(Chunk.NEWLINE);

        // ========== SECCIÓN DE FIRMAS ==========
        PdfPTable firmas = new PdfPTable(2);
        firmas.setWidthPercentage(80);
        firmas.setHorizontalAlignment(Element.ALIGN_CENTER);
        firmas.getDefaultCell().setBorder(0);

        // Celda 1 - Firma del cliente
        PdfPCell firmaCliente = new PdfPCell();
        // Cells filled with addElement lay out their content themselves, so the centering comes
        // from the paragraph's alignment.
        firmaCliente.setBorder(0);
        firmaCliente.setHorizontalAlignment(Element.ALIGN_CENTER);
        Paragraph cliente = new Paragraph();
        cliente.setAlignment(Element.ALIGN_CENTER);
        cliente.add(new Chunk("___________________________\n", fontContenido));
        cliente.add(new Chunk("Firma del Cliente\n", fontContenido));
        cliente.add(new Chunk("Nombre: " + nombreCliente + "\n", fontContenido));
        // The date is the string passed in, printed unchanged, just like in the service table.
        cliente.add(new Chunk("Fecha: " + fecha, fontContenido));
        firmaCliente.addElement(cliente);
        firmas.addCell(firmaCliente);

        // Celda 2 - Firma del técnico
        PdfPCell firmaTecnico = new PdfPCell();
        firmaTecnico.setBorder(0);
        firmaTecnico.setHorizontalAlignment(Element.ALIGN_CENTER);
        Paragraph tecnico = new Paragraph();
        tecnico.setAlignment(Element.ALIGN_CENTER);
        tecnico.add(new Chunk("___________________________\n", fontContenido));
        tecnico.add(new Chunk("Firma del Técnico\n", fontContenido));
        // The technician's name is left as a blank line to be written by hand.
        tecnico.add(new Chunk("Nombre: ___________________\n", fontContenido));
        tecnico.add(new Chunk("Fecha: " + fecha, fontContenido));
        firmaTecnico.addElement(tecnico);
        firmas.addCell(firmaTecnico);

        doc.add(firmas);

        // Footer
        Paragraph footer = new Paragraph("Gracias por confiar en nuestros servicios", fontFooter);
        footer.setAlignment(Element.ALIGN_CENTER);
        doc.add(footer);
    }

    // Método auxiliar: celda sin borde con la alineación indicada
    private void addCell(PdfPTable table, String text, Font font, int alignment) {
        PdfPCell cell = new PdfPCell(new Phrase(text, font));
        cell.setBorder(0);
        // The bottom padding is what separates the rows, since these cells have no borders.
        cell.setPaddingBottom(5);
        cell.setHorizontalAlignment(alignment);
        table.addCell(cell);
    }

    // Método auxiliar para el protocolo de revisión (sin centrar)
    private void addProtocoloCell(PdfPTable table, String nombre, boolean estado, Font font) {
        // For example, touch=false yields "Touch: ✗ No funciona" once the name is prefixed below.
        String estadoTexto = estado ? "✓ Funciona" : "✗ No funciona";
        // Helvetica no tiene ✓ ni ✗: esos signos salen con ZapfDingbats
        FontSelector selector = new FontSelector();
        selector.addFont(font);
        // Same size as the text font, so the symbols line up with the 9-point labels.
        selector.addFont(new Font(Font.FontFamily.ZAPFDINGBATS, font.getSize()));
        // process() splits the text by which font has each glyph. "Touch: ✓ Funciona" becomes
        // "Touch: " and " Funciona" in Helvetica with the check mark in ZapfDingbats.
        PdfPCell cell = new PdfPCell(selector.process(nombre + ": " + estadoTexto));
        cell.setBorder(0);
        cell.setPaddingBottom(3);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT); // Mantenemos alineación izquierda para las casillas
        table.addCell(cell);
    }
}
