/*
 * Shows one user's cash cut for the current day in a Swing window: a read-only table of today's
 * product sales, services and cash egresos, plus labels with the starting amount, income, egresos,
 * cash total and net. The constructor builds the form, adds a refresh button and calls
 * recargarTodo. That method fills the table from the database, then derives every total from the
 * table's Total column and the starting amount. Totals pass between methods as formatted label
 * text that later steps strip back to digits and parse, so each label must be written before a
 * method that reads it runs. Other buttons add an egreso and reload, export the table to Excel or
 * PDF, and store or update today's row in tb_corte_caja before asking EmpresaCloudManager to push
 * it.
 */
package Vista;

import Modelo.ConexionUniversal;
import Modelo.EmpresaCloudManager;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import jtable_a_excel.ExportarExcel;

import org.netbeans.lib.awtextra.AbsoluteConstraints;

/**
 * Every database access goes through ConexionUniversal.getConnection() inside try-with-resources,
 * so a connection is opened and closed per query and none is held between calls.
 */
public class Cortes_caja extends javax.swing.JFrame {
   /**
    * Id of the signed-in user passed to the constructor; it scopes the start amount, the saved
    * cut, new egresos and the PDF user name, while the movement table itself is filtered only by
    * date.
    */
   private int userId;
   /**
    * Theme flag written by aplicarTema and read by aplicarColoresTabla, so each reload through
    * recargarTodo repaints the table in the chosen theme.
    */
   private boolean modoOscuro = false;


    /**
     * Creates new form Cortes_caja
     */
  public Cortes_caja(int id) {
    // userId is set before anything else because recargarTodo queries by it.
    this.userId = id;
    // The form components must exist before the refresh button is added to jPanel1 and before
    // recargarTodo writes to the table and labels.
    initComponents();
    agregarBotonActualizar();
    recargarTodo();
    // Centres the window on screen once initComponents has packed it to its size.
    setLocationRelativeTo(null);
}
  /**
   * Colors the table, its grid and the scroll viewport from modoOscuro; the viewport is painted
   * too so the empty area below the last row matches the table background. The header stays white
   * on dark blue in both themes.
   */
  private void aplicarColoresTabla() {
    Color fondo = modoOscuro ? new Color(45,45,45) : Color.WHITE;
    Color texto = modoOscuro ? Color.WHITE : new Color(20,20,20);

    jTable_corte.setForeground(texto);
    jTable_corte.setBackground(fondo);
    jTable_corte.setGridColor(modoOscuro ? new Color(80,80,80) : new Color(200,200,200));
    jTable_corte.getTableHeader().setForeground(Color.WHITE);
    jTable_corte.getTableHeader().setBackground(new Color(30, 30, 45));
    jScrollPane1.getViewport().setBackground(fondo);
}
      
/**
 * Builds the refresh button in code and places it at fixed coordinates beside the Excel button;
 * each click runs the full reload.
 */
private void agregarBotonActualizar() {
    JButton btnActualizar = new JButton("↻ Actualizar");
    btnActualizar.setBackground(new Color(0, 120, 200));
    btnActualizar.setForeground(Color.WHITE);
    btnActualizar.setFont(new Font("Poppins", Font.PLAIN, 12));
    btnActualizar.setBorder(null);
    btnActualizar.setCursor(new Cursor(Cursor.HAND_CURSOR));
    btnActualizar.addActionListener(e -> recargarTodo());
      jPanel1.add(btnActualizar, new AbsoluteConstraints(810, 620, 60, 40));
}

/**
 * Order matters: cargarDatosCorte replaces the model and already runs calcularTotalTabla, but at
 * that moment jLabel8_inicio still holds whatever text it had before. cargarTotalInicio then
 * writes the stored start amount, and the second calcularTotalTabla recomputes every label with
 * it. actualizarTotalEnCaja writes the cash total once more, and the table colors are applied
 * last.
 */
private void recargarTodo() {
    cargarDatosCorte();
    cargarTotalInicio();
    calcularTotalTabla();
    actualizarTotalEnCaja();
    aplicarColoresTabla();
}

/**
 * Recomputes the cash total as start amount plus income by parsing the two labels back to numbers;
 * if either label does not parse, an error dialog appears and jLabel8_en_caja keeps its previous
 * text.
 */
private void actualizarTotalEnCaja() {
     
 System.out.println("ACT TOTAL EN CAJA");
        try {
            // Limpiar y convertir total de inicio (quitar $ y , si existen)
            String totalInicioStr = jLabel8_inicio.getText().replaceAll("[^\\d.\\-]", "");
            double totalInicio = Double.parseDouble(totalInicioStr);
            
            // Limpiar y convertir total de tabla (ventas)
            String totalTablaStr = jLabel8_total_tabla.getText().replaceAll("[^\\d.\\-]", "");
            double totalTabla = Double.parseDouble(totalTablaStr);
            
            // Calcular total final 
            double totalEnCaja = totalInicio + totalTabla;
            
            // Formatear y mostrar
            DecimalFormat df = new DecimalFormat("$ #,##0.00");
            // Example: a start of 500.00 and income of 200.00 display as $ 700.00.
            jLabel8_en_caja.setText(df.format(totalEnCaja));
            
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this, 
                "Error en formato numérico: " + e.getMessage(),
                "Error de cálculo",
                JOptionPane.ERROR_MESSAGE);
        }
}

/**
 * Reads today's starting amount for this user from tb_corte_caja; with no matching row, or after
 * the database error dialog, the result is 0. Rows match on the first ten characters of
 * fecha_corte, its yyyy-MM-dd part, and only the first row returned is used.
 */
