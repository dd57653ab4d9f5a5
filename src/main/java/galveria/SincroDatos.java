/*
 * SincroDatos takes data files that are queued from a local folder, uploads them to an FTP server,
 * and asks a web address to process them. procesarCola picks one of three upload paths from Main
 * flags. The ftp4j client2 path uploads each file and renames it. The default path uses the
 * inherited client, then polls the site until it stops answering "Continua". The Main.prestashop
 * path uploads each file as a fixed remote name and calls the site once per file. Every path reads
 * the head of the inherited cola and calls sacarCola after each attempt, so the queue drains even
 * when uploads fail, and trabajando is set while a loop runs.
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
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamException;

/**
 * Extends SuperSincro, which supplies the cola queue, the FTP client, config, ruta, flag,
 * trabajando and the setUltimaVez and repasarDirectorio helpers used below.
 */
public class SincroDatos extends SuperSincro
{

    /**
     * Built only when Main.subidaalternativa is true at construction and null otherwise, so subir
     * is reachable only through the same flag check in procesarCola.
     */
    private final FTPClient client2;

    /**
     * Compares the text from the last dot onward with extension, ignoring case, so extension must
     * include its dot. Given "ventas.PEN" and ".pen", the dot is at index 6 and ".PEN" matches. A
     * name with no dot, or whose only dot is at index 0 such as ".pen", returns false.
     */
    public boolean accept(String name, String extension)
    {
        if (name.lastIndexOf('.') > 0)
        {
            // get last index for '.' char
            int lastIndex = name.lastIndexOf('.');

            // get extension
            String str = name.substring(lastIndex);

            // match path name extension
            if (str.equalsIgnoreCase(extension))
            {
                return true;
            }
        }
        return false;
    }

    public SincroDatos(Configuracion config, Path path)
    {
        super(config, path);
        if (Main.subidaalternativa)
        {
            client2 = new FTPClient();
        } else
        {
            client2 = null;
        }
        // Overrides the ruta set by the superclass constructor so the inherited directory handling
        // works on the data folder.
        super.ruta = config.getDatos();
    }

    @Override
    public void addCola(String cadena)
    {
        // Logged for every call, including names that are then rejected.
        Util.anotarLog("Añadidos Archivos a la carpeta");
        // ".pen" files are always queued and ".csv" files only in Main.prestashop mode; any other
        // name is dropped without a log entry.
        if (accept(cadena, ".pen"))
        {
            super.addCola(cadena);
        } else
        {
            if (Main.prestashop)
            {
                if (accept(cadena, ".csv"))
                {
                    super.addCola(cadena);
                }
            }
        }
    }

    /**
     * Método utilizado para transferir los ficheros. Utiliza Ftp4J
     */
    private void subir()
    {
        try
        {
            // Connects on the standard FTP port, logs in, and uses passive binary mode before
            // moving to the remote data folder once for the whole batch.
            client2.connect(config.getFtp(), FTP.DEFAULT_PORT);
            client2.login(config.getUsuario(), config.getContrasenia());
            client2.setPassive(true);
            client2.setType(FTPClient.TYPE_BINARY);
            Util.echo(config.getDestino_datos());
            client2.changeDirectory(config.getDestino_datos());
            while (0 < cola.size())
            {
                trabajando = true;
                // The queue holds bare file names, which are resolved against the configured local
                // data folder.
                File f = new File(config.getDatos() + File.separator + cola.get(0).toString());
                try
                {
                    client2.upload(f);
                    // The ".ok" suffix is added only after upload succeeds, because an exception
                    // from upload skips the rename.
                    client2.rename(f.getName(), f.getName() + ".ok");
                    // The local file is deleted only after upload and rename both succeed. A failed
                    // file stays on disk and leaves the queue, so the files behind it still go.
                    f.delete();
                } catch (IOException | FTPException | FTPDataTransferException | FTPAbortedException ex)
                {
                    Logger.getLogger(SincroDatos.class.getName()).log(Level.SEVERE, null, ex);
                }
                // Removes the head of the queue whether or not the upload worked, so one bad file
                // cannot stall the loop.
                sacarCola();
            }
            // Passing true sends a QUIT command before closing.
            client2.disconnect(true);
        } catch (IllegalStateException | IOException | FTPIllegalReplyException | FTPException ex)
        {
            Logger.getLogger(SincroDatos.class.getName()).log(Level.SEVERE, null, ex);
            // Sin cerrar la conexión, el siguiente connect fallaría por seguir conectado.
            try
            {
                client2.disconnect(false);
            } catch (Exception e)
            {
            }
        }

        // Reached on both the success and the failure path, so the busy flag is always cleared
        // here.
        trabajando = false;
    }

