/*
 * Builds one test setup. The constructor wipes and recreates the program folder and makes a
 * temporary tree: tienda holds the line's local folders, ftp is served by an Apache FtpServer, and
 * web is served by stubs/ServidorWeb.java. ajustes writes a line's settings pointing at those
 * folders and servers, configuracion loads them as the program does, and publicarLinea puts them
 * where the web server serves them. The static helpers wait on conditions, find the window, press
 * tray menu items, and read, write or delete files.
 */
package galveria;

import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * What the tests share: the FTP server (port 21), the web stand-in of stubs/ (port 80), the
 * folders and settings of a line, and its code.
 */
final class Entorno {

    final File base;
    final File local;
    final File ftp;
    final File web;

    Entorno() throws IOException {
        // Starting from an empty program folder drops the settings, logs and erroneos folders left
        // by earlier classes.
        borrar(new File(Util.dameRuta()));
        new File(Util.dameRuta()).mkdirs();
        base = Files.createTempDirectory("syncbox").toFile();
        local = new File(base, "tienda");
        ftp = new File(base, "ftp");
        web = new File(base, "web");
        for (String carpeta : new String[]{"datos", "fotos", "origen", "copia", "erroneas", "import", "ebooks"}) {
            new File(local, carpeta).mkdirs();
        }
        // These server folders match the destinations in ajustes (/datos, /fotos/, /ebooks,
        // /import), relative to the FTP user's home.
        for (String carpeta : new String[]{"datos", "fotos", "ebooks", "import"}) {
            new File(ftp, carpeta).mkdirs();
        }
        new File(web, "lineas").mkdirs();
    }

    File local(String ruta) {
        return new File(local, ruta);
    }

    File ftp(String ruta) {
        return new File(ftp, ruta);
    }

    /** The settings file of a line, with every key Configuracion.setCampo knows. */
    String ajustes(int cliente, String consulta) {
        // One key|value pair per line, after a leading # line and before a closing FIN. The ftp
        // user tienda with password clave matches the account arrancarFtp creates; cliente fills
        // clientArminet and consulta fills url_consulta_descarga.
        return "# linea de prueba\n"
                + "datos|" + local("datos") + "\n"
                + "destino_datos|/datos\n"
                + "fotos|" + local("fotos") + "\n"
                + "destino_fotos|/fotos/\n"
                + "ruta_copia_fotos|" + local("copia") + "\n"
                + "ruta_fotos_erroneas|" + local("erroneas") + "\n"
                + "origen|" + local("origen") + "\n"
                + "ruta_import_web|/import\n"
                + "ruta_local_import_web|" + local("import") + "\n"
                + "ftp|localhost\nusuario|tienda\npw|clave\n"
                + "ruta_ftp_fotos|\nusuario_fotos|tienda\npw_fotos|clave\n"
                + "mantener_copia|false\nseparar_ean|false\nmultifoto|1\n"
                + "url_consulta_descarga|" + consulta + "\n"
                + "urlSitio|http://galveria.example/subir_ficheros/procesar.php?carpeta=/datos\n"
                + "ruta_servidor_velneo|localhost\npuerto|7000\n"
                + "clientArminet|" + cliente + "\n"
                + "url_ftp_ebooks|localhost\nusuario_ftp_ebooks|tienda\npass_ftp_ebooks|clave\n"
                + "ruta_ftp_ebooks|/ebooks\n"
                + "ruta_local_ebooks|" + local("ebooks") + "\n"
                + "FIN\n";
    }

    /**
     * The query every configuracion() line gets; its carpeta parameter names the /import folder.
     */
    static final String CONSULTA = "http://galveria.example/subir_ficheros/ficheros_pendientes.php?carpeta=/import";

    /** A line's settings as the program reads them (Util.leerSincro). */
    Configuracion configuracion() throws IOException {
        // Written as prueba.txt in the program folder, the name then passed to Util.leerSincro.
        Files.write(new File(Util.dameRuta("prueba.txt")).toPath(), ajustes(1, CONSULTA).getBytes(StandardCharsets.UTF_8));
        // Resets the shared line table to a single row, whatever earlier tests left in it.
        Main.listador.setRowCount(1);
        return Util.leerSincro("prueba.txt");
    }

