/*
 * Sends a license key to a customer by email over SMTP, using STARTTLS and password
 * authentication. Each call to enviarLicencia first reads the password from row id=1 of the config
 * table. If the password is empty, it returns false before building a mail session. It then reads
 * the host and port from the same row, falling back to the class constants when a column is null,
 * blank or unreadable. Every database read opens and closes its own connection from
 * ConexionUniversal, and failures end as a false return instead of an exception.
 */
package Modelo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Envía un correo con la clave de licencia al cliente por SMTP.
 * El servidor (config.smtp_host, smtp_puerto) y la contraseña de aplicación
 * (config.smtp_password) se leen de la BD; SMTP_HOST y SMTP_PORT son los valores por defecto.
 * Fallo silencioso: si algo falla se devuelve false.
 */
public class EmailSender {

    /**
     * This address is both the From header and the SMTP login user, so the stored password must
     * belong to this account.
     */
    private static final String FROM_EMAIL = "soporte.ventas@mail.example";
    private static final String FROM_NAME  = "Soporte NextVenta";
    /**
     * These defaults apply only when config has no usable smtp_host or smtp_puerto; 587 is the
     * usual submission port for STARTTLS.
     */
    private static final String SMTP_HOST  = "smtp.gmail.com";
    private static final String SMTP_PORT  = "587";

    /** Retorna true si hay contraseña SMTP configurada en la BD. */
    public static boolean estaConfigurado() {
        // Only checks that the password is non-blank and never tests it against the server; a
        // missing row or a query error also yields false.
        try (Connection con = ConexionUniversal.getConnection();
             PreparedStatement ps = con.prepareStatement(
                 "SELECT smtp_password FROM config WHERE id=1");
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                String p = rs.getString("smtp_password");
                return p != null && !p.trim().isEmpty();
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Envía el correo de licencia.
     * @return true si se envió correctamente.
     */
    public static boolean enviarLicencia(String toEmail, String empresaNombre, String licencia) {
        String password = leerPassword();
        // leerPassword returns "" rather than null on any failure, so an empty value here means
        // either not configured or unreadable.
        if (password == null || password.isEmpty()) return false;

        try {
            Properties props = new Properties();
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.starttls.enable", "true");
            // Host and port each cost a separate query and connection, and stored values are
            // trimmed before use.
            props.put("mail.smtp.host", leerSmtp("smtp_host", SMTP_HOST));
            props.put("mail.smtp.port", leerSmtp("smtp_puerto", SMTP_PORT));

            // The mail library calls this Authenticator when the server asks for credentials
            // during sending; it reuses the password read above.
            Session session = Session.getInstance(props,
                new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(FROM_EMAIL, password);
                    }
                });

            Message msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(FROM_EMAIL, FROM_NAME));
            // InternetAddress.parse accepts a comma-separated list, so toEmail may name several
            // recipients; a malformed address throws and ends in false.
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toEmail));
            // empresaNombre and licencia are inserted verbatim into the subject and body.
            msg.setSubject("Licencia NextVenta vinculada a tu equipo — " + empresaNombre);
            msg.setText(
                "Hola,\n\n" +
                "Recibiste este correo porque solicitaste la recuperación de tu licencia NextVenta.\n\n" +
                "  Empresa : " + empresaNombre + "\n" +
                "  Licencia: " + licencia + "\n\n" +
                "Esta licencia está vinculada a tu empresa y te permite restaurar todos\n" +
                "tus datos en cualquier equipo donde instales NextVenta.\n\n" +
                "Pasos para restaurar:\n" +
                "  1. Abre NextVenta en el nuevo equipo\n" +
                "  2. En la pantalla de bienvenida, ve a la pestaña \"Restaurar empresa\"\n" +
                "  3. Ingresa esta licencia y haz clic en \"Restaurar empresa\"\n\n" +
                "⚠  No compartas este código con nadie.\n\n" +
                "---\n" +
                "Soporte NextVenta\n" +
                "Acme by Juan Gómez\n" +
                FROM_EMAIL
            );
            // true means the server accepted the message, not that it was delivered; connection or
            // authentication failures throw and return false.
            Transport.send(msg);
            return true;
        } catch (Exception e) {
            System.err.println("EmailSender: error al enviar — " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns the trimmed column from row id=1, or porDefecto when the row is missing, the value
     * is null or blank, or the query fails; for example, a stored " 465 " becomes "465".
     */
    private static String leerSmtp(String columna, String porDefecto) {
        try (Connection con = ConexionUniversal.getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT " + columna + " FROM config WHERE id=1");
             ResultSet rs = ps.executeQuery()) {
            if (rs.next() && rs.getString(1) != null && !rs.getString(1).trim().isEmpty()) return rs.getString(1).trim();
        } catch (Exception e) {
            System.err.println("EmailSender: error leyendo " + columna + " — " + e.getMessage());
        }
        return porDefecto;
    }

    /**
     * Returns the trimmed password, or "" for a missing row, a null column or an error, so callers
     * only need an emptiness test.
     */
    private static String leerPassword() {
        try (Connection con = ConexionUniversal.getConnection();
             PreparedStatement ps = con.prepareStatement(
                 "SELECT smtp_password FROM config WHERE id=1");
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                String p = rs.getString("smtp_password");
                return p != null ? p.trim() : "";
            }
        } catch (Exception e) {
            System.err.println("EmailSender: error leyendo password — " + e.getMessage());
        }
        return "";
    }
}
