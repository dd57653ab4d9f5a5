/*
 * Runs a periodic synchronisation loop between a web server, an FTP server and a program reached
 * by UDP. The constructor starts a thread whose run() creates a Swing Timer that fires every
 * Main.timelapse milliseconds. On each tick, if a check URL is configured, it either downloads
 * PrestaShop orders into import.csv or asks the check URL whether files are waiting and fetches
 * the ".ok" files by FTP; then it sends "PROCESA_DATOS" over UDP. Every tick also sends
 * "GENERA_EXPORTACION". Each step that finishes without error refreshes fechaComprobacion, and
 * ultimaComprobacion compares its age against twice timelapse to set Main.resetear; stop() and
 * start() pause and resume the cycle through flag.
 */
package galveria;

import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Timer;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.commons.net.ftp.FTPReply;

public class ServerSincro implements Runnable {

    private final Configuracion config;
    private final FTPClient ftpClient;
    /**
     * Read by every timer tick; stop() clears it so the next tick stops its timer, and start()
     * sets it again before building a new timer.
     */
    private boolean flag = true;
    private final String ruta;
    private Thread t;
    private Timer d;
    /**
     * Copied once in the constructor, so later changes to Main.timelapse do not reach it, although
     * run() reads Main.timelapse afresh each time it builds a timer.
     */
    private int timelapse;
    private String comprobacion;
    private String proxima;

