/*
 * Stand-in for the maker's web server (galveria.example and soporte.galveria.example), which
 * cannot be had here: plain Java on the JDK's own HTTP server, serving only what SyncBox asks for.
 * Every answer is worked out from two folders:
 *   WEB    lineas/N.txt  settings of the line numbered N (the key|value lines of Util.leerSincro)
 *          version.txt   the newest version of the program
 *          pedidos.csv   the shop's PrestaShop orders
 *          versiones.txt written here: each client and version reported to support
 *   FTP    the folder the FTP server serves
 *
 *   java stubs/ServidorWeb.java WEB FTP [PORT]      (port 80 by default)
 *
 * /etc/hosts points galveria.example and soporte.galveria.example at this machine.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class ServidorWeb {

    public static void main(String[] args) throws IOException {
        Path web = Paths.get(args[0]);
        Path ftp = Paths.get(args[1]);
        int puerto = args.length > 2 ? Integer.parseInt(args[2]) : 80;
        HttpServer servidor = HttpServer.create(new InetSocketAddress(puerto), 0);

        // Main.url + número de línea: su fichero de configuración
        servidor.createContext("/subir_ficheros/sincronizacion.php", ex -> {
            String linea = parametro(ex, "linea");
            enviarFichero(ex, linea.matches("\\d+") ? web.resolve("lineas").resolve(linea + ".txt") : null);
        });
        // Util.checkVersion
        servidor.createContext("/subir_ficheros/actualizacion/version.txt",
                ex -> enviarFichero(ex, web.resolve("version.txt")));
        // url_consulta_descarga en modo PrestaShop: los pedidos de la tienda
        servidor.createContext("/subir_ficheros/pedidos.csv",
                ex -> enviarFichero(ex, web.resolve("pedidos.csv")));
        // url_consulta_descarga: cuántos .ok esperan en la carpeta de importación del FTP
        servidor.createContext("/subir_ficheros/ficheros_pendientes.php", ex -> {
            File[] ok = carpetaFtp(ftp, ex).listFiles((dir, nombre) -> nombre.toLowerCase().endsWith(".ok"));
            enviar(ex, 200, String.valueOf(ok == null ? 0 : ok.length));
        });
        // urlSitio: procesar lo subido; OK cuando import.csv está en la carpeta de datos del FTP
        servidor.createContext("/subir_ficheros/procesar.php", ex -> {
            File carpeta = carpetaFtp(ftp, ex);
            if (new File(carpeta, "import.csv").isFile()) {
                enviar(ex, 200, "OK: import.csv procesado");
            } else {
                enviar(ex, 200, "KO: no se encuentra import.csv en " + parametro(ex, "carpeta"));
            }
        });
        // Util.infoversionConsltoria: anota el cliente y su versión
        servidor.createContext("/consultoria/actualizar-version-sincro.pro", ex -> {
            String registro = parametro(ex, "cliente-web") + " " + parametro(ex, "enviar") + "\n";
            Files.writeString(web.resolve("versiones.txt"), registro, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            enviar(ex, 200, "Version anotada");
        });
        servidor.start();
        System.out.println("Servidor web en el puerto " + puerto);
    }

    private static File carpetaFtp(Path ftp, HttpExchange ex) {
        return ftp.resolve(parametro(ex, "carpeta").replaceFirst("^/+", "")).toFile();
    }

    private static String parametro(HttpExchange ex, String nombre) {
        String consulta = ex.getRequestURI().getRawQuery();
        if (consulta != null) {
            for (String par : consulta.split("&")) {
                String[] partes = par.split("=", 2);
                if (partes[0].equals(nombre) && partes.length == 2) {
                    return URLDecoder.decode(partes[1], StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static void enviarFichero(HttpExchange ex, Path fichero) throws IOException {
        if (fichero == null || !Files.isRegularFile(fichero)) {
            enviar(ex, 404, "No encontrado");
        } else {
            enviar(ex, 200, Files.readString(fichero));
        }
    }

    private static void enviar(HttpExchange ex, int estado, String texto) throws IOException {
        byte[] cuerpo = texto.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(estado, cuerpo.length);
        try (OutputStream salida = ex.getResponseBody()) {
            salida.write(cuerpo);
        }
    }
}
