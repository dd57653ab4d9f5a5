/*
 * Tests photo uploads: each photo goes to the server folder named by the first eight characters of
 * its file name and leaves the local folder. With multifoto on, a photo whose name is already
 * taken on the server goes under a new name into a subfolder named after the photo, with or
 * without subidaalternativa. Only the FTP server is started. Its fotos folder is emptied before
 * each test, and the subidaalternativa flag is reset after each one.
 */
package galveria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 8: photo upload, through the watcher of a running line and its SincroFotos, against an FTP
 * server. The line has multifoto on.
 */
public class FotosTest {

    static Entorno entorno;

    @BeforeClass
    public static void arrancar() throws Exception {
        entorno = new Entorno();
        entorno.arrancarFtp();
    }

    @Before
    public void vaciarFtp() {
        Entorno.borrar(entorno.ftp("fotos"));
        entorno.ftp("fotos").mkdir();
    }

    @After
    public void modoNormal() {
        Main.subidaalternativa = false;
    }

    @Test
    public void watcherSubeCadaFotoALaCarpetaDeSusOchoPrimerosCaracteres() throws Exception {
        Entorno.escribir(entorno.local("fotos/12345678901.jpg"), "foto1");
        Entorno.escribir(entorno.local("fotos/87654321.jpg"), "foto2");
        // The photos are written before the watcher exists, so it has to pick up what is already
        // there.
        Watcher watcher = new Watcher(2, entorno.configuracion());
        // Done when the local photos folder is empty.
        Entorno.esperar(30000, () -> entorno.local("fotos").list().length == 0);
        watcher.stop();
        assertEquals("foto1", Entorno.leer(entorno.ftp("fotos/12345678/12345678901.jpg")));
        assertEquals("foto2", Entorno.leer(entorno.ftp("fotos/87654321/87654321.jpg")));
        // Row 1 (Fotos), column 2 (Trabajando), now holds true, while Mover fotos in row 2 keeps
        // its initial "NO".
        assertEquals(true, Main.listaServicios.getValueAt(1, 2));
        assertEquals("NO", Main.listaServicios.getValueAt(2, 2));
    }

    @Test
    public void multifotoLlevaLaSegundaCopiaASuSubcarpeta() throws Exception {
        SincroFotos fotos = new SincroFotos(entorno.configuracion(), entorno.local("fotos").toPath());
        comprobarSegundaCopia(fotos);
    }

    @Test
    public void subidaAlternativaSoloLlevaASubcarpetaLaSegundaCopia() throws Exception {
        Main.subidaalternativa = true;
        SincroFotos fotos = new SincroFotos(entorno.configuracion(), entorno.local("fotos").toPath());
        comprobarSegundaCopia(fotos);
    }

    @Test
    public void subidaAlternativaFallidaConservaLaFotoYLaConexion() throws Exception {
        Main.subidaalternativa = true;
        Configuracion config = entorno.configuracion();
        SincroFotos fotos = new SincroFotos(config, entorno.local("fotos").toPath());
        // a folder stands where the photo should go
        entorno.ftp("fotos/12345678/12345678901.jpg").mkdirs();
        Entorno.escribir(entorno.local("fotos/12345678901.jpg"), "nueva");
        DatosTest.procesar(fotos, "12345678901.jpg");
        // The failed upload leaves the new photo locally.
        assertEquals("nueva", Entorno.leer(entorno.local("fotos/12345678901.jpg")));
        assertTrue(entorno.local("fotos/12345678901.jpg").delete());

        // the photos folder is missing on the server: the whole run fails
        config.setDestino_fotos("/noexiste/");
        Entorno.escribir(entorno.local("fotos/87654321.jpg"), "otra");
        DatosTest.procesar(fotos, "87654321.jpg");
        config.setDestino_fotos("/fotos/");
        // No names are added, so 87654321.jpg can only go up if it stayed queued after the failed
        // run.
        DatosTest.procesar(fotos);
        assertEquals("otra", Entorno.leer(entorno.ftp("fotos/87654321/87654321.jpg")));
    }

    /** 12345678901.jpg is already on the server; 87654321.jpg is not. */
    private void comprobarSegundaCopia(SincroFotos fotos) throws Exception {
        entorno.ftp("fotos/12345678").mkdirs();
        Entorno.escribir(entorno.ftp("fotos/12345678/12345678901.jpg"), "anterior");
        Entorno.escribir(entorno.local("fotos/12345678901.jpg"), "nueva");
        Entorno.escribir(entorno.local("fotos/87654321.jpg"), "otra");
        DatosTest.procesar(fotos, "12345678901.jpg", "87654321.jpg");
        // The photo already on the server is not overwritten.
        assertEquals("anterior", Entorno.leer(entorno.ftp("fotos/12345678/12345678901.jpg")));
        File[] copias = entorno.ftp("fotos/12345678/12345678901").listFiles();
        assertEquals(1, copias.length);
        // For example, 12345678901.jpg went to folder 12345678 (its first eight characters), then
        // to subfolder 12345678901 (its name without .jpg), as 12345678901_ followed by anything
        // and then .jpg.
        assertTrue(copias[0].getName(), copias[0].getName().matches("12345678901_.+\\.jpg"));
        assertEquals("nueva", Entorno.leer(copias[0]));
        // 87654321.jpg had no earlier copy, so it sits directly in its folder, with no subfolder.
        assertArrayEquals(new String[]{"87654321.jpg"}, entorno.ftp("fotos/87654321").list());
        assertEquals(0, entorno.local("fotos").list().length);
    }
}
