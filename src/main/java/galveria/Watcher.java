package galveria;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

/*
 * Clase de la que se instancían los hilos que escuchan los directorios para entonces
 * decirle al hijo que se aliste o no para entrar en acción
 */
public class Watcher implements Runnable {
    
    //Hijo que procesa los ficheros del directorio escuchado
    private SuperSincro hijo;
    private File dir = null;
    private volatile boolean control = true;
    private Thread t;
    private FileSystem fs;
    
    public void watchDirectoryPath(Path path) {
        // Check if path is a folder
        try {
            Boolean isFolder = (Boolean) Files.getAttribute(path,
                    "basic:isDirectory", LinkOption.NOFOLLOW_LINKS);
            if (!isFolder) {
                throw new IllegalArgumentException("Path: " + path
                        + " is not a folder");
            }
        } catch (IOException e) {
            // Folder does not exists
        }
       
        System.out.println("Watching path: " + path);
        Util.anotarLog("Se esta escuchando el directorio: " + path);
        //Repasamos los ficheros que ya estaban en el directorio antes de escuchar
        hijo.repasarDirectorio();

        // We create the new WatchService using the new try() block
        try (WatchService service = fs.newWatchService()) {

            // We register the path to the service
            // We watch for creation events
            path.register(service, StandardWatchEventKinds.ENTRY_CREATE);

            // Start the polling loop
            WatchKey key = null;
            do {
                if(!control) break;
                key = service.take();
                
                // Dequeueing events
                WatchEvent.Kind<?> kind = null;
                for (WatchEvent<?> watchEvent : key.pollEvents()) {
                    // Get the type of the event
                    kind = watchEvent.kind();
                    if (StandardWatchEventKinds.OVERFLOW == kind) {
                        continue; // loop
                    } else if (StandardWatchEventKinds.ENTRY_CREATE == kind) {
                        // A new Path was created
                        Path newPath = ((WatchEvent<Path>) watchEvent).context(); 
                        hijo.addCola(newPath.toString());                        
                    }
                }
                
            } while (key.reset());
            // Vamos a continuar en el bucle hasta que se invoque el stop 
            //       control=false, que interrumpe el take()...
        } catch (IOException ioe) {
            ioe.printStackTrace();
            Util.anotarLog("Error en un Watcher: "+ioe.getMessage());
        } catch (InterruptedException ie) {
            // stop() interrumpe el take(): no es un error
            if (control) {
                ie.printStackTrace();
                Util.anotarLog("Error en un Watcher: "+ie.getMessage());
            }
        }        
    }
    
     public Watcher(int type, Configuracion config) {
        switch(type) {
            case Util.SINCRO_DATOS: 
                dir = new File(config.getDatos());
                fs = dir.toPath().getFileSystem();
                hijo = new SincroDatos(config, dir.toPath());
                break;
            case Util.SINCRO_FOTOS: 
                dir = new File(config.getFotos());
                fs = dir.toPath().getFileSystem();
                hijo = new SincroFotos(config, dir.toPath());
                break;
                
            case Util.FOTOS:
                dir = new File(config.getOrigen());
                fs = dir.toPath().getFileSystem();
                hijo = new MvFotos(config, dir.toPath());
                break;
            case Util.SINCRO_EBOOKS: 
                dir = new File(config.getRuta_local_ebooks());
                fs = dir.toPath().getFileSystem();
                hijo = new SincroEbooks(config, dir.toPath());
                break;
            default: break;
        }
        t = new Thread(this);
        t.start();
    }

    @Override
    public void run() {
        try {
            watchDirectoryPath(dir.toPath());
        } catch (NullPointerException ex) {
            Util.echo("Error en el path "+ex.getMessage() + " -> ");
        }
        
    }
    
    public void stop() {
        control = false;
        t.interrupt();
        hijo.setFlag(false); 
        hijo.stop();
    }
    public void start() {
        // Tras un stop() el hilo deja de escuchar: se espera a que acabe y se escucha con otro.
        if (!control) {
            try {
                t.join();
            } catch (InterruptedException ex) {
            }
            control = true;
            t = new Thread(this);
            t.start();
        }
        hijo.setFlag(true); // despertamos al hijo
    }
    
    public SuperSincro getSon() {
        return hijo;
    }
}
