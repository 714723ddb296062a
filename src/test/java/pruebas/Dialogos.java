/*
 * Answers the modal Swing dialogs the program opens while a test drives the UI, and records what
 * they said. A Swing timer fires every 50 ms on the event thread. Each tick scans every showing
 * JDialog: it answers an option pane from entrada or confirmar, approves or cancels a file chooser
 * from guardarEn, and disposes any other dialog after recording its labels. The test thread sets
 * the answer fields before it triggers a dialog and reads textos afterwards, which is why those
 * fields are volatile and the list is copy-on-write.
 */
package pruebas;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/** Contesta los diálogos modales que abre el programa y guarda su texto. */
final class Dialogos implements AutoCloseable {

    /**
     * Each entry is "title: message". The timer appends on the event thread while the test thread
     * reads.
     */
    final List<String> textos = new CopyOnWriteArrayList<>();
    /**
     * Null makes input prompts cancel; any other value is typed in and accepted with OK.
     */
    volatile String entrada = null;
    volatile int confirmar = JOptionPane.YES_OPTION;
    volatile File guardarEn = null;
    private final Timer timer = new Timer(50, e -> revisar());

    Dialogos() { timer.start(); }

    private void revisar() {
        for (Window w : Window.getWindows()) {
            if (!(w instanceof JDialog) || !w.isShowing()) continue;
            JDialog d = (JDialog) w;
            JOptionPane pane = buscar(d, JOptionPane.class);
            JFileChooser chooser = buscar(d, JFileChooser.class);
            if (pane != null) {
                textos.add(d.getTitle() + ": " + pane.getMessage());
                if (pane.getWantsInput()) {
                    // Setting the value is what answers the pane; null entrada maps to
                    // CANCEL_OPTION.
                    pane.setInputValue(entrada);
                    pane.setValue(entrada == null ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
                } else {
                    pane.setValue(confirmar);
                }
            } else if (chooser != null) {
                // Null guardarEn cancels the chooser; otherwise the file is selected and approved.
                if (guardarEn != null) { chooser.setSelectedFile(guardarEn); chooser.approveSelection(); }
                else chooser.cancelSelection();
            } else {
                // Dialogs that are neither pane nor chooser are recorded by their label texts and
                // closed without an answer.
                textos.add(d.getTitle() + ": " + etiquetas(d));
                d.dispose();
            }
        }
    }

    boolean vio(String texto) {
        // Substring match over everything recorded so far, so a partial message is enough.
        return textos.stream().anyMatch(t -> t.contains(texto));
    }

    void esperar(String texto) throws InterruptedException {
        // Waits up to the shared 30-second limit; on timeout the failure lists every text seen.
        Entorno.esperar("diálogo con \"" + texto + "\" (vistos: " + textos + ")", () -> vio(texto));
    }

    private static String etiquetas(Container c) {
        StringBuilder sb = new StringBuilder();
        for (Component comp : c.getComponents()) {
            // JLabel is itself a Container, so the recursion below also visits it; texts are
            // joined with a trailing space.
            if (comp instanceof JLabel) sb.append(((JLabel) comp).getText()).append(' ');
            if (comp instanceof Container) sb.append(etiquetas((Container) comp));
        }
        return sb.toString();
    }

    private static <T> T buscar(Container c, Class<T> tipo) {
        for (Component comp : c.getComponents()) {
            // Depth-first search that returns the first match; null when none is found.
            if (tipo.isInstance(comp)) return tipo.cast(comp);
            if (comp instanceof Container) {
                T t = buscar((Container) comp, tipo);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Stops the timer, so dialogs opened after the try-with-resources block are no longer
     * answered.
     */
    @Override public void close() { timer.stop(); }
}