private double obtenerTotalInicio() {
    double totalInicio = 0;
    // Built from the local clock in the same yyyy-MM-dd form that substr(fecha_corte, 1, 10)
    // yields, so the text comparison lines up.
    String hoy = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());

    String sql = "SELECT total_inicio FROM tb_corte_caja WHERE substr(fecha_corte, 1, 10) = '" 
                 + hoy + "' AND id_us = ?";
    
    try (Connection con = ConexionUniversal.getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
        
        ps.setInt(1, userId);
        try (ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                totalInicio = rs.getDouble("total_inicio");
            }
        }
    } catch (SQLException e) {
        JOptionPane.showMessageDialog(this, 
            "Error al obtener total inicial: " + e.getMessage(), 
            "Error en base de datos", 
            JOptionPane.ERROR_MESSAGE);
    }
    return totalInicio;
}

/**
 * Shows the start amount without a currency sign, e.g. 1500 as 1,500.00; every reader of this
 * label strips the comma before parsing.
 */
private void cargarTotalInicio() {
     System.out.println("TOTAL INICIO");
    double totalInicio = obtenerTotalInicio();
    DecimalFormat df = new DecimalFormat("#,##0.00");
    jLabel8_inicio.setText(df.format(totalInicio));

}
    
/**
 * Inserts a new tb_corte_caja row from the stored start amount and the sum of the table's Total
 * column, with total_final set equal to total_en_caja and no fecha_corte or total_egresos
 * supplied. An SQL error is shown in a dialog and nothing is reported back to the caller.
 */
public void insertarCorteCaja() {
    String sql = "INSERT INTO tb_corte_caja (total_inicio, total_ventas, total_en_caja, total_final, id_us) " +
                 "VALUES (?, ?, ?, ?, ?)";

    try (Connection con = ConexionUniversal.getConnection();
         PreparedStatement ps = con.prepareStatement(sql)) {

        double totalInicio = obtenerTotalInicio();         // Obtener total de inicio desde BD
        // This sum includes egreso rows, whose Total is negative, so 200 in sales and 50 in
        // egresos give 150.
        double totalVentas = calcularTotalVentas(); // Calcular sumando toda la tabla
        double totalEnCaja = totalInicio + totalVentas;
        double totalFinal = totalEnCaja;

        ps.setDouble(1, totalInicio);
        ps.setDouble(2, totalVentas);
        ps.setDouble(3, totalEnCaja);
        ps.setDouble(4, totalFinal);
        ps.setInt(5, userId);

        int affectedRows = ps.executeUpdate();
        if (affectedRows > 0) {
            JOptionPane.showMessageDialog(this, "Corte de caja registrado exitosamente", "Éxito", JOptionPane.INFORMATION_MESSAGE);
        }
    } catch (SQLException e) {
        JOptionPane.showMessageDialog(this, "Error al registrar corte: " + e.getMessage(), "Error en base de datos", JOptionPane.ERROR_MESSAGE);
    }
}

/**
 * Adds column 5 (Total) of every row, egresos included since their values are negative. Cells hold
 * Double objects, so toString gives text such as 150.0 that parses directly; a row that fails to
 * parse is skipped and logged to the console.
 */
private double calcularTotalVentas() {
    DefaultTableModel modelo = (DefaultTableModel) jTable_corte.getModel();
    double total = 0;

    for (int i = 0; i < modelo.getRowCount(); i++) {
        try {
            // La columna "Total" está en la posición 5
            double valor = Double.parseDouble(modelo.getValueAt(i, 5).toString());
            total += valor;
        } catch (NumberFormatException e) {
            System.out.println("Error en formato numérico en fila " + i);
        }
    }

    return total;
}
/**
 * Carga los movimientos del día en la tabla y calcula totales.
 */