    /**
     * Método que sube al servidor los ficheros del directorio de Datos
     */
    private void subirFicherosWS()
    {
        FileInputStream fis;
        byte error = 0;
        boolean login = false;
        // CARGAMOS EL SITIO...
        BufferedInputStream buffIn = null;
        // A failure to connect is only logged, and login stays false, which routes the run to the
        // error 3 branch below.
        try
        {
            client.connect(config.getFtp());
            login = client.login(config.getUsuario(), config.getContrasenia());
            client.enterLocalPassiveMode();
            client.setFileType(FTP.BINARY_FILE_TYPE);
            System.out.println(cola.size() + ":" + login);
        } catch (IOException ex)
        {
            Logger.getLogger(SincroDatos.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
        Util.anotarLog("Hay " + cola.size() + " ficheros de datos en cola.");

        if (login)
        {
            while (0 < cola.size())
            {
                trabajando = true;
                File f = new File(config.getDatos() + File.separator + cola.get(0).toString());
                Util.anotarLog("Comenzamos a tratar el fichero:" + f.toString());
                // A queued name whose file no longer exists gets error 1 and is still dequeued at
                // the end of the loop.
                if (f.exists())
                {
                    int reply;
                    try
                    {

                        boolean completed;
                        // The directory change is repeated for each file, and its reply code
                        // decides whether this file is sent. A negative reply skips the upload,
                        // but the file is still dequeued.
                        client.changeWorkingDirectory(config.getDestino_datos());
                        Util.anotarLog("El destino es: " + config.getDestino_datos());
                        reply = client.getReplyCode();

                        Main.listador.setValueAt("Sincronizando archivo: " + f.getName(), 0, 2);
                        Util.anotarLog("Vamos a ver si hay conexión al FTP");

                        Util.echo("Vamos a ver si hay conexión al FTP");

                        if (FTPReply.isPositiveCompletion(reply))
                        {
                            Util.anotarLog("Conexión Positiva");
                            Util.echo("Conexión Positiva");
                            fis = new FileInputStream(f);
                            buffIn = new BufferedInputStream(fis);

                            try
                            {
                                // The remote name is the local name, and storeFile returns false
                                // instead of throwing when the server refuses the transfer.
                                completed = client.storeFile(f.getName(), buffIn);

                                if (completed)
                                {
                                    Util.anotarLog("Subido " + f.getName());
                                    Util.echo("Subido " + f.getName());
                                    // Both streams are closed before the rename and delete, so the
                                    // local file is no longer open when it is removed.
                                    fis.close();
                                    buffIn.close();
                                    client.rename(f.getName(), f.getName() + ".ok");
                                    Util.anotarSubida("Sincronizado:" + f.getName());
                                    f.delete();
                                } else
                                {
                                    Util.anotarLog("No subido " + f.getName());
                                    Util.echo("No subido " + f.getName());
                                    fis.close();
                                    buffIn.close();
                                    // Error 7 is used only to build the message for the upload
                                    // log. The local file stays on disk for a later pass.
                                    error = 7;
                                    Util.anotarSubida("SincronizarDatos:" + Util.literalError(error));
                                }

                            } catch (CopyStreamException ex)
                            {
                                // A failed copy is logged, and the file is kept locally and
                                // dequeued.
                                Util.anotarLog("Error encontrado" + ex.getMessage());

                            }

                        } else
                        {
                            Util.anotarLog("Conexión Negativa");
                            Util.echo("Conexión Negativa");

                        }
                    } catch (IOException ex)
                    {
                        Util.anotarLog("Error " + ex.getMessage());
                        Util.anotarLog("Error subiendo el fichero " + f.getName() + " " + ex.getMessage());
                    }
                } else
                {
                    error = 1;
                    Main.listador.setValueAt("No se encuentra el fichero/directorio", 0, 2);
                    Util.anotarLog("SincronizarDatos: El fichero o directorio " + f.toString() + " no existe");
                }
                sacarCola();
            }
            // Reached only after a successful login, which is also the only case that records the
            // last-run time.
            trabajando = false;
            super.setUltimaVez();
        } else
        {
            error = 3;
            Main.listador.setValueAt("No se ha podido conectar..." + login, 0, 2);
            Util.anotarLog("SincronizarDatos: " + Util.literalError(error));
        }
        // Logout and disconnect run whether or not login succeeded.
        try
        {
            client.logout();
            client.disconnect();
            Main.listador.setValueAt("Sincronizando de archivos finalizado", 0, 2);
        } catch (IOException ex)
        {
            Util.anotarLog("Error al desloguear FTP de datos" + ex.getMessage());
        }

        // Runs after the connection is closed, whatever happened to the individual files.
        super.repasarDirectorio();
    }

    private void subirFicherosPS()
    {

        byte error = 0;
        boolean login = false;
        boolean hecho = false;
        // CARGAMOS EL SITIO...
        BufferedInputStream buffIn = null;
        try
        {
            client.connect(config.getFtp());
            login = client.login(config.getUsuario(), config.getContrasenia());
            client.enterLocalPassiveMode();
            client.setFileType(FTP.BINARY_FILE_TYPE);
            System.out.println(cola.size() + ":" + login);
        } catch (IOException ex)
        {
            Logger.getLogger(SincroDatos.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
        Util.anotarLog("Hay " + cola.size() + " ficheros de datos en cola.");

        if (login)
        {
            while (0 < cola.size())
            {
                trabajando = true;
                // Reset for each file so a true left by the previous file cannot mark this one as
                // uploaded.
                hecho = false;
                File f = new File(config.getDatos() + File.separator + cola.get(0).toString());
                Util.anotarLog("Comenzamos a tratar el fichero:" + f.toString());
                System.out.println("Comenzamos a tratar el fichero:" + f.toString());

                if (f.exists())
                {
                    int reply;
                    try
                    {
                        // As in the default path, the reply to the directory change gates the
                        // upload of this file.
                        client.changeWorkingDirectory(config.getDestino_datos());
                        Util.echo(config.getDestino_datos());
                        reply = client.getReplyCode();
                        Main.listador.setValueAt("Sincronizando archivo: " + f.getName(), 0, 2);
                        if (FTPReply.isPositiveCompletion(reply))
                        {
                            System.out.println(cola.get(0));

                            FileInputStream fistr = new FileInputStream(f);

                            buffIn = new BufferedInputStream(fistr);
                            Util.echo("AQUI SE SUBE---------------------------------------------->>>");

                            // Every file is stored under the same remote name, replacing the
                            // previous one. That is why the site is asked to process each file
                            // before the next upload.
                            hecho = client.storeFile("import.csv", buffIn);
                            Util.echo("Completado: " + hecho);

                            // A refused transfer records error 7. The file is then skipped by the
                            // hecho check below, which leaves it in its folder.
                            if (!hecho)
                            {
                                error = 7;
                                Util.anotarSubida("SincronizarDatos:" + Util.literalError(error));
                            }

                            fistr.close();
                            buffIn.close();
                        }

                    } catch (IOException ex)
                    {
                        Util.anotarLog("Error" + ex.getMessage());
                    }
                } else
                {
                    error = 1;
                    Main.listador.setValueAt("No se encuentra el fichero/directorio", 0, 2);
                    Util.anotarLog("SincronizarDatos: El fichero o directorio " + f.toString() + " no existe");
                }

                // Lo que no se ha subido se queda en su carpeta y no se pide al sitio que lo procese.
                if (!hecho)
                {
                    sacarCola();
                    continue;
                }
                //se manda a webservice y si devuelve el ok se borra si no, se mueve a erroneos con fecha
                boolean apartado = true;
                // Returns true only when a line of the site's reply contains "OK". An empty URL or
                // a failed request gives false, which sends the file to the error folder.
                if (prestaProcesaDatos(f.getName()))
                {
                    Util.echo("El server responde OK");
                    try
                    {

                        // The remote copy is removed after processing so that the next upload
                        // starts from an empty slot.
                        client.deleteFile("import.csv");
                    } catch (IOException ex)
                    {
                        Util.echo("No se ha borrado el fichero " + ex.getMessage());
                        Util.anotarLog("Proceso: SincroDatos- No se ha podido eliminar el csv en el directorio remoto.");

                    }

                } else
                {

                    Calendar gc = new GregorianCalendar();

                    // Calendar months count from zero, hence the +1. Month index 2 and day 5 give
                    // a folder ending in "-3-5", with no zero padding.
                    String ndir = "" + gc.get(Calendar.YEAR) + "-" + (gc.get(Calendar.MONTH) + 1) + "-" + gc.get(Calendar.DAY_OF_MONTH);

                    // The move result decides whether the original is deleted below.
                    apartado = Util.move(f.getAbsolutePath(), Util.dameRuta("erroneos" + File.separator + ndir + File.separator + f.getName()));
                    try
                    {

                        // The remote copy is removed on this branch as well, so a rejected file is
                        // not left behind for the next run.
                        client.deleteFile("import.csv");
                    } catch (IOException ex)
                    {
                        Util.echo("No se ha borrado el fichero " + ex.getMessage());
                        Util.anotarLog("Proceso: SincroDatos- No se ha podido eliminar el csv en el directorio remoto.");
                    }

                }

                // Runs on both branches. After a failure the file has already been copied to the
                // error folder, so this applies to the original path; a failed copy keeps it.
                if (apartado)
                {
                    f.delete();
                }
                sacarCola();

            }
            // Recorded only when login succeeded, after the whole queue has been handled.
            super.setUltimaVez();
        } else
        {
            error = 3;
            Main.listador.setValueAt("No se ha podido conectar..." + login, 0, 2);
            Util.anotarLog("SincronizarDatos: " + Util.literalError(error));
        }

        try
        {
            client.logout();
            client.disconnect();
            Main.listador.setValueAt("Sincronizando de archivos finalizado", 0, 2);
        } catch (IOException ex)
        {
        }
        // LLAMADA A LA FUNCION QUE REPASA EL DIRECTORIO...
        System.out.println("PEDRO "
                + "REPASARDIRECTORIO DATOS ");

        // The directory pass runs before trabajando is cleared, so the busy flag covers it too.
        super.repasarDirectorio();
        trabajando = false;
    }

    @Override
    public void procesarCola()
    {
        System.out.println("Procesamos Cola de Datos");

        // When the inherited flag is set, nothing is uploaded and the queue is left as it is.
        if (flag)
        {
            return;
        }

        if (Main.prestashop)
        {
            subirFicherosPS();
        } else
        {
            if (Main.subidaalternativa)
            {
                subir();
            } else
            {
                subirFicherosWS();
                // Runs only in the default mode, after the upload loop has finished, so the site
                // processes the whole batch at once.
                serverProcesaDatos();
            }
        }
    }

    @Override
    public void stop()
    {
        // The queue is cleared while holding the lock on this instance. The loops then see an
        // empty queue at their next size check.
        synchronized (this)
        {
            cola.clear();
        }
        // Only the inherited client is aborted. The ftp4j client2 is not touched here.
        if (client.isConnected())
        {
            try
            {
                client.abort();
            } catch (IOException ex)
            {
                Logger.getLogger(SincroDatos.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private void serverProcesaDatos()
    {
        System.out.println(config.getUrlSitio());
        // An empty URL skips the request entirely and leaves the last-run time unchanged.
        if (!config.getUrlSitio().isEmpty())
        {
            String d = config.getUrlSitio();
            boolean seguir = false;
            int contador = 0;
            trabajando = true;
            // Repeats the GET request while the last line of the reply contains "Continua", with
            // one second between completed requests.
            do
            {
                try
                {
                    URL url = new URL(d);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String inputLine;
                    while ((inputLine = in.readLine()) != null)
                    {
                        // Each line overwrites seguir, so only the final line counts. A reply of
                        // "Continua" followed by "fin" ends the loop.
                        if (inputLine.contains("Continua"))
                        {
                            seguir = true;
                        } else
                        {
                            seguir = false;
                        }
                    }
                    in.close();
                    contador++;
                    // The count grows only for requests whose reply was read completely.
                    Util.anotarLog("Se han hecho:" + contador + " intentos");
                    try
                    {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex)
                    {
                        Logger.getLogger(SincroDatos.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } catch (IOException ex)
                {
                    // A failed request leaves seguir at its previous value, which decides whether
                    // the loop tries again.
                    Util.anotarLog("Error al enviar peticion de procesado al servidor: " + ex.getMessage());
                }
            } while (seguir);
            Util.anotarLog("Se han informado al servidor de que procese");
            trabajando = false;
            super.setUltimaVez();
        }
    }

    /**
     * Makes one GET request to the configured site. It returns true if any reply line contains
     * "OK", and false for an empty URL, a failed request or a reply without "OK". The name
     * argument is used only to name the saved error page.
     */
    private boolean prestaProcesaDatos(String name)
    {
        boolean fin = false;
        boolean ko = false;
        String strError = "";
        if (!config.getUrlSitio().isEmpty())
        {
            String d = config.getUrlSitio();

            try
            {
                URL url = new URL(d);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String inputLine;
                while ((inputLine = in.readLine()) != null)
                {
                    // Lines are joined without separators, so the saved page keeps the content but
                    // not the original line breaks.
                    strError += inputLine;
                    if (inputLine.contains("OK"))
                    {
                        fin = true;
                    } else if (inputLine.contains("KO"))
                    {
                        // The else-if means a line holding both words counts only as OK. A "KO" on
                        // another line still triggers the error page even when the method returns
                        // true.
                        ko = true;
                    }

                }
                in.close();

                if (ko)
                {
                    Calendar gc = new GregorianCalendar();

                    String ndir = "" + gc.get(Calendar.YEAR) + "-" + (gc.get(Calendar.MONTH) + 1) + "-" + gc.get(Calendar.DAY_OF_MONTH);
                    File dir = new File(Util.dameRuta("erroneos"));
                    if (!dir.exists())
                    {
                        // mkdir creates a single level, so the base error folder is made before
                        // the dated folder inside it.
                        dir.mkdir();
                    }
                    dir = new File(Util.dameRuta("erroneos" + File.separator + ndir));

                    if (!dir.exists())
                    {
                        dir.mkdir();
                    }

                    // Example: name "ventas.csv" gives "ventas.csv.html" inside that day's error
                    // folder.
                    File fl = new File(dir.getAbsolutePath() + File.separator + name + ".html");

                    try
                    {
                        if (!fl.exists())
                        {
                            fl.createNewFile();
                        }
                        // The writer opens in append mode, so repeated failures of the same file
                        // on the same day add to one page.
                        try (FileWriter escribir = new FileWriter(fl, true))
                        {
                            escribir.write(strError);
                        }
                    } catch (IOException ex)
                    {
                        Util.anotarLog(ex.getMessage());

                    }

                }

            } catch (IOException ex)
            {
                Util.anotarLog("Error al enviar peticion de procesado al servidor: " + ex.getMessage());
            }
            // Logged after every attempt, including ones that ended in an IOException.
            Util.anotarLog("Se han informado a Prestachop de que procese");

        }
        return fin;
    }

}
