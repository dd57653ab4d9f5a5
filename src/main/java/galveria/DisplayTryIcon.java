package galveria;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Tray icon whose menu shows the window and stops, restarts or closes all sync lines held in Main.
 */
public class DisplayTryIcon {

    static TrayIcon tryico;
    JFrame ventana;
    SystemTray tray;
    private String stringicono ; // Ruta del icono
    
    /**
     * ShowTryIcon runs before ventana is assigned. Its listeners read the ventana field only when
     * an event fires, so they see the assigned window.
     */
    public DisplayTryIcon(JFrame ventana) {
        
        stringicono = "/recursos/icon.png" ;
        
        
        ShowTryIcon();

        this.ventana = ventana;   
    }

    public void ShowTryIcon() {

        // Without tray support the whole process ends here with status 0.
        if (!SystemTray.isSupported())
        {
            System.out.println("Error, tu ordenador no soporta Tryicon");
            System.exit(0);
            return;
        }

        PopupMenu popup = new PopupMenu();
        // Each call builds a new icon and menu and replaces the static tryico. newTray removes the
        // old icon first so only one is shown.
        tryico = new TrayIcon(CreateIcon(stringicono, "icon"));

        tray = SystemTray.getSystemTray();
        
        //Creamos el tooltip de la trayicon con la versión
        tryico.setToolTip("Version:"+Main.version+"\n SyncBox <Ejemplonet>");


        MenuItem maximizar = new MenuItem("Mostrar");
        MenuItem cerrar = new MenuItem("Salir");
        MenuItem parar = new MenuItem("Detener todo");
        MenuItem reiniciar = new MenuItem("Reiniciar");

        popup.add(maximizar);
        popup.add(cerrar);
        popup.addSeparator();
        popup.add(parar);
        
        popup.add(reiniciar);

        tryico.setPopupMenu(popup);

        maximizar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ventana.setVisible(true);

            }
        });
        
        cerrar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Si el programa tiene trabajos en segundo plano pedir confirmación
                if (Main.sincronizaciones.size() > 0)    
                {
                    int a = JOptionPane.showConfirmDialog(ventana, "Esta intentando cerrar mientras quedan servicios activos\n ¿Desea cerrar?", "Atención", JOptionPane.YES_NO_CANCEL_OPTION);
                    // Only YES closes the program; NO and CANCEL keep everything running.
                    if(a == JOptionPane.YES_OPTION){
                        tray.remove(tryico);
                        System.exit(0);
                    }                        
                }
                else
                    System.exit(0);

            }
        });
        
        parar.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                detenerLineas();
                //Anotamos el log
                Util.anotarLog("-----------------------------------------------------------------------");
            }
        });
        
        reiniciar.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                reiniciarLineas();
            }
        });
        
        tryico.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a double click opens the window. Consuming the event keeps it from being
                // handled twice.
                if (e.getClickCount() == 2) {

                    if (!e.isConsumed()) {
                        e.consume();
                        ventana.setVisible(true);
                    }

                }
            }
        });

        try {
            tray.add(tryico);
        } catch (Exception e) {
        }
    }

    /**
     * Stops every line and starts them all again: the tray's Reiniciar and Main's watchdog.
     */
    public void reiniciarLineas() {
        // Detenemos todos los servicios primero 
        Util.anotarLog("-----------------------------------------------------------------------");
        // The start part below runs even when this stop step only shows the message; it stops
        // the lines still running itself.
        detenerLineas();
        iniciarLineas();
    }

    /**
     * Stops every line: the tray's Detener todo and the first part of Reiniciar.
     */
    private void detenerLineas() {
        // Stops all lines only when every row has a running sync.
        if (Main.sincronizaciones.size() > 0  && Main.sincronizaciones.size() == Main.listador.getRowCount()) { 
            for(int i=0 ; i < Main.listador.getRowCount(); i++ ) {
                // Always takes and removes entry 0. The i-th entry removed is taken to
                // belong to row i, so the list order must match the row order.
                Sincronizacion sn = Main.sincronizaciones.get(0);
                sn.stop();
                Main.listador.setValueAt("Servicio detenido", i, 3);
                Main.sincronizaciones.remove(0);
            }
            Main.botonSync.setEnabled(true);
            newTray(false);            
        } else {
            JOptionPane.showMessageDialog(ventana, "No hay servicios activos o no estan todos encendidos, por favor paralos individualmente", "Atención", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Starts every line of the table: the button Sincronizar, the second part of Reiniciar and the
     * start of the program.
     */
    public void iniciarLineas() {
        // Comenzamos la rehabilitación de las lineas de sincronización.
        //Esta segunda parte localiza los servicios deshabilitados o apagados y los enciende.
        //
        Util.anotarLog("Comenzando a sincronizar todas las lineas....");
        Main.resetear = false; // lo que quedara de antes del arranque no cuenta
        Main.codigos.clear();
        Main.nombres.clear();
        // The loop below reads nombres and codigos by row index, so they must hold one
        // entry per row, in row order.
        checkCodigos();
        // Las lineas que aun corren se paran, para no tener dos sincronizaciones de la misma fila.
        for (Sincronizacion sn : Main.sincronizaciones) {
            sn.stop();
        }
        Main.sincronizaciones.clear();
        for (int i = 0; i < Main.listador.getRowCount(); i++) {
            String nombref = Util.descargarArchivo(Main.url, Main.nombres.get(i), Main.codigos.get(i));
            Configuracion config = Util.leerSincro(nombref);
            Util.infoversionConsltoria(config);
            Sincronizacion sn = new Sincronizacion(i, config);                    
            Main.sincronizaciones.add(sn);
            Main.listador.setValueAt("Servicio encendido", i, 3);
        }
        if (Main.sincronizaciones.size() > 0) {
            // Creamos la nueva Tryicon encendida
            newTray(true);
        }
        if (Main.listador.getRowCount() > 0) {
            Main.botonSync.setEnabled(false);
        }
        //Anotamos el log
        Util.anotarLog("-----------------------------------------------------------------------"); 
    }

    

    /**
     * The path is a classpath resource; the leading "/" resolves it from the root rather than from
     * this package.
     */
    protected static Image CreateIcon(String path, String desc) {
        URL imageUrl = DisplayTryIcon.class.getResource(path);
        return (new ImageIcon(imageUrl, desc)).getImage();
    }
    
    /**
     * Only 0 (off) and 1 (on) change the icon; other values do nothing.
     */
    public void iconChange (byte estado) {
        switch (estado) {
            case 0:  //Apagado
                newTray(false);
                break;
            case 1:
                newTray(true);                
        }
    }
    
    
    
    /**
     * Swaps the image path and rebuilds the whole icon and menu.
     */
    private void newTray ( boolean state ) {        
        // Hay que comprobar si existe, o no, este fichero..
        tray.remove(tryico);
        if (state)
            this.stringicono = "/recursos/icon_on.png";
        else
            this.stringicono = "/recursos/icon_off.png";
        ShowTryIcon();
    }
    
    /**
     * Column 1 of each row holds an encoded string. After both decodings it is split on "|": field
     * 3 is the name and field 1 the integer code. Fewer than four fields throws
     * ArrayIndexOutOfBoundsException, and a non-numeric code throws NumberFormatException.
     */
    private void checkCodigos() {

        Util.anotarLog("Comenzamos la prueba de códigos");
        for (int i = 0; i < Main.listador.getRowCount(); i++) {
            String cadena = (String) Main.listador.getValueAt(i, 1);
            String parametros = Util.decodificarCadena(Util.decodificarCadena64(cadena));
            Util.anotarLog("Cadena decodificada");
            // The "|" is escaped because split takes a regex, where "|" means alternation.
            String[] explode = parametros.split("\\|");
            Main.nombres.add(explode[3]);
            Main.codigos.add(Integer.parseInt(explode[1]));
            Main.listador.setValueAt("Nombre comprobado: " + explode[3], i, 2);
            Util.anotarLog("Nombre comprobado: " + explode[3]);
            Util.anotarLog("Finalizada prueba y decodificación de códigos");
        }
        
    }

    /**
     * Returns the first sync whose line equals linea, or null if none does.
     */
    private Sincronizacion getSincronizacion (int linea) {      // Retorna una sincronización para poder manejarla.
        for (int i = 0; i < Main.sincronizaciones.size(); i++) {
                Sincronizacion sn = Main.sincronizaciones.get(i);
                if (sn.getLinea() == linea)
                    return sn ;
                
            }      
        return null ;
    }
    private boolean removeLineaSincro (int linea) {   // Esta funcion no se usa ( impicaria que las filas "bajaran" en el listador)
        for (int i = 0; i < Main.sincronizaciones.size(); i++) {
                Sincronizacion sn = Main.sincronizaciones.get(i);
                if (sn.getLinea() == linea) {
                    Main.sincronizaciones.remove(i) ;
                return true ;
                }
        }      
        return false ;
    }
}
