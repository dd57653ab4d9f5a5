/*
 * Queues ebook files whose names carry an EAN before an underscore, and uploads each one by FTP
 * into a remote folder named after that EAN, where it is stored under the name that follows the
 * underscore. procesarCola chooses between two paths using Main.subidaalternativa. One path is
 * subir, which uses the ftp4j client2 made in the constructor. The other is subirFicherosWS with
 * the inherited client, followed by serverProcesaDatos, which calls the site URL until the answer
 * stops saying "Continua". Both upload paths read the head of the inherited cola, call sacarCola
 * once per entry, set trabajando while busy, and delete the local file only when the remote size
 * equals the local one.
 */
package galveria;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class SincroEbooks extends SuperSincro {

    /**
     * Built only when Main.subidaalternativa is true at construction, and null otherwise, so only
     * subir uses it. procesarCola picks subir on that same flag.
     */
    private final FTPClient client2;

    /**
     * Extensions that accept rejects. accept fills the list itself before each check.
     */
    private final ArrayList<String> extensiones_prohibidas = new ArrayList<String>();

    /**
     * A name is accepted only if it has an underscore and a dot after its first character and the
     * text after the last dot is not "exe" or "bat", compared ignoring case. "libro.EXE", ".epub"
     * and "libro.epub" (no EAN before an underscore) are rejected; "9781234_libro.epub" is
     * accepted.
     */
    public boolean accept(String name) {
        boolean aceptado;
        extensiones_prohibidas.add("exe");
        extensiones_prohibidas.add("bat");
        // lastIndexOf > 0 rejects names with no dot or with the dot first. indexOf > 0 requires an
        // underscore after the first character, which the upload code later splits on.
        if (name.lastIndexOf('.') > 0 && name.indexOf('_') > 0) {
            int lastIndex = name.lastIndexOf('.');
            // Extensión sin el punto
            String str = name.substring(lastIndex + 1);
            boolean no_permitido = false;
            // The flag is set if the extension matches any listed entry, ignoring case, so "EXE"
            // matches "exe".
            for (int i = 0; i < extensiones_prohibidas.size(); i++) {
                if (str.equalsIgnoreCase(extensiones_prohibidas.get(i))) {
                    no_permitido = true;
                }
            }
            if (!no_permitido) {
                aceptado = true;
            } else {
                aceptado = false;
            }
        } else {
            aceptado = false;
        }
        return aceptado;
    }

    public SincroEbooks(Configuracion config, Path path) {
        super(config, path);

        if (Main.subidaalternativa) {
            client2 = new FTPClient();
        } else {
            client2 = null;
        }

        // The local folder is the ebooks one from the configuration, replacing whatever the super
        // constructor left in ruta.
        this.ruta = config.getRuta_local_ebooks();
    }

    @Override
    public void addCola(String cadena) {
        // The log line is written before filtering, so it also appears for names that accept
        // rejects.
        Util.anotarLog("Añadidos Archivos a la carpeta");
        if (accept(cadena)) {
            super.addCola(cadena);
        }

    }

    /**
     * Subida alternativa de los ebooks de la cola por FTP
     */
    private void subir() {
        //esta funcion se utiliza para subir archivos....

        String nombre_fichero_subir;

        try {

            // Port 21, the FTP default, is used whatever the configured URL holds. Passive mode
            // and binary type are set next, before any transfer.
            client2.connect(config.getUrl_ftp_ebooks(), FTP.DEFAULT_PORT);
            client2.login(config.getUsuario_ftp_ebooks(), config.getPass_ftp_ebooks());
            client2.setPassive(true);
            client2.setType(FTPClient.TYPE_BINARY);
            Util.echo(config.getRuta_ftp_ebooks());

            // Each pass calls sacarCola once, so the loop ends as the inherited queue empties. Any
            // exception outside the inner catches jumps to the outer catch and leaves the
            // remaining entries queued.
            while (cola.size() > 0) {
                trabajando = true;
                // Back to the ebooks folder on every pass, so each EAN folder is made beside the
                // others and not inside the previous one.
                client2.changeDirectory(config.getRuta_ftp_ebooks());

                // accept() queues only names with an underscore after the first character. For
                // "9781234_libro.epub", ean is "9781234" and nombre_sin_ean is "libro.epub".
                nombre_fichero_subir = cola.get(0).toString();
                String ean = nombre_fichero_subir.substring(0, nombre_fichero_subir.indexOf("_"));
                String nombre_sin_ean = nombre_fichero_subir.substring(nombre_fichero_subir.indexOf("_") + 1);
                // ftp4j throws FTPException when the folder can't be entered, which is taken to
                // mean it doesn't exist yet. The folder is then created and entered.
                try {
                    client2.changeDirectory(ean);
                } catch (FTPException ex) {
                    client2.createDirectory(ean);
                    client2.changeDirectory(ean);
                }

                // The local file keeps the full queued name, EAN prefix included.
                File f = new File(config.getRuta_local_ebooks() + File.separator + nombre_fichero_subir);
                long tamanio_en_local = f.length();
                // -1 matches no real file length, so the local file is kept when the size query
                // fails.
                long tamanio_en_ftp = -1;

                try {
                    // The file goes up under its local name and is then renamed to drop the EAN
                    // prefix. An FTPException from either call is logged, and the loop moves on to
                    // the size check.
                    client2.upload(f);
                    client2.rename(f.getName(), nombre_sin_ean);
                } catch (FTPException ex) {
                    Logger.getLogger(SincroDatos.class.getName()).log(Level.SEVERE, null, ex);
                }
                // The entry is dropped whether or not the upload worked, so a failed file is not
                // retried until it is queued again.
                sacarCola();

                try {
                    // The size is asked for under the renamed name. For "9781234_libro.epub" that
                    // is "libro.epub" inside folder "9781234".
                    tamanio_en_ftp = client2.fileSize(nombre_sin_ean);

                } catch (FTPException ex) {
                    Logger.getLogger(SincroDatos.class.getName()).log(Level.SEVERE, null, ex);
                }
                if (tamanio_en_ftp == tamanio_en_local) {
                    f.delete();
                }

            }

            // disconnect(true) sends QUIT before closing, which ends the session politely after
            // the whole queue is done.
            client2.disconnect(true);

        } catch (IllegalStateException | IOException | FTPIllegalReplyException | FTPException | FTPDataTransferException | FTPAbortedException ex) {
            Logger.getLogger(SincroDatos.class.getName()).log(Level.SEVERE, null, ex);
            // Sin cerrar la conexión, el siguiente connect fallaría por seguir conectado.
            try {
                client2.disconnect(false);
            } catch (Exception e) {
            }
        }
        trabajando = false;
    }

    /**
     * El proceso de subida de los ficheros de la cola por FTP
     */
    private void subirFicherosWS() {

        // Code handed to Util.literalError: 7 for a refused store, 1 for a missing local file, 3
        // for a failed login.
        byte error = 0;
        boolean login = false;

        BufferedInputStream buffIn = null;

        String nombre_fichero_subir;

        try {

            client.connect(config.getUrl_ftp_ebooks());

            // login stays false if connect throws, which sends control to the "could not connect"
            // branch below.
            login = client.login(config.getUsuario_ftp_ebooks(), config.getPass_ftp_ebooks());
            client.enterLocalPassiveMode();

            client.setFileType(FTP.BINARY_FILE_TYPE);

            System.out.println(cola.size() + ":" + login);

        } catch (IOException ex) {
            Logger.getLogger(SincroDatos.class.getName()).log(Level.SEVERE, null, ex);
        }

        Util.anotarLog("Hay " + cola.size() + " ficheros de datos en cola.");

        if (login) {

            while (cola.size() > 0) {
                trabajando = true;

                nombre_fichero_subir = cola.get(0).toString();
                // For names queued through addCola the underscore exists, since accept requires
                // it.
                String ean = nombre_fichero_subir.substring(0, nombre_fichero_subir.indexOf("_"));
                String nombre_sin_ean = nombre_fichero_subir.substring(nombre_fichero_subir.indexOf("_") + 1);

                File f = new File(config.getRuta_local_ebooks() + File.separator + nombre_fichero_subir);
                Util.anotarLog("Comenzamos a tratar el fichero:" + f.toString());
                if (f.exists()) {
                    try {
                        // The result of makeDirectory is ignored. When the folder already exists,
                        // the next changeWorkingDirectory still enters it.
                        client.makeDirectory(config.getRuta_ftp_ebooks() + "/" + ean);
                        //Cambiamos el directorio de trabajo por el nuevo
                        client.changeWorkingDirectory(config.getRuta_ftp_ebooks() + "/" + ean);
                        Util.echo(config.getRuta_ftp_ebooks());
                        // This reply code belongs to the changeWorkingDirectory above, so the
                        // upload happens only when the EAN folder was entered.
                        int reply = client.getReplyCode();
                        // Writes the progress text into row 0, column 2 of Main.listador.
                        Main.listador.setValueAt("Sincronizando archivo: " + f.getName(), 0, 2);
                        if (FTPReply.isPositiveCompletion(reply)) {
                            FileInputStream fis = new FileInputStream(f);
                            buffIn = new BufferedInputStream(fis);
                            // storeFile returns false when the server refuses the transfer. The
                            // streams are closed in both branches before anything else happens.
                            if (client.storeFile(f.getName(), buffIn)) {
                                fis.close();
                                buffIn.close();
                                client.rename(f.getName(), nombre_sin_ean);
                                Util.anotarSubida("Sincronizado:" + f.getName());

                                long tamanio_en_local = f.length();
                                long tamanio_en_ftp = -1;
                                // MLST is asked for on the full remote path of the renamed file.
                                FTPFile file = client.mlistFile(config.getRuta_ftp_ebooks() + "/" + ean + "/" + nombre_sin_ean);
                                // Without an MLST answer the size stays -1 and the file is kept.
                                if (file != null) {
                                    tamanio_en_ftp = file.getSize();
                                }

                                if (tamanio_en_ftp == tamanio_en_local) {
                                    f.delete();
                                }
                            } else {
                                fis.close();
                                buffIn.close();
                                error = 7;
                                Util.anotarSubida("SincronizarDatos:" + Util.literalError(error));
                            }
                        }
                    } catch (IOException ex) {
                        Util.anotarLog("Error" + ex.getMessage());

                        Util.anotarLog("Error subiendo el fichero " + f.getName() + " " + ex.getMessage());

                    }
                } else {
                    // A missing local file is reported, and its entry is still removed below.
                    error = 1;
                    Main.listador.setValueAt("No se encuentra el fichero/directorio", 0, 2);
                    Util.anotarLog("SincronizarDatos: El fichero o directorio " + f.toString() + " no existe");
                }
                // One entry is removed per pass: uploaded, refused, failed with IOException, or
                // missing locally.
                sacarCola();
            }

            trabajando = false;
            // Only reached after a successful login, so a failed login never records a last run.
            setUltimaVez();
        } else {
            /*
             * Notificamos al dashboard
             */
            error = 3;
            Main.listador.setValueAt("No se ha podido conectar..." + login, 0, 2);
            Util.anotarLog("SincronizarDatos: " + Util.literalError(error));
        }

        try {
            // Logout and disconnect are tried even when login failed, so a half-open connection is
            // closed. Their IOException is only logged.
            client.logout();
            client.disconnect();

            Main.listador.setValueAt("Sincronizando de archivos finalizado", 0, 2);

        } catch (IOException ex) {
            Util.anotarLog("Error al desloguear FTP de datos" + ex.getMessage());
        }

        // Runs after every pass, whether or not login worked.
        super.repasarDirectorio();
    }

    @Override
    /**
     * Procesado de datos
     */
    public void procesarCola() {
        System.out.println("Procesamos Cola de Datos");

        // While flag is true, nothing is uploaded and the site is not notified.
        if (flag) {
            return;
        }
        if (Main.subidaalternativa) {
            subir();
        } else {
            subirFicherosWS();
            serverProcesaDatos();
        }

    }

    @Override
    public void stop() {
        // Clearing under the object's lock keeps queue changes made elsewhere under the same lock
        // from interleaving with it.
        synchronized (this) {
            cola.clear();
        }
        // Only the inherited client is aborted. A transfer running on client2 is left alone.
        if (client.isConnected()) {
            try {
                client.abort();
            } catch (IOException ex) {
                Logger.getLogger(SincroDatos.class.getName()).log(Level.SEVERE,
                        null, ex);
            }
        }
    }

    /**
     * Pide a la url del sitio que procese los datos, repitiendo la petición
     * con 1000 milisegundos de retardo mientras el servidor responda
     * "Continua"
     */
    private void serverProcesaDatos() {
        System.out.println(config.getUrlSitio());
        // An empty site URL skips the whole call, including trabajando and setUltimaVez.
        if (!config.getUrlSitio().isEmpty()) {

            String d = config.getUrlSitio();
            boolean seguir = false;
            int contador = 0;

            trabajando = true;

            do {
                try {
                    URL url = new URL(d);

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream()));
                    String inputLine;

                    // seguir reflects only the last line read. A body "Continua" followed by "Fin"
                    // ends the loop, while one whose last line contains "Continua" asks again.
                    while ((inputLine = in.readLine()) != null) {
                        if (inputLine.contains("Continua")) {
                            seguir = true;
                        } else {
                            seguir = false;
                        }
                    }
                    in.close();
                    // Counts completed requests only. A failed request is not counted.
                    contador++;

                    Util.anotarLog("Se han hecho:" + contador + " intentos");

                    try {
                        // One second passes between an answer and the next request.
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(SincroDatos.class.getName()).log(
                                Level.SEVERE, null, ex);
                    } // esperar un segundo.

                } catch (IOException ex) {
                    Util.anotarLog("Error al enviar peticion de procesado al servidor: " + ex.getMessage());
                }
            } while (seguir);

            Util.anotarLog("Se han informado al servidor de que procese");

            trabajando = false;
            setUltimaVez();
        }
    }

    /**
     * Pide a la url del sitio que procese los datos. Si la respuesta contiene
     * "KO", se guarda en la carpeta de erróneos del día.
     *
     * @param name : nombre del EAN del libro
     * @return true si la respuesta contiene "OK"
     */
    private boolean prestaProcesaDatos(String name) {

        // fin becomes true if any line contains "OK". ko is set only by a line that contains "KO"
        // without "OK".
        boolean fin = false;

        boolean ko = false;

        String strError = "";

        if (!config.getUrlSitio().isEmpty()) {

            String d = config.getUrlSitio();

            try {
                URL url = new URL(d);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream()));
                String inputLine;

                while ((inputLine = in.readLine()) != null) {

                    // Lines are joined without line breaks, so the saved body is one line.
                    strError += inputLine;

                    if (inputLine.contains("OK")) {
                        fin = true;
                    } else if (inputLine.contains("KO")) {
                        ko = true;
                    }

                }
                in.close();

                if (ko) {
                    Calendar gc = new GregorianCalendar();
                    // Folder name is year-month-day with no zero padding. Calendar.MONTH counts
                    // from zero, hence the +1, so the third month is written as 3.
                    String ndir = "" + gc.get(Calendar.YEAR) + "-" + (gc.get(Calendar.MONTH) + 1) + "-" + (gc.get(Calendar.DATE));
                    File dir = new File(Util.dameRuta("erroneos"));

                    // mkdir makes one level only, so the "erroneos" folder is made before the day
                    // folder inside it.
                    if (!dir.exists()) {
                        dir.mkdir();
                    }

                    dir = new File(Util.dameRuta("erroneos" + File.separator + ndir));

                    if (!dir.exists()) {
                        dir.mkdir();
                    }

                    File fl = new File(dir.getAbsolutePath() + File.separator + name + ".html");

                    try {
                        if (!fl.exists()) {
                            fl.createNewFile();
                        }

                        // Opened in append mode, so several KO answers for the same name on the
                        // same day pile up in one file.
                        try (FileWriter escribir = new FileWriter(fl, true)) {
                            escribir.write(strError);
                        }
                    } catch (IOException ex) {
                        Util.anotarLog(ex.getMessage());

                    }
                }
            } catch (IOException ex) {
                Util.anotarLog("Error al enviar peticion de procesado al servidor: " + ex.getMessage());
            }

            Util.anotarLog("Se han informado a Prestachop de que procese");

        }
        // false when the URL is empty, the request fails, or no line contains "OK".
        return fin;
    }
}
