/*
 * Tests ebook uploads through a running Watcher or a SincroEbooks driven directly. A file named
 * EAN_name.ext reaches the server as ebooks/EAN/name.ext and leaves the local folder. A .exe is
 * left in place, and a name with no EAN stays local without stopping the queue. The
 * subidaalternativa cases use DatosTest.procesar to run the queue on the test thread; the flag is
 * reset only once, after the whole class.
 */
package galveria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 9: ebook upload, through the watcher of a running line and its SincroEbooks, against an FTP
 * server and the web stand-in.
 */
public class EbooksTest {

    static Entorno entorno;

    @BeforeClass
    public static void arrancar() throws Exception {
        entorno = new Entorno();
        entorno.arrancarFtp();
        entorno.arrancarWeb();
    }

    @AfterClass
    public static void parar() {
        Main.subidaalternativa = false;
    }

    @Test
    public void watcherSubeCadaEbookASuEan() throws Exception {
        Entorno.escribir(entorno.local("ebooks/9781234_libro.epub"), "libro");
        Entorno.escribir(entorno.local("ebooks/9785678_otro.pdf"), "otro libro");
        Entorno.escribir(entorno.local("ebooks/9780000_malo.exe"), "no");
        Watcher watcher = new Watcher(4, entorno.configuracion());
        // The watcher is done when only the .exe remains locally.
        Entorno.esperar(30000, () -> entorno.local("ebooks").list().length == 1);
        watcher.stop();
        assertEquals("libro", Entorno.leer(entorno.ftp("ebooks/9781234/libro.epub")));
        assertEquals("otro libro", Entorno.leer(entorno.ftp("ebooks/9785678/otro.pdf")));
        // For example, 9781234_libro.epub went up as ebooks/9781234/libro.epub, while
        // 9780000_malo.exe was never touched.
        assertArrayEquals(new String[]{"9780000_malo.exe"}, entorno.local("ebooks").list());
    }

    @Test
    public void ebookSinEanNoDetieneLaCola() throws Exception {
        SincroEbooks ebooks = new SincroEbooks(entorno.configuracion(), entorno.local("ebooks").toPath());
        Entorno.escribir(entorno.local("ebooks/libro.epub"), "sin ean");
        Entorno.escribir(entorno.local("ebooks/9783333_tres.epub"), "tres");
        // Unlike DatosTest.procesar, addCola leaves the work to the child itself, so the test has
        // to poll for the result.
        ebooks.addCola("libro.epub");
        ebooks.addCola("9783333_tres.epub");
        Entorno.esperar(30000, () -> !entorno.local("ebooks/9783333_tres.epub").exists());
        assertEquals("tres", Entorno.leer(entorno.ftp("ebooks/9783333/tres.epub")));
        // libro.epub has no EAN prefix and was never uploaded; a successful delete shows it
        // stayed, and it also clears it for later tests.
        assertTrue(entorno.local("ebooks/libro.epub").delete());
    }

    @Test
    public void subidaAlternativaSigueTrasUnFallo() throws Exception {
        Main.subidaalternativa = true;
        Configuracion config = entorno.configuracion();
        SincroEbooks ebooks = new SincroEbooks(config, entorno.local("ebooks").toPath());
        Entorno.escribir(entorno.local("ebooks/9784444_cuatro.epub"), "cuatro");
        // the ebooks folder is missing on the server: the whole run fails
        config.setRuta_ftp_ebooks("/noexiste");
        // With /noexiste the run fails and the ebook stays queued for the next run, which adds no
        // names.
        DatosTest.procesar(ebooks, "9784444_cuatro.epub");
        config.setRuta_ftp_ebooks("/ebooks");
        DatosTest.procesar(ebooks);
        assertEquals("cuatro", Entorno.leer(entorno.ftp("ebooks/9784444/cuatro.epub")));
    }

    @Test
    public void subidaAlternativaSubeCadaEbookASuEan() throws Exception {
        Main.subidaalternativa = true;
        SincroEbooks ebooks = new SincroEbooks(entorno.configuracion(), entorno.local("ebooks").toPath());
        Entorno.escribir(entorno.local("ebooks/9781111_uno.epub"), "uno");
        Entorno.escribir(entorno.local("ebooks/9782222_dos.epub"), "dos");
        DatosTest.procesar(ebooks, "9781111_uno.epub", "9782222_dos.epub");
        assertEquals("uno", Entorno.leer(entorno.ftp("ebooks/9781111/uno.epub")));
        assertEquals("dos", Entorno.leer(entorno.ftp("ebooks/9782222/dos.epub")));
        // No .epub is left locally; files with other names are not counted.
        assertEquals(0, entorno.local("ebooks").list((d, n) -> n.endsWith(".epub")).length);
    }
}
