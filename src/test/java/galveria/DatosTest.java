/*
 * Tests uploading data files, once through a Watcher left running on the local folder and
 * otherwise by driving SincroDatos directly with procesar. The uploads go to the FTP server and
 * the web server that Entorno starts once for the class. Uploaded .pen files reach the server as
 * .pen.ok and leave the local folder. With prestashop on, a CSV the web rejects is moved into the
 * day's erroneos folder with the reply beside it. The prestashop and subidaalternativa flags are
 * static on Main, so tests that set one rely on the reset after each test.
 */
package galveria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 6: data upload, through the watcher of a running line and its SincroDatos, against an FTP
 * server and the web stand-in.
 */
public class DatosTest {

    /**
     * Shared by every test here: one program folder, one temporary tree and servers started once.
     */
    static Entorno entorno;

    @BeforeClass
    public static void arrancar() throws Exception {
        entorno = new Entorno();
        entorno.arrancarFtp();
        entorno.arrancarWeb();
    }

    /**
     * The flags live in static fields of Main and would carry over into the next test without this
     * reset.
     */
    @After
    public void modoNormal() {
        Main.prestashop = false;
        Main.subidaalternativa = false;
    }

    @Test
    public void watcherSubeLosPenComoOk() throws Exception {
        Entorno.escribir(entorno.local("datos/a.pen"), "a\n");
        Entorno.escribir(entorno.local("datos/b.pen"), "b\n");
        Entorno.escribir(entorno.local("datos/nota.txt"), "no\n");
        // The files are written before the watcher exists, so this passes only if it uploads what
        // is already in the folder.
        Watcher watcher = new Watcher(1, entorno.configuracion());
        Entorno.esperar(30000, () -> entorno.ftp("datos/a.pen.ok").exists() && entorno.ftp("datos/b.pen.ok").exists());
        // Stopped before the asserts so it does not keep watching during later tests.
        watcher.stop();
        assertEquals("b\n", Entorno.leer(entorno.ftp("datos/b.pen.ok")));
        // Only nota.txt is left: the uploaded .pen files are removed locally and the .txt is not
        // touched.
        assertArrayEquals(new String[]{"nota.txt"}, entorno.local("datos").list());
    }

    @Test
    public void prestashopGuardaEnErroneosLoQueLaWebRechaza() throws Exception {
        Main.prestashop = true;
        Configuracion config = entorno.configuracion();
        SincroDatos datos = new SincroDatos(config, entorno.local("datos").toPath());
        Entorno.escribir(entorno.local("datos/bueno.csv"), "1;ok\n");
        procesar(datos, "bueno.csv");
        assertFalse(entorno.local("datos/bueno.csv").exists());
        // After an accepted import, no import.csv is left on the server and no erroneos folder is
        // created.
        assertFalse(entorno.ftp("datos/import.csv").exists());
        assertFalse(new File(Util.dameRuta("erroneos")).exists());

        // The site looks for the import in another folder, so it answers KO
        config.setUrlSitio("http://galveria.example/subir_ficheros/procesar.php?carpeta=/otra");
        Entorno.escribir(entorno.local("datos/malo.csv"), "2;ko\n");
        procesar(datos, "malo.csv");
        Calendar hoy = new GregorianCalendar();
        // The folder name is year-month-day. Calendar.MONTH counts from zero, hence the +1, and
        // nothing is zero-padded, so month index 0 and day 5 end in "-1-5".
        File erroneos = new File(Util.dameRuta("erroneos/" + hoy.get(Calendar.YEAR) + "-"
                + (hoy.get(Calendar.MONTH) + 1) + "-" + hoy.get(Calendar.DAY_OF_MONTH)));
        assertEquals("2;ko\n", Entorno.leer(new File(erroneos, "malo.csv")));
        // The web's reply is saved beside the rejected file as malo.csv.html.
        assertTrue(Entorno.leer(new File(erroneos, "malo.csv.html")).startsWith("KO"));
        assertFalse(entorno.local("datos/malo.csv").exists());
    }