    /**
     * Accepts only names whose text from the last dot on is ".ok" in any case: "pedido.OK" passes,
     * while "a.ok.txt" and "pedido" do not.
     */
    private FTPFileFilter filter = new FTPFileFilter() {

        public boolean accept(FTPFile ftpf) {
            String name = ftpf.getName();
            Util.echo(name);
            // Requiring an index above 0 also rejects a name that is just ".ok", since its only
            // dot is at position 0.
            if (name.lastIndexOf('.') > 0) {
                int lastIndex = name.lastIndexOf('.');
                String str = name.substring(lastIndex);
                if (str.equalsIgnoreCase(".ok")) {
                    Util.echo("Hay un OK");
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * System.nanoTime value taken when the last step finished without error; it is 0 until the
     * first such step.
     */
    private long fechaComprobacion;

    public ServerSincro(Configuracion config) {
        this.config = config;
        ftpClient = new FTPClient();
        File dir = new File(config.getRuta_local_import_web());
        if (!dir.exists()) {
            // mkdir creates only the last folder of the path, so its parent must already exist.
            dir.mkdir();
        }
        this.ruta = config.getRuta_servidor_velneo();
        // The worker thread starts before timelapse is assigned on the next line.
        t = new Thread(this);
        t.start();
        this.timelapse = Main.timelapse;
    }

    /**
     * Returns the HTTP status code of a request to the given address, or 0 when the URL is
     * malformed, the connection fails or a null is hit.
     */
    public int geStatusHttp(String d) {
        int estado = 0;
        try {
            URL url = new URL(d);
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            estado = urlConnection.getResponseCode();
            Util.anotarLog("Petición realizada al servidor, "+ d +" estado: " + estado);
        } catch (MalformedURLException ex) {
            Util.anotarLog("URL de peticion al servidor web malformada.");
        } catch(IOException ex){
            Util.anotarLog("Error en la funcion GeStatusHttp: " +ex.getMessage());
        } catch(NullPointerException ex){
            Util.anotarLog("Error en la funcion GeStatusHttp Nullpointer : " +ex.getMessage());
        }
        return estado;
    }

    /**
     * Descarga ficheros del servidor FTP
     */
    public void getFiles() {
        // Any exception during the session sets this flag, which keeps the check timestamp from
        // being refreshed.
        boolean error = false;
        
        try {
            System.out.println("Se van a descargar ficheros");
            ftpClient.connect(config.getFtp());
            Util.echo(config.getUsuario());
            boolean login = ftpClient.login(config.getUsuario(), config.getContrasenia());
            // Passive mode is set after login, so the data connections opened by listFiles and
            // retrieveFile are made by this client.
            ftpClient.enterLocalPassiveMode();
            // ASCII type lets the server and client convert line endings, so the files are treated
            // as text.
            ftpClient.setFileType(FTP.ASCII_FILE_TYPE);
            String destino = "";
            FTPFile[] archivos;
            if (login) {
                System.out.println(config.getRuta_import_web());
                ftpClient.changeWorkingDirectory(config.getRuta_import_web());
                System.out.println(ftpClient.printWorkingDirectory());
                // A null path lists the working directory chosen above, keeping only entries the
                // ".ok" filter accepts.
                archivos = ftpClient.listFiles(null, filter);
                Util.anotarLog("Descargando " + archivos.length + " archivos del Servidor");
                for (int i = 0; i < archivos.length; i++) {
                    FileOutputStream fos;
                    String rf = archivos[i].getName();
                    System.out.println(rf);
                    // Rejecting names with separators or "."/".." keeps the destination inside the
                    // local import folder.
                    if (!esNombreSimple(rf)) {
                        Util.anotarLog("Nombre de fichero no valido en el servidor: " + rf);
                        continue;
                    }
                    // The file is first written under a ".PEN" suffix: "pedido.ok" lands as
                    // "pedido.ok.PEN" and is renamed to "pedido.ok" only after the server confirms
                    // the transfer.
                    destino = config.getRuta_local_import_web() + File.separator + rf + ".PEN";
                    try {
                        Util.anotarLog("Vamos a descargar: " + rf);
                        fos = new FileOutputStream(destino);
                        try {
                            // The boolean result of retrieveFile is not used; success is judged by
                            // the reply code read after the stream is closed.
                            ftpClient.retrieveFile(rf, fos);
                        } finally {
                            fos.close();
                        }
                        //pedimos el código de la operación de desgarga
                        int reply = ftpClient.getReplyCode();
                        Util.anotarLog("Código FTP descarga ficheros: " + reply);
                        if (FTPReply.isPositiveCompletion(reply)) {
                            // The remote copy is removed only after a positive reply and the local
                            // move; a failed move keeps the ".PEN" file and the remote copy.
                            if (move(destino, config.getRuta_local_import_web() + File.separator + rf)) {
                                Util.anotarLog("Descargado el fichero: " + rf);
                                ftpClient.deleteFile(rf);
                            }
                        } else {
                            Util.anotarLog("Error al descargar el fichero: " + rf);
                        }
                    } catch (IOException e) {
                        // A failure on one file does not stop the loop; the remaining files are
                        // still tried, but the timestamp will not be refreshed.
                        error = true;
                        Util.anotarLog("Error de entrada salida al descargar ficheros del servidor " + e.getMessage());
                    }

                }
            }
        } catch (IOException ex) {
            error = true;
            Util.anotarLog("Error: " + ex.getMessage());
        }
        // The same FTPClient is reused on every call, so it is logged out and disconnected here
        // whether or not the session succeeded.
        try {
            if (ftpClient.isConnected()) {
                ftpClient.logout();
                ftpClient.disconnect();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // A refused login throws nothing, so it leaves error false and still refreshes the
        // timestamp.
        if (!error) {
            actualizaFechaComprobacion();
        }
    }

    /**
     * Downloads the whole response from the PrestaShop orders URL into import.csv in the local
     * import folder, replacing any earlier file.
     */
    public void getFilesPrestashop() {
        boolean error = false;
        String urlFinal = config.getUrlPedidosPresta();
        String archivo = "import.csv";
        File file = new File(config.getRuta_local_import_web() + '/' + archivo);
        URLConnection conn = null;
        try {
            try {
                URL url = new URL(urlFinal);
                conn = url.openConnection();
            } catch (MalformedURLException ex) {
                error = true;
                Logger.getLogger(Util.class.getName()).log(Level.SEVERE, null, ex);
                Util.anotarLog("Excepcion URL mal formada descargando archivo" + ex.getMessage());
            }
            // conn is null only after a malformed URL; returning here skips the timestamp refresh.
            if (conn == null) {
                return;
            }
            conn.connect();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);

            System.out.println("Empezamos descarga: \n");
            System.out.println(">> URL: " + urlFinal);
            System.out.println(">> Size: " + conn.getContentLength() + " bytes");
            // Copies one byte at a time until read returns -1 at end of stream.
            int b = 0;
            while (b != -1) {
                b = in.read();
                if (b != -1) {
                    out.write(b);
                }
            }
            out.close();
            in.close();
        } catch (IOException ex) {
            error = true;
            Logger.getLogger(Util.class.getName()).log(Level.SEVERE, null, ex);
            Util.anotarLog("Excepción Descargando el fichero con las configuraciones de la sincronización " + ex.getMessage());
        }
        if (!error) {
            actualizaFechaComprobacion();
        }
    }

    @Override
    public void run() {
        // This flag is never changed, so every tick asks the program to generate an export.
        boolean velneo = true; //Para pedir ficheros Veleneo a fresco
        // A Swing Timer runs its listener on the event dispatch thread, so run() only starts the
        // timer and the thread then ends.
        d = new Timer(Main.timelapse, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // stop() clears flag: the timer ends and this round does nothing.
                if (!flag) {
                    ((Timer) ae.getSource()).stop();
                    return;
                }

                System.out.println("URL consulta vacía: "+config.getUrl_consulta_descarga().equalsIgnoreCase(""));
                
                Util.echo("La url de check ficheros es: " + config.getUrl_consulta_descarga());
                // An empty check URL skips both the download and the recorded check time for this
                // tick.
                if (!config.getUrl_consulta_descarga().equalsIgnoreCase("")) {
                    Util.echo("estoy dentro del IF");
                    Util.echo("La url de check ficheros es: " + config.getUrl_consulta_descarga());
                    // In PrestaShop mode the same address gives the shop's orders.
                    if (Main.prestashop) {
                        getFilesPrestashop();
                        veleneoProcesa();
                    } else if (checkFicheros()) {
                        veleneoProcesa();
                    }
                    ultimaComprobacion();
                }
                if (velneo) {
                    veleneoDameArchivos();
                }
                // Every 30th tick checks for a newer version and resets the counter.
                Main.contador++;
                if (Main.contador == 30) {
                    if (Util.checkVersion()) {
                        DisplayTryIcon.tryico.displayMessage("Actualizacion disponible", "Hay una nueva versión disponible\n pongase en contacto con Soporte Ejemplo para actualizar.", TrayIcon.MessageType.INFO);
                    }
                    Main.contador = 0;
                }
            }//action Performed 
        });// timer

        // A newly built timer is not running, so this start always happens.
        if (!d.isRunning()) {
            d.start();
        }

    }// run

    /**
     * Stopping the timer here also prevents any further tick; flag covers a tick that still fires.
     */
    public void stop() {
        this.flag = false;
        if (d != null) {
            d.stop();
        }
        Util.anotarLog("Paramos la peticion al Servidor web y las peticiones al programa");
    }

    /**
     * Vuelve a poner en marcha las peticiones tras un stop(), con un temporizador nuevo.
     */
    public void start() {
        // Does nothing unless stop() was called first, so a second timer is not created alongside
        // a running one.
        if (!flag) {
            this.flag = true;
            t = new Thread(this);
            t.start();
        }
    }

    /**
     * Sends "PROCESA_DATOS" as one UDP datagram from local port puerto+1 to the host in ruta at
     * port puerto; with puerto 5000 it binds 5001 and sends to 5000.
     */
    public void veleneoProcesa() {
        boolean error = false;
        DatagramSocket socket = null;
        try {

            // Binding the fixed port puerto+1 on the local host address means this method and
            // veleneoDameArchivos rely on each closing its socket before the other runs.
            socket = new DatagramSocket(config.getPuerto() + 1, InetAddress.getLocalHost());
        } catch (SocketException | UnknownHostException ex) {
            error = true;
            Util.anotarLog("Fallo al crear un Socket" + ex.getMessage());
        }
        try {
            String instruccion = "PROCESA_DATOS";
            // getBytes uses the platform default charset.
            DatagramPacket dato = new DatagramPacket(instruccion.getBytes(), instruccion.getBytes().length, InetAddress.getByName(ruta), config.getPuerto());
            // Without a socket the failure is already noted above.
            if (socket != null) {
                socket.send(dato);
            }
        } catch (UnknownHostException ex) {
            error = true;
            Logger.getLogger(ServerSincro.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            error = true;
            Logger.getLogger(ServerSincro.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // Closing in finally frees port puerto+1 even when sending fails.
            if (socket != null) {
                socket.close();
            }
        }
        if (!error) {
            actualizaFechaComprobacion();
        }
    }

    /**
     * Same UDP exchange as veleneoProcesa with "GENERA_EXPORTACION"; the log line after it is
     * written whether or not the send worked.
     */
    public void veleneoDameArchivos() {
        
        boolean error = false;
        DatagramSocket socket = null;
        System.out.println(config.getPuerto());
        System.out.println(ruta);
        try {
            socket = new DatagramSocket(config.getPuerto() + 1, InetAddress.getLocalHost());
        } catch (SocketException | UnknownHostException ex) {
            error = true;
            Logger.getLogger(ServerSincro.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            String instruccion = "GENERA_EXPORTACION";
            DatagramPacket dato = new DatagramPacket(instruccion.getBytes(), instruccion.getBytes().length, InetAddress.getByName(ruta), config.getPuerto());
            // Without a socket the failure is already noted above.
            if (socket != null) {
                socket.send(dato);
            }
        } catch (UnknownHostException ex) {
            Util.anotarLog(ex.getMessage());
            error = true;
        } catch (IOException ex) {
            Util.anotarLog("IOEX " + ex.getMessage());
            error = true;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        Util.anotarLog("Se han pedido archivos a velneo");
        if (!error) {
            actualizaFechaComprobacion();
        }
    }

    /**
     * Comprueba que el nombre recibido es un nombre de fichero sin ruta.
     *
     * @param nombre Nombre del fichero
     * @return true si no contiene separadores ni referencias a directorios
     */
    private static boolean esNombreSimple(String nombre) {
        // "pedido.ok" passes; "../x.ok", "sub/a.ok", "sub\a.ok", "." and an empty name fail.
        return nombre != null && !nombre.isEmpty()
                && !nombre.equals(".") && !nombre.equals("..")
                && nombre.indexOf('/') < 0 && nombre.indexOf('\\') < 0;
    }

    /**
     * Método que mueve un fichero de una unta a otro con nio
     *
     * @param origen Ruta desde donde se mueve el fichero
     * @param destino Destino final del fichero movido
     * @return false si la copia falla; el origen se conserva entonces
     */
    private boolean move(String origen, String destino) {
        // Moves by copying and then deleting the source, replacing any existing destination.
        Path FROM = Paths.get(origen);
        Path TO = Paths.get(destino);
        //sobreescribir el fichero de destino si existe y copiar los 
        //atributos, incluyendo los permisos rwx
        CopyOption[] options = new CopyOption[]{
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.COPY_ATTRIBUTES
        };
        try {
            Files.copy(FROM, TO, options);
        } catch (IOException ex) {
            Util.anotarLog("Error en la funcion MOVE de ServerSinco.java");
            return false;
        }
        // The result of delete is not checked; the true return reports only that the copy
        // succeeded.
        new File(origen).delete();
        return true;
    }

    /**
     * Reads the check URL line by line: a line "0" only logs that nothing is waiting, and any
     * other line runs getFiles and makes the result true, once per such line.
     */
    public boolean checkFicheros() {
        
        boolean error = false;        
        Util.echo("Estamos en la función check ficheros");
        boolean result = false;
        try {             
           URL url = new URL (config.getUrl_consulta_descarga());
           HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
           BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                System.out.println(inputLine);                
                if(inputLine.equals("0")){
                    Util.anotarLog("No hay Ficheros .ok que descargar");
                }else{
                    getFiles();  
                    result = true;
                }                                
            }
            in.close();
        } catch (IOException ex) {
            error =true;
            Util.anotarLog("Error al enviar peticion al servidor para bajar datos: " + ex.getMessage());
        }
        
        // Reached after the whole response is read, whether or not files were found.
        if (!error)
            this.actualizaFechaComprobacion();
        
        return result;
    }

    /**
     * Método para poner la fecha de la ultima comprobacion en el JList en el JFrane Main.
     * O salta la alarma de tiempo si no ha pasado por aqui. 
     */
    /*
     * Si ha pasado por aqui el programa va bien
     * Si no la ha llamado estamos en tiempout
     */
    private void ultimaComprobacion() {
        // Writes the current time to row 0, column 4 of Main.listador and the time timelapse
        // milliseconds later to column 5.
        Calendar gc = new GregorianCalendar();
        comprobacion = gc.getTime().toString();
        Main.listador.setValueAt(gc.getTime().toString(), 0, 4);
        gc.add(GregorianCalendar.MILLISECOND, timelapse);
        proxima = gc.getTime().toString();
        Main.listador.setValueAt(gc.getTime().toString(), 0, 5);

        long nano_actual = System.nanoTime();
        // Dividing the nanoTime gap by 1,000,000 gives milliseconds; with timelapse 60000, a last
        // success 130 s ago gives 130000 > 120000, so resetear becomes true.
        long diferencia = (nano_actual - fechaComprobacion) / 1000000;
        
        if(diferencia>(timelapse*2)){
            Main.resetear = true;
        }else{
            Main.resetear = false;
        }        
    }
    
    /**
     * Returns null until ultimaComprobacion has run once.
     */
    public String getUltimaVez(){
        return comprobacion;
    }

    /**
     * Método para refrescar la hora de comprobación para ver si estamos en Timeout o no. 
     */
    public void actualizaFechaComprobacion(){
        // nanoTime is used because it is not affected by changes to the system clock, so the gap
        // computed in ultimaComprobacion stays correct.
        fechaComprobacion = System.nanoTime();
                
    }
    
}// clase servidor
