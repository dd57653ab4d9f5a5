/*
 * Starts the program and runs its main window. main prepares the program folder, the log folder,
 * lineas.xml and configuracion.xml, and loads the settings into the static flags. It then builds
 * the window and its DisplayTryIcon, which must exist before the Sincronizar button or the
 * watchdog timer fire, since both call it. The window edits lineas.xml through Util and rebuilds
 * the line table after each change, and the options dialog rewrites configuracion.xml and reloads
 * it. The static table models and flags are read and set from outside the class, as the tests do.
 */
package galveria;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * Arranque del programa y ventana principal: las líneas de sincronización, el estado de los
 * servicios y la configuración del programa.
 */
public class Main extends JFrame {

    /**
     * Appears in the window title, giving "SyncBox 1.0".
     */
    public static String version = "1.0";
    // Dirección a la que se añade el número de una línea para descargar su configuración
    public static String url = "http://galveria.example/subir_ficheros/sincronizacion.php?linea=";
    /**
     * The watchdog treats a non-empty list as "lines running" and acts on resetear only then.
     */
    public static ArrayList<Sincronizacion> sincronizaciones = new ArrayList<Sincronizacion>();
    // Columnas: 0 nombre, 1 código, 2 estado, 3 servicio, 4 última comprobación, 5 próxima
    public static DefaultTableModel listador = new DefaultTableModel(new Object[]{"Nombre", "Código", "Estado", "Servicio", "Última comprobación", "Próxima comprobación"}, 0);
    // Filas en el orden de Sincronizacion.run: datos, fotos, mover fotos y ebooks
    public static DefaultTableModel listaServicios = new DefaultTableModel(new Object[][]{
        {"Datos", Util.SINCRO_DATOS, "NO", ""},
        {"Fotos", Util.SINCRO_FOTOS, "NO", ""},
        {"Mover fotos", Util.FOTOS, "NO", ""},
        {"Ebooks", Util.SINCRO_EBOOKS, "NO", ""}}, new Object[]{"Servicio", "Tipo", "Trabajando", "Última vez"});
    /**
     * Static, so code outside the window can reach it; its listener calls bandeja, which main
     * assigns after the constructor.
     */
    public static JButton botonSync = new JButton("Sincronizar");
    public static ArrayList<Integer> codigos = new ArrayList<Integer>();
    public static ArrayList<String> nombres = new ArrayList<String>();
    public static boolean logMode;
    public static boolean silenceMode;
    public static boolean iniciarServicios;
    public static boolean autoupdate;
    public static boolean prestashop;
    public static boolean subidaalternativa;
    public static boolean regenerarConfig;
    public static boolean resetear;
    /**
     * Milliseconds. 60000 is both the interval written to a new configuracion.xml and the
     * watchdog's first delay, so the timer ticks once a minute unless the settings change it.
     */
    public static int timelapse = 60000;
    public static int contador;

    /**
     * Null until main assigns it after the constructor; the Sincronizar listener and the watchdog
     * both call it, so neither may fire before then.
     */
    DisplayTryIcon bandeja;
    final JTable tablaLineas = new JTable(listador);
    final JTextField campoNombre = new JTextField(12);
    final JTextField campoCodigo = new JTextField(30);
    final JButton botonAnadir = new JButton("Añadir");
    final JButton botonModificar = new JButton("Modificar");
    final JButton botonBorrar = new JButton("Borrar");
    final JButton botonConfiguracion = new JButton("Configuración");
    // Vigila Main.resetear y reinicia las líneas cuando la web deja de responder
    final Timer vigilante;

