/*
 * Checks the web polling of ServerSincro against the test web server, an FTP server and a UDP
 * socket on localhost port 7000 that receives the ERP's orders. Setup starts the servers once and
 * sets Main.timelapse to 500. Each test builds its own ServerSincro: @Before empties the local
 * import folder and drains datagrams a previous server may still have sent, and @After stops the
 * server and sets Main.prestashop back to false. recibir collects the orders that arrive within a
 * time window, and most asserts look for PROCESA_DATOS and GENERA_EXPORTACION among them.
 */
package galveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 10: the web polling of a started line, against the web stand-in, an FTP server and a
 * DatagramSocket standing for the ERP.
 */
public class ServerSincroTest {

    static Entorno entorno;
    static DatagramSocket erp;
    ServerSincro servidor;

    @BeforeClass
    public static void arrancar() throws Exception {
        entorno = new Entorno();
        entorno.arrancarFtp();
        entorno.arrancarWeb();
        // Bound to localhost port 7000, where the orders are expected to arrive.
        erp = new DatagramSocket(7000, InetAddress.getByName("localhost"));
        Main.timelapse = 500;
    }

    @AfterClass
    public static void parar() {
        erp.close();
    }

    @Before
    public void vaciar() throws Exception {
        Entorno.borrar(entorno.local("import"));
        entorno.local("import").mkdir();
        // Datagrams still queued from the previous test's server are read and dropped.
        recibir(300);
    }

    @After
    public void pararServidor() {
        servidor.stop();
        Main.prestashop = false;
    }

    @Test
    public void rondaDescargaLosOkYAvisaAlErp() throws Exception {
        Entorno.escribir(entorno.ftp("import/pedido1.ok"), "1;uno\n");
        Entorno.escribir(entorno.ftp("import/pedido2.ok"), "2;dos\n");
        // A file not ending in .ok must stay on the FTP server.
        Entorno.escribir(entorno.ftp("import/otro.txt"), "no\n");
        servidor = new ServerSincro(entorno.configuracion());
        Entorno.esperar(10000, () -> entorno.local("import/pedido2.ok").exists() && entorno.local("import/pedido1.ok").exists());
        assertEquals("1;uno\n", Entorno.leer(entorno.local("import/pedido1.ok")));
        // A downloaded .ok file is removed from the FTP server after the copy.
        assertFalse(entorno.ftp("import/pedido1.ok").exists());
        assertTrue(entorno.ftp("import/otro.txt").exists());
        List<String> ordenes = recibir(1500);
        assertTrue(ordenes.toString(), ordenes.contains("PROCESA_DATOS") && ordenes.contains("GENERA_EXPORTACION"));
        // Column 4 of the lines table shows text once a round has run.
        assertTrue(Main.listador.getValueAt(0, 4).toString().length() > 0);
    }

    @Test
    public void sinFicherosNoSePideProcesar() throws Exception {
        servidor = new ServerSincro(entorno.configuracion());
        List<String> ordenes = recibir(1500);
        assertTrue(ordenes.toString(), ordenes.contains("GENERA_EXPORTACION"));
        assertFalse(ordenes.contains("PROCESA_DATOS"));
        // With nothing on the server, no file appears locally and only GENERA_EXPORTACION is sent.
        assertEquals(0, entorno.local("import").list().length);
    }

    @Test
    public void trasStopNoHayMasRondas() throws Exception {
        servidor = new ServerSincro(entorno.configuracion());
        assertTrue(recibir(1500).contains("GENERA_EXPORTACION"));
        servidor.stop();
        // Drains orders from a round already under way when stop was called; after that, 1.5
        // seconds (three lapses of 500) must bring none.
        recibir(600);
        assertEquals("[]", recibir(1500).toString());
    }

    @Test
    public void prestashopDescargaLosPedidos() throws Exception {
        Main.prestashop = true;
        String pedidos = "pedido;cliente\n7;Ana\n";
        Entorno.escribir(new File(entorno.web, "pedidos.csv"), pedidos);
        Configuracion config = entorno.configuracion();
        // In PrestaShop mode the download URL points at the orders file, which is to be saved as
        // import/import.csv.
        config.setCampo("url_consulta_descarga", "http://galveria.example/subir_ficheros/pedidos.csv");
        servidor = new ServerSincro(config);
        // the file shows before its content is written
        Entorno.esperar(5000, () -> entorno.local("import/import.csv").length() == pedidos.length());
        assertEquals(pedidos, Entorno.leer(entorno.local("import/import.csv")));
        assertTrue(recibir(1500).contains("PROCESA_DATOS"));
    }

    @Test
    public void copiaFallidaConservaElFichero() throws Exception {
        // a folder stands where the downloaded file should go
        entorno.local("import/pedido3.ok/x").mkdirs();
        // The download cannot replace a folder, so the copy of this file fails.
        Entorno.escribir(entorno.ftp("import/pedido3.ok"), "3;tres\n");
        servidor = new ServerSincro(entorno.configuracion());
        assertTrue(recibir(1500).contains("PROCESA_DATOS"));
        servidor.stop();
        // An empty Swing task lets pending table updates from the last round finish.
        SwingUtilities.invokeAndWait(() -> { });
        // delete returns true only if the file is still there: a failed copy must not remove it
        // from the server.
        assertTrue(entorno.ftp("import/pedido3.ok").delete());
        // The failed copy is kept locally under the name plus .PEN.
        assertEquals("3;tres\n", Entorno.leer(entorno.local("import/pedido3.ok.PEN")));
    }

    @Test
    public void puertoOcupadoNoCortaLaRonda() throws Exception {
        // Exceptions can be added from several threads at once, so the list is thread-safe.
        List<Throwable> fallos = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler anterior = Thread.getDefaultUncaughtExceptionHandler();
        // Catches what any thread without its own handler throws, such as the round's sending
        // thread.
        Thread.setDefaultUncaughtExceptionHandler((hilo, ex) -> fallos.add(ex));
        // the port the orders are sent from is taken
        try (DatagramSocket ocupado = new DatagramSocket(7001)) {
            Entorno.escribir(entorno.ftp("import/pedido4.ok"), "4;cuatro\n");
            servidor = new ServerSincro(entorno.configuracion());
            Entorno.esperar(5000, () -> entorno.local("import/pedido4.ok").exists());
            // Leaves the round time to try sending after the download.
            Thread.sleep(1500);
        } finally {
            // Restored in the finally, so a failure here does not change the handler for later
            // tests.
            Thread.setDefaultUncaughtExceptionHandler(anterior);
        }
        assertEquals("[]", fallos.toString());
    }

    /** The ERP's orders received within the given time. */
    private static List<String> recibir(int milisegundos) throws Exception {
        List<String> ordenes = new ArrayList<>();
        long fin = System.currentTimeMillis() + milisegundos;
        // A datagram longer than 100 bytes is cut to 100.
        byte[] bufer = new byte[100];
        while (System.currentTimeMillis() < fin) {
            // The timeout is the time left, at least 1 ms, because setSoTimeout(0) waits forever.
            erp.setSoTimeout((int) Math.max(1, fin - System.currentTimeMillis()));
            DatagramPacket paquete = new DatagramPacket(bufer, bufer.length);
            try {
                erp.receive(paquete);
                ordenes.add(new String(paquete.getData(), 0, paquete.getLength()));
            } catch (SocketTimeoutException ex) {
                // A timeout means the deadline has passed, so collecting stops.
                break;
            }
        }
        return ordenes;
    }
}
