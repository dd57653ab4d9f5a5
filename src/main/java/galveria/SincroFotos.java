/*
 * Uploads queued photo files by FTP into remote folders named after the first eight characters of
 * the name, with its last four characters (the extension) dropped. procesarCola chooses between
 * subirFotosAlternativa, using the ftp4j client2, and subirFotosWS, using the inherited client,
 * based on Main.subidaalternativa. The server comes from getRuta_ftp_fotos or, when that is empty,
 * from getFtp. The remote base folder is getDestino_fotos or, when empty, getDestino_datos. With
 * isMultiFoto on, a photo already present on the server goes into a subfolder named after its
 * whole base name and is stored as base name, "_", a commons-net NTP timestamp and ".jpg".
 */
package galveria;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ntp.TimeStamp;

public class SincroFotos extends SuperSincro {

    /**
     * Created only in alternative-upload mode, and null otherwise.
     */
    private FTPClient client2;
    private String ftp;
    private String usuario;
    private String clave;

    public SincroFotos(Configuracion config, Path path) {
        super(config, path);

        // super.stop runs only when a photo FTP path is configured, before the connection fields
        // are filled.
        if (!config.getRuta_ftp_fotos().equalsIgnoreCase("")) {
            super.stop();
        }
        // The configured photo path, when set, is used as the host to connect to. Otherwise the
        // general FTP host is used.
        ftp = config.getRuta_ftp_fotos().equals("") ? config.getFtp() : config.getRuta_ftp_fotos();
        usuario = config.getUsuario_fotos();
        clave = config.getPw_fotos();
        if (Main.subidaalternativa) {
            client2 = new FTPClient();
        } else {
            client2 = null;
        }

        this.ruta = config.getFotos();
    }

    public void subirFotosAlternativa() {

        long exist = 0;

        String namedir;

        trabajando = true;

        String destino = (config.getDestino_fotos().equals("") ? config.getDestino_datos() : config.getDestino_fotos());

        try {
            //Hacemos la conexión al FTP!!
            client2.connect(ftp, FTP.DEFAULT_PORT);
            client2.login(usuario, clave);
            client2.setPassive(true);
            client2.setType(FTPClient.TYPE_BINARY);

            while (cola.size() > 0) {
                // Reset per photo, so one file's remote size never marks the next one as already
                // present.
                exist = 0;

                // Each pass starts from the base folder, so each eight-character folder sits
                // directly under it.
                client2.changeDirectory(destino);

                String nametemp = (String) cola.get(0);
                nametemp = nametemp.trim();
                File f = new File(config.getFotos() + File.separator + nametemp);

                // "12345678901.jpg" gives namedir "12345678901" and dir_8 "12345678". "abc.jpg"
                // gives "abc" for both.
                namedir = nametemp.substring(0, (nametemp.length() - 4));

                //dir_8: recortamos al nombre del directorio desde el 0 al
                // nombre del directorio en 8
                String dir_8;
                if (namedir.length() < 8) {
                    dir_8 = namedir;
                } else {
                    dir_8 = namedir.substring(0, 8);
                }

                // Si el directorio no existe, se crea
                try {
                    client2.changeDirectory(dir_8);
                } catch (FTPIllegalReplyException | FTPException ex) {
                    client2.createDirectory(dir_8);
                    client2.changeDirectory(dir_8);
                }

                if (config.isMultiFoto()) {
                    try {
                        // Any failure of the size query leaves exist at 0, which counts as absent,
                        // and a zero-length remote file counts as absent too.
                        exist = client2.fileSize(f.getName());
                    } catch (FTPException | FTPIllegalReplyException | IOException | IllegalStateException ex) {
                    }

                    //Si existe el tamaño distinto de 0, quiere decir que existe
                    //Así que ahora, vamos a buscar a que directorio subir finalmente el archivo.
                    if (exist > 0) {

                        try {
                            // The full-name subfolder is entered, or created when ftp4j refuses to
                            // enter it. The upload then lands there instead of in the
                            // eight-character folder.
                            client2.changeDirectory(namedir);
                        } catch (FTPIllegalReplyException | FTPException ex) {
                            Util.echo("NO EXISTE EL PATH");
                            client2.createDirectory(namedir);
                            client2.changeDirectory(namedir);
                        }

                    }
                }

                boolean subida = false;
                try {
                    client2.upload(f);
                    subida = true;
                } catch (FTPAbortedException | FTPDataTransferException | FTPException | FTPIllegalReplyException | IOException | IllegalStateException ex) {
                    Util.anotarLog("Fallo al subir la foto: " + ex.getMessage());
                }

                if (config.isMultiFoto() && exist > 0) {
                    // The freshly uploaded file gets a timestamped name, so it doesn't keep the
                    // name of the copy found above. A failed rename throws to the outer catch and
                    // ends the batch.
                    client2.rename(f.getName(), namedir + "_" + (new TimeStamp(new Date())).toString() + ".jpg");
                }
                // The entry is removed whether or not the upload above succeeded; the local file is
                // deleted only when it went up.
                sacarCola();
                if (subida) {
                    f.delete();
                }

            }

            // Reached only after the queue is empty. Every failure the inner catches don't take
            // ends the batch in the catch below, leaving the remaining entries queued.
            client2.disconnect(true);

        } catch (IllegalStateException | IOException | FTPIllegalReplyException | FTPException ex) {
            Util.anotarLog("SubirFotos-Simple falló " + ex.getMessage());
            Util.echo("SubirFotos-Simple falló " + ex.getMessage());
            // Sin cerrar la conexión, el siguiente connect fallaría por seguir conectado.
            try {
                client2.disconnect(false);
            } catch (Exception e) {
            }
        }

        // Runs after either outcome, so a failed batch still records a last run.
        trabajando = false;
        setUltimaVez();
    }