    public Main() {
        super("SyncBox " + version);
        // Closing the window only hides it; the JVM keeps running.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

        JPanel campos = new JPanel(new FlowLayout(FlowLayout.LEFT));
        campos.add(new JLabel("Nombre"));
        campos.add(campoNombre);
        campos.add(new JLabel("Código"));
        campos.add(campoCodigo);
        JPanel botones = new JPanel(new FlowLayout(FlowLayout.LEFT));
        botones.add(botonAnadir);
        botones.add(botonModificar);
        botones.add(botonBorrar);
        botones.add(botonConfiguracion);
        botones.add(botonSync);
        JPanel edicion = new JPanel(new GridLayout(2, 1));
        edicion.add(campos);
        edicion.add(botones);

        // One row at a time, so getSelectedRow names the single line that Modificar and Borrar act
        // on.
        tablaLineas.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JTable tablaServicios = new JTable(listaServicios);
        JPanel tablas = new JPanel(new GridLayout(2, 1));
        tablas.add(new JScrollPane(tablaLineas));
        tablas.add(new JScrollPane(tablaServicios));

        getContentPane().add(edicion, BorderLayout.NORTH);
        getContentPane().add(tablas, BorderLayout.CENTER);
        setSize(1000, 500);

        tablaLineas.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // The row is -1 when the selection is cleared, as when cargarLineas empties the
                // table, hence the guard.
                int fila = tablaLineas.getSelectedRow();
                if (fila >= 0) {
                    campoNombre.setText((String) listador.getValueAt(fila, 0));
                    campoCodigo.setText((String) listador.getValueAt(fila, 1));
                }
            }
        });
        botonAnadir.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (camposRellenos()) {
                    Linea linea = new Linea();
                    linea.setNombre(campoNombre.getText().trim());
                    linea.setCodigo(campoCodigo.getText().trim());
                    Util.guardarXML(linea);
                    // The table is rebuilt from the file, so it shows what was actually saved.
                    cargarLineas();
                }
            }
        });
        botonModificar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The id is the selected line's name (column 0), not its code, so lineas.xml is
                // searched by name.
                String id = lineaSeleccionada();
                if (id != null && camposRellenos()) {
                    Util.modificarXML("lineas.xml", id, campoNombre.getText().trim(), campoCodigo.getText().trim(), "update");
                    cargarLineas();
                }
            }
        });
        botonBorrar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String id = lineaSeleccionada();
                if (id != null) {
                    Util.modificarXML("lineas.xml", id, "", "", "borrar");
                    cargarLineas();
                }
            }
        });
        botonConfiguracion.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editarConfiguracion();
            }
        });
        botonSync.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                bandeja.iniciarLineas();
            }
        });
        // The delay is fixed here from timelapse, which is why main loads the settings before
        // building the window; guardarConfiguracion later changes it with setDelay.
        vigilante = new Timer(timelapse, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Solo mientras las líneas están encendidas
                if (resetear && !sincronizaciones.isEmpty()) {
                    // Cleared before restarting, so each setting of resetear causes at most one
                    // restart, on the next tick.
                    resetear = false;
                    Util.anotarLog("La web no responde, reiniciamos las lineas");
                    bandeja.reiniciarLineas();
                }
            }
        });
    }

    public static void main(String[] args) {
        // A missing program folder means a first run: the folder is created and Util.moverVersion
        // runs once.
        File carpeta = new File(Util.dameRuta());
        if (!carpeta.exists()) {
            carpeta.mkdirs();
            Util.moverVersion();
        }
        // mkdir makes one level only, which is enough because the program folder exists by now.
        new File(Util.dameRuta("log")).mkdir();
        Util.comprobarXML("lineas.xml");
        if (!new File(Util.dameRuta("configuracion.xml")).exists()) {
            // Defaults in crearConfiguracion's order: silence "0", log "Activado", services not
            // started at launch, the 60000 ms interval, then autoupdate, prestashop and subida
            // alternativa all "0".
            Util.crearConfiguracion("configuracion.xml", "0", "Activado", "0", timelapse, "0", "0", "0");
        }
        // Must come before new Main(), whose watchdog takes its delay from timelapse.
        Util.cargarConf();

        Main ventana = new Main();
        if (regenerarConfig) {
            // Faltan claves en configuracion.xml: se escribe de nuevo con los valores cargados
            regenerarConfig = false;
            // ProgramConfig takes log before silence, an order unlike crearConfiguracion's;
            // guardarConfiguracion maps each getter to its place.
            ventana.guardarConfiguracion(new ProgramConfig(logMode, iniciarServicios, silenceMode, timelapse, autoupdate, prestashop, subidaalternativa));
        }
        ventana.bandeja = new DisplayTryIcon(ventana);
        ventana.cargarLineas();
        // In silence mode the window is not shown at startup.
        ventana.setVisible(!silenceMode);
        // The && skips Util.checkVersion entirely when autoupdate is off.
        if (autoupdate && Util.checkVersion()) {
            Util.anotarLog("Hay una nueva versión disponible");
            DisplayTryIcon.tryico.displayMessage("Actualizacion disponible", "Hay una nueva versión disponible\n pongase en contacto con Soporte Ejemplo para actualizar.", TrayIcon.MessageType.INFO);
        }
        // The watchdog runs whether or not services start at launch; while sincronizaciones is
        // empty each tick does nothing.
        ventana.vigilante.start();
        if (iniciarServicios) {
            ventana.bandeja.iniciarLineas();
        }
    }

    /**
     * Rellena el listador con las líneas de lineas.xml, todas con el servicio detenido.
     */
    void cargarLineas() {
        // Every reload starts from an empty table, so rows deleted from lineas.xml disappear and
        // none are duplicated.
        listador.setRowCount(0);
        for (Object objeto : Util.getLineasXML()) {
            Linea linea = (Linea) objeto;
            // Columns as declared on listador: estado and both check times start blank, and the
            // service column reads stopped.
            listador.addRow(new Object[]{linea.getNombre(), linea.getCodigo(), "", "Servicio detenido", "", ""});
        }
    }

    private boolean camposRellenos() {
        // The text is trimmed, so fields holding only spaces count as empty and bring up the
        // warning.
        if (campoNombre.getText().trim().isEmpty() || campoCodigo.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Escriba el nombre y el código de la línea", "Atención", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

    private String lineaSeleccionada() {
        int fila = tablaLineas.getSelectedRow();
        if (fila < 0) {
            JOptionPane.showMessageDialog(this, "Seleccione una línea", "Atención", JOptionPane.WARNING_MESSAGE);
            return null;
        }
        // Column 0 holds the name, which the callers pass to Util.modificarXML as the line's id.
        return (String) listador.getValueAt(fila, 0);
    }

    /**
     * Muestra las siete opciones del programa y guarda las que se acepten.
     */
    private void editarConfiguracion() {
        JCheckBox silencio = new JCheckBox("Modo silencioso", silenceMode);
        JCheckBox log = new JCheckBox("Log activado", logMode);
        JCheckBox servicios = new JCheckBox("Iniciar servicios al arrancar", iniciarServicios);
        JTextField intervalo = new JTextField(String.valueOf(timelapse));
        JCheckBox actualizar = new JCheckBox("Comprobar actualizaciones", autoupdate);
        JCheckBox presta = new JCheckBox("PrestaShop", prestashop);
        JCheckBox alternativa = new JCheckBox("Subida alternativa", subidaalternativa);
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(silencio);
        panel.add(log);
        panel.add(servicios);
        panel.add(new JLabel("Intervalo de comprobación (ms)"));
        panel.add(intervalo);
        panel.add(actualizar);
        panel.add(presta);
        panel.add(alternativa);
        // Cancel, or closing the dialog, keeps every setting as it was.
        if (JOptionPane.showConfirmDialog(this, panel, "Configuración", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            try {
                // The interval is parsed before anything is saved, so a bad number leaves
                // configuracion.xml untouched.
                guardarConfiguracion(new ProgramConfig(log.isSelected(), servicios.isSelected(), silencio.isSelected(),
                        Integer.parseInt(intervalo.getText().trim()), actualizar.isSelected(), presta.isSelected(), alternativa.isSelected()));
            } catch (NumberFormatException ex) {
                // For example, "60 s" or an empty field ends here, and nothing is written.
                JOptionPane.showMessageDialog(this, "El intervalo debe ser un número de milisegundos", "Atención", JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * Escribe configuracion.xml en el formato que lee Util.cargarConf y lo vuelve a cargar.
     */
    void guardarConfiguracion(ProgramConfig pc) {
        // Booleans become "1" or "0", and log becomes "Activado" or "Desactivado"; for example,
        // silence on and log off give "1" and "Desactivado".
        Util.crearConfiguracion("configuracion.xml", pc.isSilenceMode() ? "1" : "0", pc.isLogMode() ? "Activado" : "Desactivado",
                pc.isIniciarServicios() ? "1" : "0", pc.getTimelapse(), pc.isAutoupdate() ? "1" : "0",
                pc.isPrestashop() ? "1" : "0", pc.isSubidaAlt() ? "1" : "0");
        // Reloaded so the static fields reflect the file just written; the timer then takes
        // timelapse as it stands.
        Util.cargarConf();
        vigilante.setDelay(timelapse);
    }
}