private void cargarDatosCorte() {
    // Rows are first gathered in a plain model with seven columns; their order matters because
    // other methods read Signo at index 0, Total at index 5 and Fecha at index 6.
    DefaultTableModel modelo = new DefaultTableModel();
    modelo.addColumn("Signo");
    modelo.addColumn("Tipo");
    modelo.addColumn("Descripción");
    modelo.addColumn("Cantidad");
    modelo.addColumn("Precio Unitario");
    modelo.addColumn("Total");
    modelo.addColumn("Fecha");

    // The same yyyy-MM-dd string is bound to all three placeholders of the query below.
    String hoy = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());

    // One UNION ALL query whose three parts share column names and order. Sales join ventas,
    // detalle_ventas and productos, convert v.fecha from epoch milliseconds to local time, and
    // compute Total as cantidad times precio. Services count as one unit at their cost. Egresos
    // come from movimientos_caja rows with tipo 'Egreso' and get a negated Total, so they subtract
    // when the column is summed. ORDER BY Fecha sorts the combined rows by that text.
    String sql =
        // VENTAS
        "SELECT " +
        "'+' AS Signo, " +
        "'Producto' AS Tipo, " +
        // Marca condicional de promoción en la descripción
        "CASE WHEN dv.es_promo=1 THEN p.nombre || ' ★PROMO' ELSE p.nombre END AS Descripcion, " +
        "dv.cantidad, " +
        "dv.precio AS PrecioUnitario, " +
        "(dv.cantidad * dv.precio) AS Total, " +
        "datetime(v.fecha/1000,'unixepoch','localtime') AS Fecha " +
        "FROM ventas v " +
        "INNER JOIN detalle_ventas dv ON v.id = dv.id_venta " +
        "INNER JOIN productos p ON dv.id_producto = p.id " +
        "WHERE strftime('%Y-%m-%d', datetime(v.fecha/1000,'unixepoch','localtime')) = ? " +

        "UNION ALL " +

        // SERVICIOS
        "SELECT " +
        "'+' AS Signo, " +
        "'Servicio' AS Tipo, " +
        "'Servicio: ' || s.descripcionfalla AS Descripcion, " +
        "1 AS cantidad, " +
        "s.costo AS PrecioUnitario, " +
        "s.costo AS Total, " +
        "s.fecha AS Fecha " +
        "FROM servicios s " +
        "WHERE substr(s.fecha, 1, 10) = ? " +

        "UNION ALL " +

        // EGRESOS
        "SELECT " +
        "'-' AS Signo, " +
        "'Egreso' AS Tipo, " +
        "concepto AS Descripcion, " +
        "1 AS cantidad, " +
        "monto AS PrecioUnitario, " +
        "-monto AS Total, " +
        "fecha AS Fecha " +
        "FROM movimientos_caja " +
        "WHERE tipo = 'Egreso' AND substr(fecha, 1, 10) = ? " +

        "ORDER BY Fecha";

    // sdfIn matches the datetime text the sales part yields, and the same layout is tried for the
    // other parts; sdfOut is the shorter day-first form shown in the table.
    java.text.SimpleDateFormat sdfIn = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    java.text.SimpleDateFormat sdfOut = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm");

    try (Connection con = ConexionUniversal.getConnection();
         PreparedStatement ps = con.prepareStatement(sql)) {
        ps.setString(1, hoy);
        ps.setString(2, hoy);
        ps.setString(3, hoy);
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Formateo la fecha si es necesario
                String fechaRaw = rs.getString("Fecha");
                // Falls back to the raw text; a null Fecha throws at length() inside the try, and
                // the row keeps null.
                String fechaBD = fechaRaw;
                try {
                    // intenta parsear en formato "yyyy-MM-dd HH:mm:ss"
                    String clean = fechaRaw.length() > 19 ? fechaRaw.substring(0, 19) : fechaRaw;
                    fechaBD = sdfOut.format(sdfIn.parse(clean));
                } catch (Exception ignore) {
                    // si no se puede parsear, lo dejamos como viene
                }
                // Amounts are stored as Integer and Double objects, which the summing methods turn
                // back into text and parse; getInt and getDouble return 0 for a null column.
                Object[] fila = {
                    rs.getString("Signo"),
                    rs.getString("Tipo"),
                    rs.getString("Descripcion"),
                    rs.getInt("cantidad"),
                    rs.getDouble("PrecioUnitario"),
                    rs.getDouble("Total"),
                    fechaBD
                };
                modelo.addRow(fila);
            }
        }

        // Modelo nuevo no editable con las mismas columnas y filas
        DefaultTableModel modeloFinal = new DefaultTableModel(0, 0) {
            // Every cell is read-only, so the amounts the totals are computed from cannot be
            // edited in the table.
            @Override
            public boolean isCellEditable(int row, int column) { return false; }
        };

        // Copiar columnas del modelo
        for (int c = 0; c < modelo.getColumnCount(); c++) {
            modeloFinal.addColumn(modelo.getColumnName(c));
        }
        // Copiar filas (desde modelo que ya tiene las filas)
        for (int r = 0; r < modelo.getRowCount(); r++) {
            // Each row is copied cell by cell into the read-only model, keeping the same object
            // types.
            Object[] fila2 = new Object[modelo.getColumnCount()];
            for (int c = 0; c < modelo.getColumnCount(); c++) {
                fila2[c] = modelo.getValueAt(r, c);
            }
            modeloFinal.addRow(fila2);
        }

        // Replacing the model drops the form's placeholder columns; every column index used
        // elsewhere refers to this seven-column layout.
        jTable_corte.setModel(modeloFinal);

        // Computes the totals from the new rows at once; recargarTodo runs this again after the
        // start amount is loaded.
        calcularTotalTabla();

    } catch (Exception e) {
        // Any failure, SQL or otherwise, only shows a dialog; if it happens before setModel the
        // table keeps its previous rows and labels.
        JOptionPane.showMessageDialog(this, "Error al cargar corte: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
}

/**
 * Formatea visualmente la tabla del corte de caja:
 * la columna Total con dos decimales y la columna Fecha.
 */
private void formatearTabla() {
    // Columna Total con dos decimales
    jTable_corte.getColumnModel().getColumn(5).setCellRenderer(new DefaultTableCellRenderer() {
        // One formatter per renderer; each cell value is parsed from its text and drawn with
        // grouping and two decimals, e.g. 1250.5 as 1,250.50.
        DecimalFormat df = new DecimalFormat("#,##0.00");
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            value = df.format(Double.parseDouble(value.toString()));
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    });

    // Formatear columna Fecha
    jTable_corte.getColumnModel().getColumn(6).setCellRenderer(new DefaultTableCellRenderer() {
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // Fecha already holds text formatted by cargarDatosCorte, so the value is drawn as it
            // is.
            if (value instanceof String) {
                value = value.toString();
            }
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    });

}



    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jButton2 = new javax.swing.JButton();
        jButton3 = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        jButton1 = new javax.swing.JButton();
        jTextField_cantidad = new javax.swing.JTextField();
        jTextField_motivo = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        jLabel8_total_tabla = new javax.swing.JLabel();
        jLabel8_inicio = new javax.swing.JLabel();
        jLabel8_en_caja = new javax.swing.JLabel();
        jButton_cerrar_caja = new javax.swing.JButton();
        jLabel_mensaje_corte = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTable_corte = new javax.swing.JTable();
        jLabel2 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        jLabel_menoseg = new javax.swing.JLabel();
        jLabel9 = new javax.swing.JLabel();
        jLabel_despues_de_egresos = new javax.swing.JLabel();
        jLabel10 = new javax.swing.JLabel();

        // Closing disposes only this window.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Corte de caja");
        setResizable(false);
        // AbsoluteLayout places every component at fixed coordinates, which is why
        // agregarBotonActualizar adds its button with AbsoluteConstraints too.
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jPanel1.setBackground(new java.awt.Color(255, 255, 255));
        jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jButton2.setBackground(new java.awt.Color(51, 204, 0));
        jButton2.setFont(new java.awt.Font("Poppins", 0, 12)); // NOI18N
        jButton2.setForeground(new java.awt.Color(255, 255, 255));
        jButton2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/Img/archivo-excel.png"))); // NOI18N
        jButton2.setText("Exportar a Excel");
        jButton2.setBorder(null);
        jButton2.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton2, new org.netbeans.lib.awtextra.AbsoluteConstraints(660, 620, 140, 40));

        jButton3.setBackground(new java.awt.Color(204, 51, 0));
        jButton3.setFont(new java.awt.Font("Poppins", 0, 12)); // NOI18N
        jButton3.setForeground(new java.awt.Color(255, 255, 255));
        jButton3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/Img/archivo-pdf.png"))); // NOI18N
        jButton3.setText("Generar pdf");
        jButton3.setBorder(null);
        jButton3.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton3, new org.netbeans.lib.awtextra.AbsoluteConstraints(510, 620, 120, 40));

        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Agregar egresos:", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Poppins", 0, 12))); // NOI18N

        jButton1.setFont(new java.awt.Font("Poppins", 0, 12)); // NOI18N
        jButton1.setText("Agregar");
        jButton1.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jTextField_cantidad.setFont(new java.awt.Font("Poppins", 0, 12)); // NOI18N

        jTextField_motivo.setFont(new java.awt.Font("Poppins", 0, 12)); // NOI18N
        jTextField_motivo.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jTextField_motivoKeyPressed(evt);
            }
        });

        jLabel3.setFont(new java.awt.Font("Poppins", 0, 12)); // NOI18N
        jLabel3.setText("Cantidad: $");

        jLabel5.setFont(new java.awt.Font("Poppins", 0, 12)); // NOI18N
        jLabel5.setText("Motivo:");

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(109, 109, 109)
                .addComponent(jButton1)
                .addContainerGap(112, Short.MAX_VALUE))
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel5)
                    .addComponent(jLabel3))
                .addGap(42, 42, 42)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jTextField_cantidad, javax.swing.GroupLayout.PREFERRED_SIZE, 140, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jTextField_motivo, javax.swing.GroupLayout.PREFERRED_SIZE, 170, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addGap(34, 34, 34)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel5, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jTextField_motivo, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(16, 16, 16)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jTextField_cantidad, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 30, Short.MAX_VALUE)
                .addComponent(jButton1)
                .addGap(18, 18, 18))
        );

        // Egreso entry panel holding the reason and amount fields and the Agregar button.
        jPanel1.add(jPanel2, new org.netbeans.lib.awtextra.AbsoluteConstraints(70, 440, 310, 210));

        jLabel4.setBackground(new java.awt.Color(0, 0, 0));
        jLabel4.setFont(new java.awt.Font("Poppins", 0, 12)); // NOI18N
        jLabel4.setText("+ Importe inicial en caja:");
        jPanel1.add(jLabel4, new org.netbeans.lib.awtextra.AbsoluteConstraints(540, 420, -1, -1));

        jLabel6.setFont(new java.awt.Font("Poppins", 0, 12)); // NOI18N
        jLabel6.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabel6.setText("Total bruto:");
        jPanel1.add(jLabel6, new org.netbeans.lib.awtextra.AbsoluteConstraints(540, 440, 150, -1));

        jLabel7.setFont(new java.awt.Font("Poppins", 0, 12)); // NOI18N
        jLabel7.setText("Total ingresos hoy:");
        jPanel1.add(jLabel7, new org.netbeans.lib.awtextra.AbsoluteConstraints(570, 400, -1, -1));

        jLabel8_total_tabla.setFont(new java.awt.Font("Poppins", 0, 12)); // NOI18N
        jLabel8_total_tabla.setText("Label8");
        // jLabel8_total_tabla, jLabel8_inicio and jLabel8_en_caja start with placeholder text that
        // recargarTodo replaces.
        jPanel1.add(jLabel8_total_tabla, new org.netbeans.lib.awtextra.AbsoluteConstraints(700, 400, -1, -1));

        jLabel8_inicio.setFont(new java.awt.Font("Poppins", 0, 12)); // NOI18N
        jLabel8_inicio.setText("jLabel8");
        jPanel1.add(jLabel8_inicio, new org.netbeans.lib.awtextra.AbsoluteConstraints(700, 420, -1, -1));

        jLabel8_en_caja.setFont(new java.awt.Font("Poppins", 0, 12)); // NOI18N
        jLabel8_en_caja.setText("jLabel8");
        jPanel1.add(jLabel8_en_caja, new org.netbeans.lib.awtextra.AbsoluteConstraints(700, 440, -1, -1));

        jButton_cerrar_caja.setText("Cerrar caja");
        jButton_cerrar_caja.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton_cerrar_cajaActionPerformed(evt);
            }
        });
        jPanel1.add(jButton_cerrar_caja, new org.netbeans.lib.awtextra.AbsoluteConstraints(590, 540, 130, 40));

        // Message label written after a cut is saved.
        jLabel_mensaje_corte.setForeground(new java.awt.Color(255, 255, 255));
        jLabel_mensaje_corte.setText(" ");
        jPanel1.add(jLabel_mensaje_corte, new org.netbeans.lib.awtextra.AbsoluteConstraints(498, 540, 260, -1));

        jPanel3.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jTable_corte.setFont(new java.awt.Font("Poppins", 0, 12)); // NOI18N
        // Placeholder four-column model; cargarDatosCorte replaces it with the seven-column
        // read-only model.
        jTable_corte.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane1.setViewportView(jTable_corte);

        jLabel2.setFont(new java.awt.Font("Poppins", 0, 12)); // NOI18N
        jLabel2.setText("Ingresos hoy:");

        javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 816, Short.MAX_VALUE)
            .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanel3Layout.createSequentialGroup()
                    .addGap(0, 0, Short.MAX_VALUE)
                    .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel3Layout.createSequentialGroup()
                            .addGap(10, 10, 10)
                            .addComponent(jLabel2))
                        .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 760, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGap(0, 0, Short.MAX_VALUE)))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 296, Short.MAX_VALUE)
            .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanel3Layout.createSequentialGroup()
                    .addGap(0, 0, Short.MAX_VALUE)
                    .addComponent(jLabel2)
                    .addGap(11, 11, 11)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 230, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGap(0, 0, Short.MAX_VALUE)))
        );

        jPanel1.add(jPanel3, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 90, 820, 300));

        jLabel8.setText("- egresos:");
        jPanel1.add(jLabel8, new org.netbeans.lib.awtextra.AbsoluteConstraints(640, 470, -1, -1));

        // jLabel_menoseg shows the egresos sum and jLabel_despues_de_egresos the net after
        // egresos; calcularTotalTabla fills both.
        jLabel_menoseg.setText("Menos eg");
        jPanel1.add(jLabel_menoseg, new org.netbeans.lib.awtextra.AbsoluteConstraints(700, 470, -1, -1));

        jLabel9.setText("Total neto:");
        jPanel1.add(jLabel9, new org.netbeans.lib.awtextra.AbsoluteConstraints(630, 490, -1, -1));

        jLabel_despues_de_egresos.setText("jLabel10");
        jPanel1.add(jLabel_despues_de_egresos, new org.netbeans.lib.awtextra.AbsoluteConstraints(700, 490, -1, -1));

        jLabel10.setFont(new java.awt.Font("Arial Black", 3, 36)); // NOI18N
        jLabel10.setText("Cortes De Caja ");
        jPanel1.add(jLabel10, new org.netbeans.lib.awtextra.AbsoluteConstraints(270, 30, -1, -1));

        // The whole form sits in jPanel1 at 890 by 700, and pack sizes the frame to fit it.
        getContentPane().add(jPanel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 890, 700));

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Records a cash egreso. The checks run in order: empty reason, empty amount, then a
     * non-numeric or non-positive amount, and each returns with focus on the field to fix. A valid
     * egreso is inserted into movimientos_caja with tipo 'Egreso' and this user's id as a positive
     * monto; the movement query negates it when it builds the table.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
       String motivo = jTextField_motivo.getText().trim();
    String cantidadStr = jTextField_cantidad.getText().trim();

    // Validación de campos vacíos
    if (motivo.isEmpty()) {
        JOptionPane.showMessageDialog(this, "Debe ingresar un motivo", "Campo requerido", JOptionPane.WARNING_MESSAGE);
        jTextField_motivo.requestFocus();
        return;
    }

    if (cantidadStr.isEmpty()) {
        JOptionPane.showMessageDialog(this, "Debe ingresar una cantidad", "Campo requerido", JOptionPane.WARNING_MESSAGE);
        jTextField_cantidad.requestFocus();
        return;
    }

    try {
        // Convertir y validar cantidad
        double cantidad = Double.parseDouble(cantidadStr);
        // Zero and negative amounts are refused; -20 stops here, while 20 goes on to the insert.
        if (cantidad <= 0) {
            JOptionPane.showMessageDialog(this, "La cantidad debe ser mayor a cero", "Valor inválido", JOptionPane.ERROR_MESSAGE);
            jTextField_cantidad.requestFocus();
            return;
        }

        // Guardar en la base de datos.
      
       try (Connection con = ConexionUniversal.getConnection();
             PreparedStatement ps = con.prepareStatement(
                "INSERT INTO movimientos_caja (tipo, concepto, monto, id_us) VALUES ('Egreso', ?, ?, ?)")) {
            ps.setString(1, motivo);
            ps.setDouble(2, cantidad);
            ps.setInt(3, userId);
            ps.executeUpdate();
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(this, "Error al guardar egreso: " + ex.getMessage());
            // On a database error the fields keep their text, so the entry can be retried.
            return;
        }

       
        // Limpiar y recargar
        recargarTodo();
        // The fields are cleared only after a successful insert and reload.
        jTextField_motivo.setText("");
        jTextField_cantidad.setText("");
        JOptionPane.showMessageDialog(this, "Movimiento agregado correctamente", "Éxito", JOptionPane.INFORMATION_MESSAGE);
        jTextField_motivo.requestFocus();

    } catch (NumberFormatException e) {
        // Reached when parseDouble rejects the amount text, e.g. 12,50 or abc.
        JOptionPane.showMessageDialog(this, "Formato de cantidad inválido", "Error", JOptionPane.ERROR_MESSAGE);
        jTextField_cantidad.requestFocus();
    }
    }//GEN-LAST:event_jButton1ActionPerformed

    /**
     * Hands the current table, with its rows and column names, to ExportarExcel; only an
     * IOException from it is caught here.
     */
    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
        try
    {
    ExportarExcel obj = new ExportarExcel();
    
    obj.exportarExcel(jTable_corte);
              }
    
       catch(IOException ex )
       {
      
       
       System.out.println("Error: "+ ex);
       JOptionPane.showMessageDialog(this, "Error al exportar a Excel: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
       }
    }//GEN-LAST:event_jButton2ActionPerformed
    //cosas para exportar a pdf
    
    public String obtenerNombrePorId(int userId) {
    // Returns usuarios.nombre for the id, or null if no row matches or the query fails; in the PDF
    // a null name prints as the word null.
    String nombre = null;
    String sql = "SELECT nombre FROM usuarios WHERE id = ?";
    
    try (Connection con = ConexionUniversal.getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
        
        ps.setInt(1, userId);
        try (ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                nombre = rs.getString("nombre");
            }
        }
    } catch (SQLException e) {
        e.printStackTrace();
        JOptionPane.showMessageDialog(this, 
            "Error al obtener nombre de usuario: " + e.getMessage(),
            "Error en base de datos", 
            JOptionPane.ERROR_MESSAGE);
    }
    return nombre;
}

    /**
     * Writes reporte_corte.pdf with the logo, title, today's date, user name, the table without
     * its last column, the label totals and a signature line. It then opens the file in the
     * desktop's default viewer when that is supported. Errors are reported in a dialog, and the
     * finally block closes the document if it is still open.
     */
    private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton3ActionPerformed
       Document document = new Document();
       try {
            // The relative file name resolves against the process working directory, and the file
            // is replaced on each run.
            PdfWriter.getInstance(document, new FileOutputStream("reporte_corte.pdf"));
            document.open();

            // Obtener logo desde config -------------------------
            String logoPath = null;

            // The logo path comes from the config row with id 1; any failure here is ignored, and
            // the bundled image is used instead.
            try (Connection conLogo = ConexionUniversal.getConnection();
                PreparedStatement psLogo = conLogo.prepareStatement("SELECT logo_path FROM config WHERE id = 1");
                ResultSet rsLogo = psLogo.executeQuery()) {
                if (rsLogo.next()) {
                    logoPath = rsLogo.getString("logo_path");
                }
            } catch (Exception ignored) {}

            com.itextpdf.text.Image logo;

            // The configured logo is used only when the path is non-empty and the file exists on
            // disk.
            if (logoPath != null && !logoPath.isEmpty() && new File(logoPath).exists()) {
                logo = com.itextpdf.text.Image.getInstance(logoPath);
            } else {
                logo = com.itextpdf.text.Image.getInstance(getClass().getResource("/Img/Cp.png"));
            }

            // Scaled to fit a 100 by 50 point box keeping its aspect ratio, then pinned to the
            // top-left margin by absolute position, which does not move the text flow down.
            logo.scaleToFit(100, 50);
            logo.setAbsolutePosition(document.left(), document.top() - logo.getScaledHeight());
            document.add(logo);

            // Título principal
            com.itextpdf.text.Font fontTitulo = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 16, BaseColor.BLUE);
            com.itextpdf.text.Font fontSubtitulo = FontFactory.getFont(FontFactory.HELVETICA, 12, BaseColor.BLUE);

            Paragraph titulo = new Paragraph("Reporte de Corte", fontTitulo);
            titulo.setAlignment(Element.ALIGN_CENTER);
            // Spacing of the logo height plus 10 points pushes the title below the absolutely
            // placed logo.
            titulo.setSpacingBefore(logo.getScaledHeight() + 10);
            document.add(titulo);

            // Fecha
            Paragraph fecha = new Paragraph("Fecha: " + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), fontSubtitulo);
            fecha.setAlignment(Element.ALIGN_CENTER);
            document.add(fecha);
            document.add(new Paragraph(" "));

            // Nombre del usuario
            Paragraph nombre = new Paragraph("Usuario: " + obtenerNombrePorId(userId), fontSubtitulo);
            nombre.setAlignment(Element.ALIGN_CENTER);
            document.add(nombre);
            document.add(new Paragraph(" "));

            // Tabla
            int totalColumnas = jTable_corte.getColumnCount();
            // The last model column, Fecha, is left out, so six of the seven columns are written.
            int columnasPdf = totalColumnas - 1;
            PdfPTable pdfTable = new PdfPTable(columnasPdf);
            pdfTable.setWidthPercentage(100);

            // Encabezados
            for (int i = 0; i < columnasPdf; i++) {
                PdfPCell cell = new PdfPCell(new Phrase(jTable_corte.getColumnName(i), FontFactory.getFont(FontFactory.HELVETICA_BOLD, 12, BaseColor.WHITE)));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setBackgroundColor(new BaseColor(0, 121, 182));
                pdfTable.addCell(cell);
            }

            // Filas
            for (int row = 0; row < jTable_corte.getRowCount(); row++) {
                for (int col = 0; col < columnasPdf; col++) {
                    // Values come from the model objects, so amounts print as Double text such as
                    // 150.0 rather than with two decimals.
                    Object value = jTable_corte.getValueAt(row, col);
                    PdfPCell cell = new PdfPCell(new Phrase(value != null ? value.toString() : "", FontFactory.getFont(FontFactory.HELVETICA, 12, BaseColor.BLACK)));
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    pdfTable.addCell(cell);
                }
            }

            document.add(pdfTable);
            document.add(new Paragraph(" "));

            // Totales y firma
            String inicioStr = jLabel8_inicio.getText().replaceAll("[^\\d.\\-]", "");
            String totalTablaStr = jLabel8_total_tabla.getText().replaceAll("[^\\d.\\-]", "");
            // The totals are parsed back from the labels. If one does not parse, the report stops
            // in the NumberFormatException branch after the table has already been added, and the
            // finally block closes the file.
            double inicio = Double.parseDouble(inicioStr);
            double totalTabla = Double.parseDouble(totalTablaStr);
            // Recomputed as start plus income, the same sum calcularTotalTabla puts in
            // jLabel8_en_caja.
            double enCaja = inicio + totalTabla;
            DecimalFormat df = new DecimalFormat("$ #,##0.00");

            // Label texts are printed as shown, with their currency formatting.
            document.add(new Paragraph("Total de ingresos hoy: " + jLabel8_total_tabla.getText(), fontSubtitulo));
            document.add(new Paragraph("+ Importe inicial en caja: " + jLabel8_inicio.getText(), fontSubtitulo));
            document.add(new Paragraph("Lo que debería haber en caja: " + df.format(enCaja), fontSubtitulo));
            document.add(new Paragraph(" "));
            document.add(new Paragraph("- egresos: " + jLabel_menoseg.getText(), fontSubtitulo));
            document.add(new Paragraph("Total neto: " + jLabel_despues_de_egresos.getText(), fontSubtitulo));
            document.add(new Paragraph(" "));

            Paragraph firma = new Paragraph("Firma: ____________________________", fontSubtitulo);
            document.add(firma);

            // Closing here writes the file out before it is opened; the finally check then finds
            // the document closed.
            document.close();

            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(new File("reporte_corte.pdf"));
            }

            JOptionPane.showMessageDialog(this, "PDF generado exitosamente en: reporte_corte.pdf");

        } catch (FileNotFoundException | DocumentException | NumberFormatException e) {
            JOptionPane.showMessageDialog(this, "Error al generar el PDF: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Error: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        } finally {
            // Cierra el archivo también tras un error; sin páginas, close() lanza y se ignora
            if (document.isOpen()) try { document.close(); } catch (RuntimeException ignore) {}
        }
    }//GEN-LAST:event_jButton3ActionPerformed

    /**
     * Saves today's cut for this user after a confirmation. It sums the table by the Signo column,
     * with + rows going to income and - rows to egresos (kept negative), takes the final total
     * from jLabel8_en_caja and re-reads the start amount. It updates today's tb_corte_caja row if
     * one exists and inserts one otherwise, then disables the button and starts the cloud push.
     */
    private void jButton_cerrar_cajaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton_cerrar_cajaActionPerformed
        // 1. Mostrar confirmación al usuario
    int opcion = JOptionPane.showConfirmDialog(this,
            "¿Está seguro que desea hacer el corte?",
            "Cerrar Caja",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE);

    if (opcion != JOptionPane.YES_OPTION) {
        return; // Si el usuario no confirma, salimos del método
    }

    // 2. Calcular totales desde la tabla
    double totalVentas = 0.0;
    double totalEgresos = 0.0;

    for (int i = 0; i < jTable_corte.getRowCount(); i++) {
        // Column 0 holds + or - and column 5 the Total; cells whose text does not parse are
        // skipped.
        String signo = jTable_corte.getValueAt(i, 0).toString().trim();
        String totalStr = jTable_corte.getValueAt(i, 5).toString().trim().replaceAll("[^0-9.\\-]", "");

        try {
            // A - row with Total -50.0 adds -50 to totalEgresos, and so would 50.0, because
            // Math.abs times -1 forces the sign.
            double valor = Double.parseDouble(totalStr);
            if ("+".equals(signo)) totalVentas += valor;
            else if ("-".equals(signo)) totalEgresos += Math.abs(valor) * -1; // los egresos se acumulan en negativo
        } catch (NumberFormatException ignored) {}
    }

    // 3. Obtener total final desde la etiqueta
    String totalFinalStr = jLabel8_en_caja.getText().trim().replaceAll("[^0-9.\\-]", "");
    // The final total is the cash label, start plus income before egresos; "$ 700.00" is cleaned
    // to 700.00.
    double totalFinal;

    try {
        totalFinal = Double.parseDouble(totalFinalStr);
    } catch (NumberFormatException e) {
        JOptionPane.showMessageDialog(this, "Error: el total final no es un número válido.");
        return;
    }

    // 4. Obtener el total inicial
    double totalInicio = obtenerTotalInicio();
    // Example: a start of 500 and income of 200 give 700 for total_en_caja.
    double totalEnCaja = totalInicio + totalVentas;

    // 5. Intentar actualizar o insertar el corte en la base de datos
    String hoy = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    // A cut already saved today by this user is overwritten except for total_inicio, which the
    // update leaves as stored.
    try (Connection con = ConexionUniversal.getConnection()) {
        // Intentar actualizar si ya existe un corte para hoy y este usuario
        String sqlUpdate = "UPDATE tb_corte_caja SET total_ventas=?, total_egresos=?, total_en_caja=?, total_final=? "
                         + "WHERE substr(fecha_corte,1,10)=? AND id_us=?";
        try (PreparedStatement ps = con.prepareStatement(sqlUpdate)) {
            ps.setDouble(1, totalVentas);
            ps.setDouble(2, totalEgresos);
            ps.setDouble(3, totalEnCaja);
            ps.setDouble(4, totalFinal);
            ps.setString(5, hoy);
            ps.setInt(6, userId);
            // Zero rows affected means no cut exists yet for today and this user.
            int rowsAffected = ps.executeUpdate();

            // Si no existía corte para hoy, insertar uno nuevo
            if (rowsAffected == 0) {
                // The insert stamps fecha_corte with SQLite's local current time, so a later
                // update the same day matches it through substr(fecha_corte,1,10).
                String sqlInsert = "INSERT INTO tb_corte_caja "
                                 + "(total_inicio, total_ventas, total_en_caja, total_egresos, total_final, fecha_corte, id_us) "
                                 + "VALUES (?,?,?,?,?,datetime('now','localtime'),?)";
                try (PreparedStatement ps2 = con.prepareStatement(sqlInsert)) {
                    ps2.setDouble(1, totalInicio);
                    ps2.setDouble(2, totalVentas);
                    ps2.setDouble(3, totalEnCaja);
                    ps2.setDouble(4, totalEgresos);
                    ps2.setDouble(5, totalFinal);
                    ps2.setInt(6, userId);
                    ps2.executeUpdate();
                }
            }
        }

        // 6. ✅ Notificación de éxito y desactivar botón
        JOptionPane.showMessageDialog(this,
                "✅ Corte de caja registrado correctamente.",
                "Éxito",
                JOptionPane.INFORMATION_MESSAGE);

        // Disabling stops a second click in this window; a new window builds the button enabled
        // again.
        jButton_cerrar_caja.setEnabled(false);
        jLabel_mensaje_corte.setText("Corte registrado para hoy.");

        // 7. Sincronizar el corte
        EmpresaCloudManager.pushInmediatoAsync();

    } catch (SQLException ex) {
        // An SQL failure in either statement shows this dialog, and the button stays enabled.
        JOptionPane.showMessageDialog(this,
                "Error al guardar el corte: " + ex.getMessage(),
                "Error",
                JOptionPane.ERROR_MESSAGE);
    }
    }//GEN-LAST:event_jButton_cerrar_cajaActionPerformed

    private void jTextField_motivoKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextField_motivoKeyPressed
        // Enter moves focus from the reason field to the amount field.
        if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER ){
            jTextField_cantidad.requestFocus();
        }
    }//GEN-LAST:event_jTextField_motivoKeyPressed
   
    /**
     * Splits the Total column by the sign of each value, not by the Signo column: zero or more
     * counts as income, negative as egresos. It writes income, egresos, cash total (start plus
     * income) and net (cash total plus the negative egresos) to their labels. Example: rows 120,
     * 80 and -50 with a start of 500 give $ 200.00, -$ 50.00, $ 700.00 and $ 650.00.
     */
    private void calcularTotalTabla() {
    DefaultTableModel modelo = (DefaultTableModel) jTable_corte.getModel();
    double totalVentas = 0.0;
    double totalEgresos = 0.0;
    
    for (int i = 0; i < modelo.getRowCount(); i++) {
        try {
            // Limpiar el valor (quitar peso, comas y espacios)
            String valorStr = modelo.getValueAt(i, 5).toString()
                                 .replaceAll("[^\\d.\\-]", "");
            double valor = Double.parseDouble(valorStr);
            
            // Separar ventas (positivos) y egresos (negativos)
            if (valor >= 0) {
                totalVentas += valor;
            } else {
                totalEgresos += valor; // Los valores ya son negativos
            }
        } catch (NumberFormatException | NullPointerException e) {
            // Null cells and unparseable text are logged and left out of both sums.
            System.out.println("Error en fila " + i + ": " + e.getMessage());
        }
    }
    
    // Mostrar total de ventas
    DecimalFormat df = new DecimalFormat("$ #,##0.00");
    jLabel8_total_tabla.setText(df.format(totalVentas));
    
    // Mostrar total de egresos
    jLabel_menoseg.setText(df.format(totalEgresos));

   
    double totalInicio = 0.0;
    try {
        // On the pass that cargarDatosCorte makes, this label still holds its earlier text,
        // because cargarTotalInicio runs afterwards.
        String totalInicioStr = jLabel8_inicio.getText().replaceAll("[^\\d.\\-]", "");
        totalInicio = Double.parseDouble(totalInicioStr);
    } catch (NumberFormatException e) {
        // On a parse failure the start amount counts as 0 for this pass.
        JOptionPane.showMessageDialog(this, "Error en formato del importe inicial: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }

    
    double totalEnCaja = totalInicio + totalVentas;
    jLabel8_en_caja.setText(df.format(totalEnCaja));
    
    // Calcular total después de egresos
    double totalNeto = totalEnCaja + totalEgresos; // Sumar porque egresos son negativos
    jLabel_despues_de_egresos.setText(df.format(totalNeto));
    
    // Sin egresos, el total neto es el total en caja
    if (totalEgresos == 0) {
        // With no egresos the net equals the cash total, which is written again here.
        jLabel_despues_de_egresos.setText(df.format(totalEnCaja));
      
    }
}


     /**
      * Switches between light and dark colors. It stores the flag for later table repaints,
      * recolors the three panels and every label listed, and repaints; buttons and text fields
      * keep their own colors.
      */
     public void aplicarTema(boolean oscuro) {
    modoOscuro = oscuro;

    Color fondo = oscuro ? new Color(45,45,45) : Color.WHITE;
    Color texto = oscuro ? Color.WHITE : new Color(20,20,20);

    jPanel1.setBackground(fondo);
    jPanel2.setBackground(fondo);
    jPanel3.setBackground(fondo); 

    JLabel[] etiquetas = {
        jLabel2, jLabel3, jLabel4, jLabel5, jLabel6, jLabel7,
        jLabel8, jLabel8_en_caja, jLabel8_inicio, jLabel8_total_tabla,
        jLabel9, jLabel10, jLabel_despues_de_egresos, jLabel_menoseg, jLabel_mensaje_corte
    };
    for (JLabel l : etiquetas) {
        if (l != null) {
            l.setForeground(texto);
        }
    }
        



    aplicarColoresTabla();
        
    repaint();
}
        
        




        /**
         * Returns its argument unchanged.
         */
        private int obtenerIdUsuario(int id) {
            return id;
        }

   


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButton3;
    private javax.swing.JButton jButton_cerrar_caja;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    /**
     * Cash total label, start plus income; jButton_cerrar_cajaActionPerformed parses it back as
     * the final total.
     */
    private javax.swing.JLabel jLabel8_en_caja;
    /**
     * Start amount label, written without a currency sign by cargarTotalInicio and parsed by the
     * total methods and the PDF report.
     */
    private javax.swing.JLabel jLabel8_inicio;
    /**
     * Income label, parsed back by actualizarTotalEnCaja and the PDF report.
     */
    private javax.swing.JLabel jLabel8_total_tabla;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JLabel jLabel_despues_de_egresos;
    /**
     * Egresos sum label, shown as a negative amount.
     */
    private javax.swing.JLabel jLabel_menoseg;
    private javax.swing.JLabel jLabel_mensaje_corte;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * Table whose model is replaced on every reload; indexes 0, 5 and 6 of its columns are relied
     * on by the totals and renderers.
     */
    private javax.swing.JTable jTable_corte;
    private javax.swing.JTextField jTextField_cantidad;
    private javax.swing.JTextField jTextField_motivo;
    // End of variables declaration//GEN-END:variables
}
