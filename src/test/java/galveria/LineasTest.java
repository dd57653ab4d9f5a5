/*
 * Runs one launched program through a fixed chain of tests that share its static state. The setup
 * publishes three line numbers on the test web server, writes a configuration, saves a single line
 * named tienda and calls Main.main. Each test leaves the program as the next one expects, so
 * renaming a test changes the run order and can break the tests after it. Checks read Main's
 * statics (sincronizaciones, listador, listaServicios, botonSync) and the window's fields, and the
 * files left in the web and FTP folders show what a line did.
 */
package galveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 4 and 5: the program starts its saved line (start services on), Detener todo stops it,
 * Sincronizar starts it again and the watchdog restarts it, against the web stand-in and an FTP
 * server. The tests run in name order, one after the other on the same running program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LineasTest {

    /**
     * Shared by every test: it holds the local, web and FTP folders and the servers started in
     * arrancar.
     */
    static Entorno entorno;
    static Main ventana;

    @BeforeClass
    public static void arrancar() throws Exception {
        entorno = new Entorno();
        entorno.arrancarFtp();
        // Both numbers get the working check URL; 1001 serves the first start and the added line
        // otra, and 1002 serves the second test's restart.
        entorno.publicarLinea(1001, Entorno.CONSULTA);
        entorno.publicarLinea(1002, Entorno.CONSULTA);
        // The web answers 404 for this check: the line never hears from it
        entorno.publicarLinea(1003, "http://galveria.example/subir_ficheros/no_existe.php");
        // The first test expects the version check to log that a newer version is available, and
        // 9.9 is the version it reads here.
        Entorno.escribir(new File(entorno.web, "version.txt"), "9.9\n");
        entorno.arrancarWeb();
        Util.crearConfiguracion("configuracion.xml", "1", "Activado", "1", 1000, "1", "0", "0");
        Util.comprobarXML("lineas.xml");
        Linea linea = new Linea();
        linea.setNombre("tienda");
        // The saved code carries number 1001 and the name tienda, so the line loads
        // lineas/1001.txt and shows "Nombre comprobado: tienda".
        linea.setCodigo(Entorno.codificar(1001, "tienda"));
        Util.guardarXML(linea);
        // With services on at start, main is expected to start the saved line on its own before
        // the first test runs.
        Main.main(new String[0]);
        ventana = Entorno.ventana();
    }

    @Test
    public void arranqueEnciendeLaLineaYAnunciaLaVersion() throws Exception {
        // One Sincronizacion exists for each running line, so with one saved line the size is 1.
        assertEquals(1, Main.sincronizaciones.size());
        assertEquals("Servicio encendido", Main.listador.getValueAt(0, 3));
        assertEquals("Nombre comprobado: tienda", Main.listador.getValueAt(0, 2));
        assertFalse(Main.botonSync.isEnabled());
        assertFalse("silent mode", ventana.isVisible());
        // The datos folder comes from the line's settings served by the web server, and it must
        // resolve to this Entorno's local datos folder.
        assertEquals(entorno.local("datos").toString(), Main.sincronizaciones.get(0).getConfig().getDatos());
        // the settings file is read and removed
        assertFalse(new File(Util.dameRuta("tienda.txt")).exists());
        // The web server appends "client version" to versiones.txt on each report, so after one
        // start the file holds exactly one record for 1001.
        assertEquals("1001 " + Main.version + "\n", Entorno.leer(new File(entorno.web, "versiones.txt")));
        assertTrue(Entorno.leer(new File(Util.dameRuta("log/log.txt"))).contains("Hay una nueva versión disponible"));
        // the line's watchers and web poller run
        Entorno.escribir(entorno.local("datos/pedido.pen"), "1;2\n");
        // A .pen file dropped in the data folder is expected to arrive on the FTP server renamed
        // with .ok, within 30 seconds.
        Entorno.esperar(30000, () -> entorno.ftp("datos/pedido.pen.ok").exists());
        // Column 4 of the lines table is filled only once the web poller has run a round.
        Entorno.esperar(5000, () -> Main.listador.getValueAt(0, 4) != null && !"".equals(Main.listador.getValueAt(0, 4)));
        // job 11: the services table and the log tell what ran
        Entorno.esperar(10000, () -> Main.listaServicios.getValueAt(0, 3) != null && !"".equals(Main.listaServicios.getValueAt(0, 3)));
        assertTrue(Entorno.leer(new File(Util.dameRuta("log/subidos.txt"))).contains("Sincronizado:pedido.pen"));
    }

    @Test
    public void detenerTodoYSincronizarLeenLosCodigosDeNuevo() throws Exception {
        // Kept so the test can prove that the restart built a new Sincronizacion rather than
        // reusing the stopped one.
        Sincronizacion anterior = Main.sincronizaciones.get(0);
        // invokeAndWait runs the menu action on the Swing thread and returns only when it is done,
        // so the asserts see its result.
        SwingUtilities.invokeAndWait(() -> Entorno.pulsarMenu("Detener todo"));
        assertEquals(0, Main.sincronizaciones.size());
        assertEquals("Servicio detenido", Main.listador.getValueAt(0, 3));
        assertTrue(Main.botonSync.isEnabled());
        SwingUtilities.invokeAndWait(() -> Entorno.pulsarMenu("Mostrar"));
        assertTrue(ventana.isVisible());

        // The line now names number 1002: the new start must use it, not the first start's codes
        SwingUtilities.invokeAndWait(() -> {
            // Selecting, modifying and restarting in one Swing task means Sincronizar reads the
            // codes saved by Modificar, not those of the first start.
            ventana.tablaLineas.setRowSelectionInterval(0, 0);
            ventana.campoCodigo.setText(Entorno.codificar(1002, "tienda"));
            ventana.botonModificar.doClick();
            Main.botonSync.doClick();
        });
        assertEquals(1, Main.sincronizaciones.size());
        assertNotSame(anterior, Main.sincronizaciones.get(0));
        assertEquals("Servicio encendido", Main.listador.getValueAt(0, 3));
        assertFalse(Main.botonSync.isEnabled());
        // versiones.txt is only appended to, so the new start's 1002 record must be the last line.
        assertTrue(Entorno.leer(new File(entorno.web, "versiones.txt")).endsWith("1002 " + Main.version + "\n"));
        Entorno.escribir(entorno.local("datos/otro.pen"), "3;4\n");
        // A second dropped file proves the new line's watchers run, not just its table row.
        Entorno.esperar(30000, () -> entorno.ftp("datos/otro.pen.ok").exists());
    }

    @Test
    public void reiniciarConUnaLineaNuevaNoDuplicaLaQueSigue() throws Exception {
        Sincronizacion anterior = Main.sincronizaciones.get(0);
        SwingUtilities.invokeAndWait(() -> {
            ventana.campoNombre.setText("otra");
            ventana.campoCodigo.setText(Entorno.codificar(1001, "otra"));
            // Adds a second line while the first keeps running; it reuses number 1001 under the
            // name otra.
            ventana.botonAnadir.doClick();
        });
        // invokeLater, because the stop step shows a modal dialog: invokeAndWait would not return
        // until that dialog closed.
        SwingUtilities.invokeLater(() -> Entorno.pulsarMenu("Reiniciar"));
        // the stop step says that not every line runs
        Entorno.esperar(10000, () -> MainTest.cerrarDialogo());
        // Waits for both lines and for a new object in slot 0, proving the running line was
        // restarted rather than left and duplicated.
        Entorno.esperar(10000, () -> Main.sincronizaciones.size() == 2 && Main.sincronizaciones.get(0) != anterior);
        // An empty task on the Swing thread runs after every pending event, so table updates land
        // before the asserts.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(2, Main.sincronizaciones.size());
        assertEquals("Servicio encendido", Main.listador.getValueAt(1, 3));

        // back to the one line
        SwingUtilities.invokeAndWait(() -> {
            // Stops both lines, deletes row 1 (otra) and starts again, leaving the one line that
            // the later tests expect.
            Entorno.pulsarMenu("Detener todo");
            ventana.tablaLineas.setRowSelectionInterval(1, 1);
            ventana.botonBorrar.doClick();
            Main.botonSync.doClick();
        });
        assertEquals(1, Main.sincronizaciones.size());
    }

    @Test
    public void serviciosDicenCadaUnoSiTrabaja() throws Exception {
        Sincronizacion sn = Main.sincronizaciones.get(0);
        // The flags are set directly on the running services; within 12 seconds column 2 of the
        // services table must show SI for both, then NO once they are cleared.
        sn.getSdatos().trabajando = true;
        sn.getSfotos().trabajando = true;
        Entorno.esperar(12000, () -> "SI".equals(Main.listaServicios.getValueAt(0, 2)) && "SI".equals(Main.listaServicios.getValueAt(1, 2)));
        sn.getSdatos().trabajando = false;
        sn.getSfotos().trabajando = false;
        Entorno.esperar(12000, () -> "NO".equals(Main.listaServicios.getValueAt(0, 2)) && "NO".equals(Main.listaServicios.getValueAt(1, 2)));
    }

    @Test
    public void vigilanteReiniciaLaLineaSinRespuestaDeLaWeb() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            Entorno.pulsarMenu("Detener todo");
            ventana.tablaLineas.setRowSelectionInterval(0, 0);
            // Number 1003's check URL answers 404, so the restarted line never hears from the web.
            ventana.campoCodigo.setText(Entorno.codificar(1003, "tienda"));
            ventana.botonModificar.doClick();
            Main.botonSync.doClick();
        });
        Sincronizacion primera = Main.sincronizaciones.get(0);
        // Still one line but a different object in slot 0: the watchdog has replaced the line that
        // got no answer.
        Entorno.esperar(10000, () -> Main.sincronizaciones.size() == 1 && Main.sincronizaciones.get(0) != primera);
        assertEquals("Servicio encendido", Main.listador.getValueAt(0, 3));
    }

    @Test
    public void vigilanteRespetaLasLineasDetenidas() throws Exception {
        // stopped while the line's last round has asked for a restart
        Entorno.esperar(10000, () -> {
            try {
                SwingUtilities.invokeAndWait(() -> {
                    if (Main.resetear) {
                        Entorno.pulsarMenu("Detener todo");
                    }
                });
            } catch (Exception ex) {
                // The lambda cannot throw checked exceptions, so a failed invokeAndWait ends the
                // wait as an assertion failure.
                throw new AssertionError(ex);
            }
            return Main.sincronizaciones.isEmpty();
        });
        // Three watchdog lapses give it time to restart a stopped line if it were going to.
        Thread.sleep(3 * Main.timelapse);
        // No dialog may show: stopping a line that had asked for a restart must be quiet.
        for (Window marco : Window.getWindows()) {
            assertFalse("dialog shown", marco instanceof JDialog && marco.isShowing());
        }
        assertEquals(0, Main.sincronizaciones.size());
        assertEquals("Servicio detenido", Main.listador.getValueAt(0, 3));
        // the watchers of every stopped line have ended without a file dropped
        assertTrue(Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(e -> e.getClassName().equals(Watcher.class.getName())));
    }
}