    /** Publishes a line's settings on the web stand-in under its number. */
    void publicarLinea(int numero, String consulta) throws IOException {
        // Named after the number: publicarLinea(3, ...) writes lineas/3.txt, whose clientArminet
        // is 3.
        Files.write(new File(web, "lineas/" + numero + ".txt").toPath(), ajustes(numero, consulta).getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the FTP server on port 21, serving the ftp folder; it ends with this JVM. */
    void arrancarFtp() throws FtpException {
        FtpServerFactory fabrica = new FtpServerFactory();
        ListenerFactory escucha = new ListenerFactory();
        // The standard FTP port; the settings give the host only as localhost.
        escucha.setPort(21);
        fabrica.addListener("default", escucha.createListener());
        BaseUser usuario = new BaseUser();
        usuario.setName("tienda");
        usuario.setPassword("clave");
        usuario.setHomeDirectory(ftp.getAbsolutePath());
        // WritePermission allows uploads and deletes anywhere under the home folder.
        usuario.setAuthorities(Collections.singletonList(new WritePermission()));
        fabrica.getUserManager().save(usuario);
        FtpServer servidor = fabrica.createServer();
        servidor.start();
        // The server is stopped only by a shutdown hook, when the JVM ends.
        Runtime.getRuntime().addShutdownHook(new Thread(servidor::stop));
    }

    /** Starts stubs/ServidorWeb.java as a user does, and ends it with this JVM. */
    void arrancarWeb() throws IOException {
        // The basedir system property locates stubs/, defaulting to the parent folder.
        File fuente = new File(System.getProperty("basedir", ".."), "stubs/ServidorWeb.java");
        // The java launcher runs the .java source directly, with the web and ftp folders as its
        // arguments; its output goes to web.log in the temporary tree.
        Process proceso = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", fuente.getAbsolutePath(),
                web.getAbsolutePath(), ftp.getAbsolutePath()).redirectErrorStream(true)
                .redirectOutput(new File(base, "web.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(proceso::destroy));
        // Polls for up to a minute until port 80 on the host the program's URLs name accepts a
        // connection; a refused connection simply means "not yet".
        esperar(60000, () -> {
            try (Socket s = new Socket("galveria.example", 80)) {
                return true;
            } catch (IOException ex) {
                return false;
            }
        });
    }

    /** A line's code in the form DisplayTryIcon.checkCodigos reads: field 1 the number, field 3 the name. */
    static String codificar(int numero, String nombre) {
        byte[] clave = "CLAVE_SECRETA".getBytes(StandardCharsets.ISO_8859_1);
        byte[] texto = ("galveria|" + numero + "|cliente|" + nombre).getBytes(StandardCharsets.ISO_8859_1);
        byte[] cifrado = new byte[texto.length];
        for (int i = 0; i < texto.length; i++) {
            // Each text byte is added to a key byte, wrapping at 8 bits. The key index is (i mod
            // key length) − 1, taken modulo the length, so byte 0 uses the key's last byte, byte 1
            // its first, and so on.
            cifrado[i] = (byte) (texto[i] + clave[Math.floorMod(i % clave.length - 1, clave.length)]);
        }
        // Base64 turns the bytes into printable text.
        return Base64.getEncoder().encodeToString(cifrado);
    }

    static void esperar(long milisegundos, BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + milisegundos;
        // The condition is checked before each sleep, so one that is already true returns at once;
        // 30000 ms allows about 300 checks, 100 ms apart.
        while (!condicion.getAsBoolean()) {
            // Fails the test once the deadline has passed.
            assertTrue("no se cumplió en " + milisegundos + " ms", System.currentTimeMillis() < fin);
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                // An interruption also ends the wait as a failure.
                throw new AssertionError(ex);
            }
        }
    }

    /** The window Main.main opened. */
    static Main ventana() {
        // Frame.getFrames lists only this JVM's frames, so the window is found only when Main.main
        // ran in the test's JVM.
        for (Frame marco : Frame.getFrames()) {
            if (marco instanceof Main) {
                return (Main) marco;
            }
        }
        throw new AssertionError("no hay ventana");
    }

    /** Clicks an item of the tray icon's menu. */
    static void pulsarMenu(String etiqueta) {
        PopupMenu menu = DisplayTryIcon.tryico.getPopupMenu();
        for (int i = 0; i < menu.getItemCount(); i++) {
            MenuItem item = menu.getItem(i);
            // Every item with that label is pressed; an unknown label does nothing.
            if (etiqueta.equals(item.getLabel())) {
                for (ActionListener oyente : item.getActionListeners()) {
                    // The listeners are called directly on the caller's thread, not through the
                    // AWT event queue.
                    oyente.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, etiqueta));
                }
            }
        }
    }

    static String leer(File fichero) throws IOException {
        return new String(Files.readAllBytes(fichero.toPath()), StandardCharsets.UTF_8);
    }

    static void escribir(File fichero, String texto) throws IOException {
        // Creates or overwrites the file; its folder must already exist.
        Files.write(fichero.toPath(), texto.getBytes(StandardCharsets.UTF_8));
    }

    static void borrar(File fichero) {
        // listFiles gives null for a plain or missing file, which ends the recursion; delete
        // failures are ignored.
        File[] hijos = fichero.listFiles();
        if (hijos != null) {
            for (File hijo : hijos) {
                borrar(hijo);
            }
        }
        fichero.delete();
    }
}
