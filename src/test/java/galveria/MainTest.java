/*
 * Launches Main once on files laid out as an older version left them, then checks the start, the
 * settings and the editing of lines through the window's fields in name order. Setup empties the
 * program's folder, writes an older configuracion.xml and lineas.xml to the working folder, and
 * deletes both in a finally even when the start fails. Saved lines are read back with
 * Util.getLineasXML and flattened by guardadas into a string for comparison. cerrarDialogo, which
 * closes the first showing dialog, is also used by LineasTest to answer message dialogs.
 */
package galveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.SystemTray;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 1 to 3: the start, the lines and the settings, through Main's window as a user runs it.
 * The tests run in name order: the start is checked before the other tests change it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainTest {

    /**
     * Window found after the start; every test drives its fields and buttons.
     */
    static Main ventana;

    @BeforeClass
    public static void arrancar() throws Exception {
        // Emptying the program's folder makes the start bring in the older files rather than keep
        // whatever an earlier run left.
        Entorno.borrar(new File(Util.dameRuta()));
        // Files of an older version beside the program: configuracion.xml lacks two keys
        File conf = new File("configuracion.xml");
        File lineas = new File("lineas.xml");
        // This configuration lacks prestashop and subidaAlternativa; the first test checks that
        // the start adds both with 0.
        Entorno.escribir(conf, "<configuracion><silenceMode>0</silenceMode><logMode>Activado</logMode>"
                + "<timeLapse>45000</timeLapse><iniciarServicios>0</iniciarServicios><autoUpdate>0</autoUpdate></configuracion>");
        Entorno.escribir(lineas, "<lineas><linea><nombre>vieja</nombre><codigo>CODIGO1</codigo></linea></lineas>");
        try {
            // The finally deletes both files even when main fails, so later starts in this folder
            // do not find them.
            Main.main(new String[0]);
        } finally {
            conf.delete();
            lineas.delete();
        }
        ventana = Entorno.ventana();
    }

    @Test
    public void arranqueTraeLosFicherosAnterioresYCompletaLaConfiguracion() throws Exception {
        // A log file exists after the start, so logging began with logMode Activado.
        assertTrue(new File(Util.dameRuta("log/log.txt")).isFile());
        String conf = Entorno.leer(new File(Util.dameRuta("configuracion.xml")));
        assertTrue(conf, conf.contains("<prestashop>0</prestashop>") && conf.contains("<subidaAlternativa>0</subidaAlternativa>"));
        assertTrue(conf.contains("<timeLapse>45000</timeLapse>"));
        // The timeLapse carried from the older file must also become the running value.
        assertEquals(45000, Main.timelapse);
        assertEquals(1, Main.listador.getRowCount());
        assertEquals("vieja", Main.listador.getValueAt(0, 0));
        assertEquals("CODIGO1", Main.listador.getValueAt(0, 1));
        // The older file has iniciarServicios 0 and silenceMode 0, so the line stays stopped and
        // the window shows.
        assertEquals("Servicio detenido", Main.listador.getValueAt(0, 3));
        assertTrue(ventana.isVisible());
        // Only the first tray icon is read; its tooltip must carry the running version.
        assertTrue(SystemTray.getSystemTray().getTrayIcons()[0].getToolTip().contains(Main.version));
        assertTrue(Main.botonSync.isEnabled());
    }

    @Test
    public void configuracionSeEscribeYSeAplica() throws Exception {
        // The asserts tie the arguments: the first false becomes logMode Desactivado, 30000
        // becomes timelapse and the watchdog's delay, and every other true sets its flag.
        ventana.guardarConfiguracion(new ProgramConfig(false, true, true, 30000, true, true, true));
        String conf = Entorno.leer(new File(Util.dameRuta("configuracion.xml")));
        assertTrue(conf, conf.contains("<logMode>Desactivado</logMode>") && conf.contains("<silenceMode>1</silenceMode>"));
        assertFalse(Main.logMode);
        assertTrue(Main.iniciarServicios && Main.silenceMode && Main.autoupdate && Main.prestashop && Main.subidaalternativa);
        assertEquals(30000, Main.timelapse);
        // The watchdog timer's delay follows timelapse as soon as the settings are saved.
        assertEquals(30000, ventana.vigilante.getDelay());

        // Every value is inverted here, so each setting is checked in both directions.
        ventana.guardarConfiguracion(new ProgramConfig(true, false, false, 60000, false, false, false));
        assertTrue(Main.logMode);
        assertFalse(Main.iniciarServicios || Main.silenceMode || Main.autoupdate || Main.prestashop || Main.subidaalternativa);
    }

    @Test
    public void lineasSeAnadenModificanYBorran() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            ventana.campoNombre.setText("nueva");
            ventana.campoCodigo.setText("CODIGO2");
            ventana.botonAnadir.doClick();
        });
        // Reads lineas.xml back: the new line is saved after the old one, not only shown in the
        // table.
        assertEquals("[vieja CODIGO1, nueva CODIGO2]", guardadas());
        assertEquals("nueva", Main.listador.getValueAt(1, 0));

        SwingUtilities.invokeAndWait(() -> {
            // Modificar and Borrar act on the selected row, so row 1 is selected first.
            ventana.tablaLineas.setRowSelectionInterval(1, 1);
            ventana.campoNombre.setText("cambiada");
            ventana.campoCodigo.setText("CODIGO3");
            ventana.botonModificar.doClick();
        });
        assertEquals("[vieja CODIGO1, cambiada CODIGO3]", guardadas());
        assertEquals("CODIGO3", Main.listador.getValueAt(1, 1));

        SwingUtilities.invokeAndWait(() -> {
            ventana.tablaLineas.setRowSelectionInterval(1, 1);
            ventana.botonBorrar.doClick();
        });
        assertEquals("[vieja CODIGO1]", guardadas());
        assertEquals(1, Main.listador.getRowCount());
    }

    @Test
    public void lineaSinNombreSeRechaza() throws Exception {
        // invokeLater, because the refusal is a modal dialog and invokeAndWait would block until
        // it closed.
        SwingUtilities.invokeLater(() -> {
            // A name of only a space must be refused, leaving the saved lines unchanged.
            ventana.campoNombre.setText(" ");
            ventana.campoCodigo.setText("CODIGO4");
            ventana.botonAnadir.doClick();
        });
        // The refusal is a message dialog: wait for it and close it
        Entorno.esperar(10000, () -> cerrarDialogo());
        // An empty Swing task makes sure the click's handling has ended before lineas.xml is read.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("[vieja CODIGO1]", guardadas());
    }

    /**
     * Disposes the first showing JDialog and returns true; returns false when none shows, so
     * Entorno.esperar keeps polling.
     */
    static boolean cerrarDialogo() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                w.dispose();
                return true;
            }
        }
        return false;
    }

    /**
     * Each saved line becomes "name code", so two lines read "[vieja CODIGO1, nueva CODIGO2]".
     */
    private static String guardadas() {
        List<String> lineas = new ArrayList<>();
        for (Object o : Util.getLineasXML()) {
            lineas.add(((Linea) o).getNombre() + " " + ((Linea) o).getCodigo());
        }
        return lineas.toString();
    }
}
