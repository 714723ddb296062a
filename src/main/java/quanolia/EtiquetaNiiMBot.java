/*
 * Prints one small label showing a client's name, device brand, model and client id. main reads
 * the first service row joined to its client, finds a print service whose name matches ignoring
 * case, and sets a fixed paper size. It then hands a new instance holding that row's values to a
 * PrinterJob, which calls print to draw the text.
 */
package quanolia;

import Modelo.ConexionUniversal;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.print.PrintService;

public class EtiquetaNiiMBot implements Printable {

    private final String nombreCliente;
    private final String marca;
    private final String modelo;
    private final int idCliente;

    public EtiquetaNiiMBot(String nombreCliente, String marca, String modelo, int idCliente) {
        this.nombreCliente = nombreCliente;
        this.marca = marca;
        this.modelo = modelo;
        this.idCliente = idCliente;
    }

    public static void main(String[] args) {

        // The connection, statement and result set close through try-with-resources even when
        // printing throws, and any exception only reaches the logging catch below.
        try (Connection con = ConexionUniversal.getConnection()) {

            // Consulta para obtener datos del servicio y cliente
            String sql = "SELECT c.nombrecliente AS nombreCliente, s.marca, s.modelo, s.id_cliente " +
                         "FROM servicios s JOIN clientes c ON s.id_cliente = c.id LIMIT 1";

            try (PreparedStatement ps = con.prepareStatement(sql)) {

                try (ResultSet rs = ps.executeQuery()) {

                    // Only the first row is used, and with no ORDER BY which service that is
                    // depends on the database's row order; an empty result prints a message and
                    // nothing is sent to a printer.
                    if (rs.next()) {

                        String nombreCliente = rs.getString("nombreCliente");
                        String marca = rs.getString("marca");
                        String modelo = rs.getString("modelo");
                        // getInt returns 0 when id_cliente is SQL NULL, so the label would read
                        // ID: 0.
                        int idCliente = rs.getInt("id_cliente");

                        PrinterJob job = PrinterJob.getPrinterJob();

                        // Cambia por el nombre EXACTO de tu impresora
                        String nombreImpresora = "NombreExactoDeTuImpresora";

                        PrintService[] services = PrinterJob.lookupPrintServices();
                        PrintService impresoraSeleccionada = null;

                        System.out.println("🔍 Impresoras disponibles:");
                        // When several names match, the last one in the array is kept.
                        for (PrintService service : services) {
                            System.out.println(" - " + service.getName());
                            if (service.getName().equalsIgnoreCase(nombreImpresora)) {
                                impresoraSeleccionada = service;
                            }
                        }

                        // With no match the method returns without printing instead of using the
                        // default printer.
                        if (impresoraSeleccionada == null) {
                            System.err.println("❌ Impresora no encontrada: " + nombreImpresora);
                            return;
                        }

                        job.setPrintService(impresoraSeleccionada);

                        // === Tamaño fijo de la etiqueta ===
                        double width = 113.2 ;
                        // Paper sizes are in points of 1/72 inch, so 113.2 by 84.9 is about 40 by
                        // 30 mm.
                        double height = 84.9 ;

                        Paper paper = new Paper();
                        paper.setSize(width,height);
                        // The imageable area is the whole sheet with no margin, so drawing starts
                        // at the label's corner.
                        paper.setImageableArea(0, 0, width, height);

                        PageFormat pf = job.defaultPage();
                        pf.setPaper(paper);

                        job.setPrintable(new EtiquetaNiiMBot(nombreCliente, marca, modelo, idCliente), pf);
                        job.print();
                    } else {
                        System.out.println("No se encontraron servicios en la base de datos.");
                    }

                }
            }

        } catch (Exception e) {
            System.err.println("Error al imprimir la etiqueta:");
            e.printStackTrace();
        }
    }

    @Override
    public int print(Graphics g, PageFormat pf, int pageIndex) {

        // The job keeps asking for pages until NO_SUCH_PAGE, so rejecting every index above 0
        // yields exactly one label.
        if (pageIndex > 0) {
            return NO_SUCH_PAGE;
        }

        Graphics2D g2d = (Graphics2D) g;

        // Mueve al inicio del área imprimible
        g2d.translate(pf.getImageableX(), pf.getImageableY());

        // Configurar fuente pequeña
        Font font = new Font("SansSerif", Font.BOLD, 10);
        g2d.setFont(font);

        // y is the text baseline; 12-unit steps put the four lines at 10, 22, 34 and 46, inside
        // the 84.9 height set in main.
        int y = 10;

        g2d.drawString("Cliente: " + nombreCliente, 0, y);
        y += 12;

        g2d.drawString("Marca: " + marca, 0, y);
        y += 12;

        g2d.drawString("Modelo: " + modelo, 0, y);
        y += 12;

        g2d.drawString("ID: " + idCliente, 0, y);

        return PAGE_EXISTS;
    }
}
