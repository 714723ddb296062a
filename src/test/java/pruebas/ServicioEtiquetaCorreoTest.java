/*
 * Tests three outputs against a database prepared by base(): the service-order PDF, the label
 * printed for the first stored service, and the licence e-mail sent over SMTP. Each test first
 * runs baseNueva() from Entorno and then writes known company data into config row 1, so the PDF
 * text can be matched exactly. The label test captures console output while running the program's
 * entry point, then draws one label onto an in-memory image. The mail test starts a local
 * GreenMail server and points config at its port.
 */
package pruebas;

import Modelo.EmailSender;
import Modelo.ServicioDAO;
import quanolia.EtiquetaNiiMBot;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static pruebas.Entorno.*;

/** Orden de servicio en PDF, etiqueta del servicio y correo de la licencia. */
class ServicioEtiquetaCorreoTest {

    @BeforeEach
    void base() throws Exception {
        baseNueva();
        // These exact values are what the PDF assertions below search for.
        sql("UPDATE config SET nombre='Taller Centro', ruc='RUC-77', direccion='Av. Juárez 10', telefono='5551234' WHERE id=1");
    }

    @Test
    void ordenDeServicioLlevaLaEmpresaDeConfigYElProtocolo() throws Exception {
        File pdf = new File(".ServiciosTallerEjemplo/SERVICIO_7_Ana_López.pdf");
        // The file is deleted first so that isFile() shows this call wrote it, not an earlier run.
        pdf.delete();
        new ServicioDAO().generarPDFVenta(7, "Ana López", "555", "10:00", 350, "Moto", "G8", "1234",
                "No enciende", "Rayado", "Cambio de batería", 50, "2026-12-17", "Recibido", "Pendiente",
                true, false, true, true, true, true, true, true);
        assertTrue(pdf.isFile());
        String texto = textoPdf(pdf);
        assertTrue(texto.contains("Taller Centro"), texto);
        assertTrue(texto.contains("RUC: RUC-77"), texto);
        assertTrue(texto.contains("Tel: 5551234"), texto);
        assertTrue(texto.contains("Cambio de batería"), texto);
        // (?s) lets .* cross line breaks, and \S? allows one optional mark between the label and
        // its state.
        assertTrue(texto.matches("(?s).*Bluetooth:\\s+\\S?\\s*No funciona.*"), texto);
        assertTrue(texto.matches("(?s).*Micrófono:\\s+\\S?\\s*Funciona.*"), texto);
    }

    @Test
    void etiquetaEncuentraElPrimerServicioYDibujaSusDatos() throws Exception {
        // Client id 5 matches id_cliente in the service row and the id passed to the label below.
        sql("INSERT INTO clientes (id, dni, nombrecliente, telefono, direccion) VALUES (5,'1','Rosa Díaz','555','-')");
        sql("INSERT INTO servicios (id_cliente, nombre_cliente, telefono_cliente, marca, modelo, contrasenia_dispositivo, "
            + "descripcionfalla, observaciones, reparacion, fecha, costo, cambio) "
            + "VALUES (5,'Rosa Díaz','555','Samsung','A10','','Carga','','', '2026-12-17', 100, 0)");
        // Both streams are saved so that the finally block can restore them even if main throws.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        // Autoflush makes everything printed visible in salida when it is read.
        PrintStream captura = new PrintStream(salida, true, "UTF-8");
        System.setOut(captura);
        System.setErr(captura);
        try {
            EtiquetaNiiMBot.main(new String[0]);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String log = salida.toString("UTF-8");
        assertTrue(log.contains("Impresoras disponibles"), log);
        assertFalse(log.contains("Error al imprimir la etiqueta"), log);

        // The 114x85 image matches the 113.2x84.9 paper, so one point maps to about one pixel.
        BufferedImage img = new BufferedImage(114, 85, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 114, 85);
        g.setColor(Color.BLACK);
        Paper papel = new Paper();
        papel.setSize(113.2, 84.9);
        // The imageable area covers the whole paper, so the label's drawing begins at the image
        // origin.
        papel.setImageableArea(0, 0, 113.2, 84.9);
        PageFormat pf = new PageFormat();
        pf.setPaper(papel);
        EtiquetaNiiMBot etiqueta = new EtiquetaNiiMBot("Rosa Díaz", "Samsung", "A10", 5);
        assertEquals(Printable.PAGE_EXISTS, etiqueta.print(g, pf, 0));
        // Page index 1 returns NO_SUCH_PAGE, so the label is a single page.
        assertEquals(Printable.NO_SUCH_PAGE, etiqueta.print(g, pf, 1));
        int oscuros = 0;
        // The low byte is the blue channel, and on black-on-white drawing a value below 128 means
        // dark. The band y=40..49 holds 1140 pixels, and more than 20 dark ones means text was
        // drawn there.
        for (int y = 40; y < 50; y++) for (int x = 0; x < 114; x++) if ((img.getRGB(x, y) & 0xFF) < 128) oscuros++;
        assertTrue(oscuros > 20, "la cuarta línea (ID) está dibujada");
    }

    @Test
    void laLicenciaSeEnviaPorElServidorSmtpDeConfig() throws Exception {
        // With no SMTP settings in config, the sender reports itself unconfigured and the send
        // returns false.
        assertFalse(EmailSender.estaConfigurado());
        assertFalse(EmailSender.enviarLicencia("cliente@taller.example", "Taller Centro", "ABCDEF"));

        // A dynamic port avoids clashes with fixed ports, and disabled authentication lets the
        // server accept the configured password.
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort())
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        smtp.start();
        try {
            sql("UPDATE config SET smtp_host='127.0.0.1', smtp_puerto=?, smtp_password='clave-app' WHERE id=1",
                    String.valueOf(smtp.getSmtp().getPort()));
            assertTrue(EmailSender.estaConfigurado());
            assertTrue(EmailSender.enviarLicencia("cliente@taller.example", "Taller Centro", "0123456789ABCDEF0123456789ABCDEF"));
            MimeMessage[] recibidos = smtp.getReceivedMessages();
            // Exactly one message must arrive, addressed to the given recipient.
            assertEquals(1, recibidos.length);
            assertEquals("cliente@taller.example", recibidos[0].getAllRecipients()[0].toString());
            assertTrue(GreenMailUtil.getBody(recibidos[0]).contains("0123456789ABCDEF0123456789ABCDEF"));
        } finally {
            // Stopping the server in finally releases its port even when an assertion fails.
            smtp.stop();
        }
    }
}
