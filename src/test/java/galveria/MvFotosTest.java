/*
 * Checks photo handling on a fresh Entorno per test, with images made by ImageMagick's convert.
 * The first test lets a Watcher empty the origin folder; the others hand named files to MvFotos
 * through DatosTest.procesar. Images must end up in fotos as .jpg, and other files in erroneas, or
 * left in origen when erroneas is missing.
 */
package galveria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * Job 7: photo conversion through the watcher of a running line and its MvFotos, with
 * ImageMagick.
 */
public class MvFotosTest {

    @Test
    public void watcherConvierteLasImagenesYApartaLoDemas() throws Exception {
        Entorno entorno = new Entorno();
        Process png = new ProcessBuilder("convert", "-size", "40x30", "xc:red", entorno.local("origen/roja.png").toString()).start();
        Process gif = new ProcessBuilder("convert", "-size", "30x40", "xc:blue", entorno.local("origen/azul.gif").toString()).start();
        // Both convert runs must exit with 0, so both source images exist before any handling
        // starts.
        assertEquals(0, png.waitFor() + gif.waitFor());
        Entorno.escribir(entorno.local("origen/texto.txt"), "no soy una foto");
        Watcher watcher = new Watcher(3, entorno.configuracion());
        // The origin folder is empty once every file has been converted or moved aside.
        Entorno.esperar(30000, () -> entorno.local("origen").list().length == 0);
        // The watcher is stopped before fotos is listed, so no later round changes the result.
        watcher.stop();
        String[] fotos = entorno.local("fotos").list();
        Arrays.sort(fotos);
        assertArrayEquals(new String[]{"azul.jpg", "roja.jpg"}, fotos);
        for (String foto : fotos) {
            byte[] jpg = Files.readAllBytes(entorno.local("fotos/" + foto).toPath());
            // Every JPEG file starts with the bytes FF D8, so both outputs are real JPEG data and
            // not renamed PNG or GIF.
            assertEquals((byte) 0xFF, jpg[0]);
            assertEquals((byte) 0xD8, jpg[1]);
        }
        // The text file cannot be converted, so it must be moved to erroneas under its own name.
        assertArrayEquals(new String[]{"texto.txt"}, entorno.local("erroneas").list());
    }

    @Test
    public void nombresQueSoloDifierenTrasElPrimerPuntoNoSePisan() throws Exception {
        Entorno entorno = new Entorno();
        Process uno = new ProcessBuilder("convert", "-size", "40x30", "xc:red", entorno.local("origen/foto.1.png").toString()).start();
        Process dos = new ProcessBuilder("convert", "-size", "40x30", "xc:blue", entorno.local("origen/foto.2.png").toString()).start();
        assertEquals(0, uno.waitFor() + dos.waitFor());
        // The names differ only after the first dot; each keeps its own name with jpg as the last
        // extension, so neither overwrites the other.
        DatosTest.procesar(new MvFotos(entorno.configuracion(), entorno.local("origen").toPath()), "foto.1.png", "foto.2.png");
        String[] fotos = entorno.local("fotos").list();
        Arrays.sort(fotos);
        assertArrayEquals(new String[]{"foto.1.jpg", "foto.2.jpg"}, fotos);
    }

    @Test
    public void loQueNoSePuedeApartarSeQuedaEnElOrigen() throws Exception {
        Entorno entorno = new Entorno();
        // Without an erroneas folder the move fails, so the file must stay in origen with its
        // content untouched.
        Entorno.borrar(entorno.local("erroneas"));
        Entorno.escribir(entorno.local("origen/texto.txt"), "no soy una foto");
        DatosTest.procesar(new MvFotos(entorno.configuracion(), entorno.local("origen").toPath()), "texto.txt");
        assertEquals("no soy una foto", Entorno.leer(entorno.local("origen/texto.txt")));
    }
}