    @Test
    public void subidaAlternativaSubeALaCarpetaDeDatos() throws Exception {
        Main.subidaalternativa = true;
        SincroDatos datos = new SincroDatos(entorno.configuracion(), entorno.local("datos").toPath());
        Entorno.escribir(entorno.local("datos/c.pen"), "c\n");
        Entorno.escribir(entorno.local("datos/d.pen"), "d\n");
        procesar(datos, "c.pen", "d.pen");
        assertEquals("c\n", Entorno.leer(entorno.ftp("datos/c.pen.ok")));
        assertTrue(entorno.ftp("datos/d.pen.ok").exists());
        // Nothing lands in the server's ebooks folder: the alternative upload keeps data files in
        // datos.
        assertEquals(0, entorno.ftp("ebooks").list().length);
        assertFalse(entorno.local("datos/c.pen").exists());
    }

    @Test
    public void prestashopNoPideProcesarLoQueNoSube() throws Exception {
        Main.prestashop = true;
        Configuracion config = entorno.configuracion();
        SincroDatos datos = new SincroDatos(config, entorno.local("datos").toPath());
        // an earlier import waits on the server, and this one cannot go up
        Entorno.escribir(entorno.ftp("datos/import.csv"), "anterior\n");
        config.setDestino_datos("/noexiste");
        Entorno.escribir(entorno.local("datos/nuevo.csv"), "3;nuevo\n");
        procesar(datos, "nuevo.csv");
        // The upload to /noexiste fails, so the local file must stay unchanged.
        assertEquals("3;nuevo\n", Entorno.leer(entorno.local("datos/nuevo.csv")));
        assertTrue(entorno.local("datos/nuevo.csv").delete());
        // delete returning true shows the earlier import.csv is still on the server, so nothing
        // had it processed.
        assertTrue(entorno.ftp("datos/import.csv").delete());
    }

    @Test
    public void prestashopConservaLoQueNoPuedeApartar() throws Exception {
        Main.prestashop = true;
        Configuracion config = entorno.configuracion();
        SincroDatos datos = new SincroDatos(config, entorno.local("datos").toPath());
        // the site does not answer, and there is no folder for the day's errors
        config.setUrlSitio("http://galveria.example/subir_ficheros/no_existe.php");
        Entorno.borrar(new File(Util.dameRuta("erroneos")));
        Entorno.escribir(entorno.local("datos/sin.csv"), "4;sin\n");
        procesar(datos, "sin.csv");
        // The file could be neither imported nor set aside, so it stays in datos unchanged.
        assertEquals("4;sin\n", Entorno.leer(entorno.local("datos/sin.csv")));
        assertTrue(entorno.local("datos/sin.csv").delete());
    }

    @Test
    public void subidaAlternativaSigueTrasUnFallo() throws Exception {
        Main.subidaalternativa = true;
        Configuracion config = entorno.configuracion();
        SincroDatos datos = new SincroDatos(config, entorno.local("datos").toPath());
        Entorno.escribir(entorno.local("datos/e.pen"), "e\n");
        // the data folder is missing on the server: the whole run fails
        config.setDestino_datos("/noexiste");
        procesar(datos, "falta.pen", "e.pen");
        config.setDestino_datos("/datos");
        // falta.pen is no longer there: the files behind it still go
        procesar(datos);
        assertEquals("e\n", Entorno.leer(entorno.ftp("datos/e.pen.ok")));
    }

    /** What the child does once the watcher's wait is over. */
    static void procesar(SuperSincro hijo, String... nombres) {
        // Everything runs on the caller's thread, so when procesar returns the queue has been
        // worked through and the test can assert at once.
        for (String nombre : nombres) {
            hijo.cola.add(nombre);
        }
        hijo.setFlag(false);
        hijo.procesarCola();
    }
}