    /**
     * Lee el contenido de la cola y sube archivo por archivo y documentándolo en el fichero Log
     */
    public void subirFotosWS() {

        String namedir = "";
        String nametemp = "";

        boolean login = false;

        File f = null;

        byte error = 0;

        boolean igual = false;
        String nombreConFecha = "";

        String destino = (config.getDestino_fotos().equals("") ? config.getDestino_datos() : config.getDestino_fotos());
        // Collapses doubled slashes, for example "/fotos//" becomes "/fotos/". Remote paths below
        // are built as destino plus folder with no separator added, so destino is expected to end
        // with one.
        destino = destino.replaceAll("//", "/");

        // With a photo FTP path, the user and password are read again from the photo settings.
        // Otherwise the values from the constructor stay.
        if (!config.getRuta_ftp_fotos().equalsIgnoreCase("")) {
            Main.listador.setValueAt("Ftp de fotos encontrado", 0, 2);
            Util.anotarLog("Ruta FTP fotos:" + config.getRuta_ftp_fotos());
            usuario = config.getUsuario_fotos();
            clave = config.getPw_fotos();
        } else {
            Util.anotarLog("No hay ruta en el FTP de FOTOS, cogiendo valor por defecto");
        }

        try {

            // The inherited client connects on its default port. An IOException leaves login
            // false, so the whole upload block is skipped.
            client.connect(ftp);
            login = client.login(usuario, clave);

        } catch (IOException ex) {
            Util.anotarLog("IO:" + ex.getMessage());
        }

        Util.anotarLog("Conectando al FTP de fotos");

        try {

            if (login) {

                client.setFileType(FTP.BINARY_FILE_TYPE);
                Util.anotarLog("Conectado al FTP: " + login);
                client.enterLocalPassiveMode();

                trabajando = true;

                // Shows the busy state in row 1, column 2 of Main.listaServicios.
                Main.listaServicios.setValueAt(trabajando, 1, 2);

                while (cola.size() > 0) {

                    igual = false;

                    if (login) {

                        nametemp = (String) cola.get(0);

                        String nombreReal = nametemp.trim();

                        // When Util.recortarNombre returns anything other than "0", its result
                        // becomes the remote name and the source of the folder names. nombreReal,
                        // the trimmed queued name, still locates the local file.
                        String nombre_subs = Util.recortarNombre(nametemp, "_", (byte) 0);
                        if (!nombre_subs.equalsIgnoreCase("0")) {
                            nametemp = nombre_subs;
                        }
                        f = new File(config.getFotos() + File.separator + nombreReal);

                        namedir = nametemp.substring(0, (nametemp.length() - 4));

                        //dir_8: recortamos al nombre del directorio desde el 0 al
                        // nombre del directorio en 8
                        String subname;

                        // Names shorter than eight characters get their folder created here at
                        // once, and a false result is only logged.
                        if (namedir.length() < 8) {
                            boolean created = client.makeDirectory(destino + namedir);
                            subname = namedir;
                            if (!created) {
                                Util.anotarLog("No se ha podido crear un directorio en el servidor remoto:" + created);
                            }
                        } else {
                            subname = namedir.substring(0, 8);
                        }

                        if (config.isMultiFoto()) {

                            // changeWorkingDirectory returns false when the folder can't be
                            // entered. In that case it is created and entered in the else branch.
                            boolean w = client.changeWorkingDirectory(destino + subname);

                            if (w) {
                                /*
                                 * ¿Es distinto el nombre de las fotos que
                                 * tenemos en el servidor con el que subimos?
                                 */
                                Util.anotarLog("El directorio en el que vamos a almacenar multifoto es: " + destino + subname);
                                client.changeWorkingDirectory(destino + subname);

                                FTPFile[] archivos = client.listFiles();

                                // nametemp is compared, ignoring case, with every file in the
                                // folder. A match sends the upload into the
                                // destino/subname/namedir subfolder, created if it can't be
                                // entered.
                                if (archivos.length > 0) {
                                    igual = false;
                                    for (int u = 0; u < archivos.length; u++) {
                                        if (nametemp.equalsIgnoreCase(archivos[u].getName())) {
                                            igual = true;
                                        }
                                    }
                                    String subruta = destino + subname + "/" + namedir;
                                    if (igual) {
                                        if (!client.changeWorkingDirectory(subruta)) {
                                            client.makeDirectory(subruta);
                                            client.changeWorkingDirectory(subruta);
                                        } else {
                                            client.changeWorkingDirectory(subruta);
                                        }
                                    }
                                }
                            } else {
                                client.makeDirectory(destino + subname);
                                client.changeWorkingDirectory(destino + subname);
                            }
                        } else {
                            // The makeDirectory result is ignored. If the folder exists, entering
                            // it still works.
                            client.makeDirectory(destino + subname);
                            client.changeWorkingDirectory(destino + subname);
                        }

                        // Reads the local file by its real queued name, not by the shortened
                        // remote name.
                        BufferedInputStream buffIn = new BufferedInputStream(new FileInputStream(config.getFotos() + File.separator + nombreReal));

                        Util.anotarLog("Subiendo: " + nametemp + "a " + client.printWorkingDirectory());

                        boolean subido;

                        // A timestamped name is used only when multi-photo is on and a same-named
                        // file was found.
                        if (config.isMultiFoto() && igual) {

                            nombreConFecha = namedir + "_" + (new TimeStamp(new Date())).toString() + ".jpg";

                            subido = client.storeFile(nombreConFecha, buffIn);

                        } else {

                            subido = client.storeFile(nametemp, buffIn);
                        }
                        if (!subido) {
                            error = 7;
                            System.out.println("ERRORRR");
                            Main.listador.setValueAt(Util.literalError(error), 0, 2);
                            Util.anotarLog("Error sincronizarFotos: " + Util.literalError(error));
                        }
                        buffIn.close();
                        //Tratamos la respuesta del servidor

                        Util.anotarLog("FtpFotos ClientReplyCode: " + client.getReplyCode());

                        // The local file is deleted only when the last reply is 226 after the
                        // store. A 425 keeps the file and logs how many entries remain.
                        if (client.getReplyCode() == FTPReply.CLOSING_DATA_CONNECTION) {
                            System.out.println("Path a borrar en SFotos:" + f.getPath());
                            Util.anotarLog("Procedemos a borrar en SFotos:" + f.getPath());
                            f.delete();
                        } else if (client.getReplyCode() == FTPReply.CANNOT_OPEN_DATA_CONNECTION) {
                            Util.anotarLog("Ftp de fotos: Error code 425. Quedan en cola " + cola.size());
                        }
                        // The entry is removed whatever the upload result, so a failed photo waits
                        // until it is queued again.
                        sacarCola();
                    } else {
                        client.disconnect();

                    }
                }
                // Only reached with a successful login, so a failed login records no last run.
                trabajando = false;
                setUltimaVez();
            }

        } catch (IOException ex) {
            Util.anotarLog("FtpFotos ClientReplyCode: " + ex.getMessage());
            Util.anotarLog(ex.getMessage() + ex.getCause());
        }
        // Logout and disconnect are only tried while the socket is still connected.
        if (client.isConnected()) {
            try {
                client.logout();
                client.disconnect();

            } catch (IOException iox) {
                Util.anotarLog("IOException al cerrar conexiones de FTP fotos: " + iox.getMessage());
            }
        }

    }

    @Override
    public void procesarCola() {
        // Unlike the ebooks class, no flag check comes first. The mode flag alone picks the upload
        // path.
        if (Main.subidaalternativa) {
            subirFotosAlternativa();
        } else {
            subirFotosWS();
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            cola.clear();
        }

        // NullPointerException is caught along with IOException and logged the same way, so stop
        // doesn't throw from this block.
        try {
            if (client.isConnected()) {
                client.abort();
            }

        } catch (IOException | NullPointerException ex) {
            Logger.getLogger(SuperSincro.class.getName()).log(Level.SEVERE,
                    null, ex);
            Util.anotarLog(ex.getMessage());
            System.err.println(ex.getCause());
        }
    }

}
