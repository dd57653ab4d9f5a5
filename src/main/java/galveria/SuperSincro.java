package galveria;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Clase encargada de crear un subproceso que hara las veces de buzón de tareas
 * en este caso gestiona una cola con los archivos que debe subir al servidor
 *
 */
public class SuperSincro implements Runnable{

    public ArrayList cola;  //cola con los trabajos a entregar al servidor y descargar
    /**
     * True means no thread is working on the queue. run keeps it false for the whole wait and
     * processing.
     */
    public volatile boolean flag;    //flag que indica si se puede procesar la cola o no.
    public Configuracion config; // configuración de la aplicación.
    public FTPClient client;
    private Path path;

    public boolean trabajando = false;
    public String ultimavez;
    public String ruta;
    /**
     * Constructor de la clase Supersincro
     * @param config
     * @param path 
     */
    public SuperSincro(Configuracion config, Path path) {
        flag = true;
        cola = new ArrayList();
        this.config = config;
        client = new FTPClient();
        this.path = path;
    }
    /**
     * metodo para añadir elemento a la cola
     * Si el elemento ya esta en la cola no lo add.
     * @param cadena 
     */
    public void addCola(String cadena) {
        // A name already in the queue is not added again, but a thread is still started for every
        // call.
        if (!comprobarRepetidoCola(cadena)) {
            cola.add(cadena);
        }
        // Any thread that finds flag false returns at once, so only one thread drains the queue at
        // a time.
        Thread t = new Thread(this);
        t.start();
    }
    /**
     * Metodo para averiguar si un elemento esta repetido en la cola
     * @param cadena
     * @return yes or no
     */
    public boolean comprobarRepetidoCola(String cadena) {
        boolean repetido = false;
        for (int i = 0; i < cola.size(); i++) {
            // Entries are expected to be Strings, and a null cadena throws NullPointerException.
            // The lookup is linear in the queue size.
            if (cadena.equals(cola.get(i))) {
                repetido = true;
                break;
            }
        }
        return repetido;
    }
    /**
     * Quita el primer elemento de la cola, si stop() no la ha vaciado ya. Los stop() de los
     * hijos vacían la cola con este mismo cerrojo, sin tenerlo durante el abort.
     */
    public synchronized void sacarCola() {
        if (!cola.isEmpty()) {
            cola.remove(0);
        }
    }
    /**
     * Implementar en la clase heredada!!
     */
    public void procesarCola() {
    }

    @Override
    public void run() {
        boolean libre;
        // Leer y bajar el flag de una vez, para que dos hilos no procesen la cola a la vez.
        synchronized (this) {
            libre = flag;
            flag = false;
        }
        if (libre) {
            // The ten second wait lets a burst of additions, such as a full directory pass, be
            // handled by one procesarCola call.
            try {
                //Duermo el proceso para que el watcher añada todos los elementos en la cola
                Thread.sleep(10000);
            } catch (InterruptedException ex) {
                Logger.getLogger(SuperSincro.class.getName()).log(Level.SEVERE, null, ex);
            }
            procesarCola();
            flag = true;
        }
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
    /**
     * heredado y reimplementado...
     */
    public void stop() {
    }
    /**
     * Metodo para volver a procesar los elementos que se encuentren en el directorio correspondiente.
     * @return true
     */
    public boolean repasarDirectorio() {
        // listFiles returns null when the path is not a readable directory, and then nothing is
        // queued.
        File[] archivos = new File(path.toString()).listFiles();
        if (archivos != null && archivos.length > 0) {
            for (int i = 0; i < archivos.length; i++) {
                if (!archivos[i].isDirectory()) {
                    Util.anotarLog("Archivos pendientes de subir:" + archivos[i].getName());
                    // Only the file name is queued, not its full path.
                    addCola(archivos[i].getName());
                }
            }
        }
        return true;
    }

    public boolean isTrabajando() {
        return trabajando;
    }

    public String getUltimaVez() {
        return ultimavez;
    }

    public void setUltimaVez() {
        // Stored as Date.toString text in the default time zone.
        Calendar gc = new GregorianCalendar();
        this.ultimavez = gc.getTime().toString();
    }

    public String getRuta() {
        return ruta;
    }
}
