package galveria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
        Entorno.esperar(30000, () -> entorno.local("ebooks").list().length == 1);
        watcher.stop();
        assertEquals("libro", Entorno.leer(entorno.ftp("ebooks/9781234/libro.epub")));
        assertEquals("otro libro", Entorno.leer(entorno.ftp("ebooks/9785678/otro.pdf")));
        assertArrayEquals(new String[]{"9780000_malo.exe"}, entorno.local("ebooks").list());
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
        assertEquals(0, entorno.local("ebooks").list((d, n) -> n.endsWith(".epub")).length);
    }
}
