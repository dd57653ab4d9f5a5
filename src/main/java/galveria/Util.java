/*
 * Static helpers that keep the program's local files in the sincrobox folder under the appdata
 * directory: the lineas.xml list of lines, the configuracion.xml settings that are read into
 * Main's static flags, downloaded sync settings files, and two append-only logs. Every path is
 * built by dameRuta, so all reads and writes share that folder. guardarXML and modificarXML parse
 * the whole XML file with JDOM, change the tree and write the whole document back pretty-printed.
 * Most failures are caught, printed and passed to anotarLog, which appends to log/log.txt only
 * while Main.logMode is set and always echoes to standard error. Network helpers copy a remote
 * file byte by byte into the same folder, and one of them compares a remote version with
 * Main.version.
 */
package galveria;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class Util {
    
    /**
     * Type codes passed to the Watcher constructor, which picks the watched folder and the worker
     * class from them; a value outside 1 to 4 matches none of its cases and leaves the folder
     * unset.
     */
    public static final int SINCRO_DATOS = 1;
    public static final int SINCRO_FOTOS = 2;
    public static final int FOTOS = 3;
    public static final int SINCRO_EBOOKS = 4;
         
    public static void guardarXML(Linea objeto) {
        //guarda una línea en el xml
        SAXBuilder builder = new SAXBuilder();
        File xmlFile = new File(dameRuta("lineas.xml"));
        try {
            // Creates an empty lineas.xml with root lineas first, so builder.build does not fail
            // for a missing file on the first save.
            if (!xmlFile.exists()){
                comprobarXML("lineas.xml");
            }
            Document document = builder.build(xmlFile);
            // Each new line is appended at the end of the root with nombre and codigo children;
            // nothing checks for an entry with the same nombre, so saving twice gives two entries,
            // and modificarXML will then match both.
            Element nuevalinea = new Element("linea");
            nuevalinea.addContent(new Element("nombre").setText(objeto.getNombre()));
            nuevalinea.addContent(new Element("codigo").setText(objeto.getCodigo()));
            document.getRootElement().addContent(nuevalinea);
            XMLOutputter xmlOutput = new XMLOutputter();
            xmlOutput.setFormat(Format.getPrettyFormat());
            try (FileWriter escribir = new FileWriter(dameRuta("lineas.xml"))) {
                xmlOutput.output(document, escribir);
            }
            System.out.println("Archivo guardado!");
        }catch (IOException | JDOMException io) {
            System.out.println(io.toString());
            anotarLog("Excepción en guardarXML " + io.getMessage());
        }       
    }
    
    /**
     * Returns a raw list of Linea in file order; a missing or unparsable file is logged and gives
     * an empty list instead of an exception.
     */
    public static ArrayList getLineasXML() {
        //carga las lineas del xml
        ArrayList lineas = new ArrayList();
        SAXBuilder builder = new SAXBuilder();
        File xmlFile = new File(dameRuta("lineas.xml"));
        try {
            Document document = builder.build(xmlFile);
            Element rootNode = document.getRootElement();
            List list = rootNode.getChildren("linea");
            for (int i = 0; i < list.size(); i++) {
                Element linea = (Element) list.get(i);
                Linea lane = new Linea();
                // getChildText returns null when the child element is absent, so an entry without
                // nombre or codigo yields a Linea with a null field.
                lane.setNombre(linea.getChildText("nombre"));
                lane.setCodigo(linea.getChildText("codigo"));
                lineas.add(lane);
            }
        }catch (IOException | JDOMException io) {
            System.out.println(io.getMessage());
            anotarLog("Excepción en getLineasXML " + io.getMessage());
        }  
        return lineas;
    }
    
    public static void comprobarXML(String archivo) {
        //sirve para comprobar si existe algún archivo XML, si no existe pues lo crea
        File xmlFile = new File(dameRuta(archivo));
        // Leaves an existing file untouched; otherwise writes a document whose root is always
        // lineas, whatever file name is passed.
        if(!xmlFile.exists() && !xmlFile.isDirectory()) {
            try {                
                Element lineas = new Element("lineas");
                Document doc = new Document(lineas);
                XMLOutputter xmlOutput = new XMLOutputter();
                xmlOutput.setFormat(Format.getPrettyFormat());
                try (FileWriter escribir = new FileWriter(dameRuta(archivo))) {
                    xmlOutput.output(doc, escribir);
                }
            }catch(java.io.IOException io) {
                System.out.println(io.getMessage());
                anotarLog("IOException al comprobar el XML de lineas " + io.getMessage());
            }
        }
    }
    
    /**
     * Rewrites the file on every call, even when it exists. Values are stored as text in a fixed
     * element order; cargarConf reads them back by element name and treats silence, estados,
     * autoup, ps and sal as on only when equal to "1", and log only when equal to "Activado",
     * ignoring case.
     */
    public static void crearConfiguracion(String archivo, String silence, String log, String estados, int timeLapse, String autoup, String ps, String sal) {
        //crea el fichero de configuración del programa
        File xmlFile = new File(dameRuta(archivo));
        if(!xmlFile.exists()) {
            try {
                xmlFile.createNewFile();
            } catch (IOException ex) {
                Logger.getLogger(Util.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // If the path names a directory, nothing is written.
        if(!xmlFile.isDirectory()) {
            try {
                Document docNuevo = new Document();
                Element eRaiz = new Element("configuracion");
                docNuevo.addContent(eRaiz);
                Element s = new Element("silenceMode").setText(silence);
                docNuevo.getRootElement().addContent(s);
                Element l = new Element("logMode").setText(log);
                docNuevo.getRootElement().addContent(l);
                Element t = new Element("timeLapse").setText(String.valueOf(timeLapse));
                docNuevo.getRootElement().addContent(t);
                Element es = new Element("iniciarServicios").setText(estados);
                docNuevo.getRootElement().addContent(es);
                Element au = new Element("autoUpdate").setText(autoup);
                docNuevo.getRootElement().addContent(au);
                Element pso = new Element("prestashop").setText(ps);
                docNuevo.getRootElement().addContent(pso);
                Element sa = new Element("subidaAlternativa").setText(sal);
                docNuevo.getRootElement().addContent(sa);
                XMLOutputter xmlOutput = new XMLOutputter();
                xmlOutput.setFormat(Format.getPrettyFormat());
                try (FileWriter escribir = new FileWriter(dameRuta(archivo))) {
                    xmlOutput.output(docNuevo, escribir);
                }
                System.out.println("Archivo guardado!");
            } catch (IOException ex) {
                Logger.getLogger(Util.class.getName()).log(Level.SEVERE, null, ex);
                anotarLog("IO EXception al crear el XML de configuración" + ex.getMessage());
            } 
        }    
    }
    
    public static byte[] decodificarCadena64(String cadena){
        //devuelve los bytes de la cadena decodificada en base 64
        return Base64.decodeBase64(cadena.getBytes());
    }
        
    /**
     * Each input byte is read as unsigned, 0 to 255, and a key byte is subtracted from it; with a
     * key of length n, byte 0 uses key index n-1, byte 1 uses index 0, byte 2 uses index 1 and so
     * on, so the key runs one step behind the data index. An empty array gives an empty string.
     */
    public static String decodificarCadena(byte[] cad){
        //descifra los bytes restando a cada uno un byte de la clave, de forma cíclica
        String clave = "CLAVE_SECRETA"; byte[] claveBytes=null;
        String resultado = "";
        try {
            claveBytes = clave.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(Util.class.getName()).log(Level.SEVERE, null, ex);
        }
        for (int i=0;i<cad.length;i++) {
            // i % n - 1 is -1 only when i is a multiple of n, and that case is mapped to the last
            // key index; for n = 5 and i = 7 the index is 7 % 5 - 1 = 1.
            int indice_busqueda= i%clave.length()-1;
            if (indice_busqueda==-1) indice_busqueda=clave.length()-1;
            char letra = (char) ((cad[i] & 0xFF) - claveBytes[indice_busqueda]);
            resultado += letra;
        }
        return resultado;
    } //fin decodificarCadena
    
    /**
     * Appends the numeric code to the base URL, so a base ending in "=" with codigo 42 ends in
     * "=42", and saves the response as nombre plus ".txt" in the app folder, overwriting any file
     * already there. The name is returned even when the download failed, so it does not prove the
     * file exists; leerSincro handles a missing file by returning a Configuracion that holds only
     * its name.
     */
    public static String descargarArchivo(String url, String nombre, int codigo) {
        //esta función sirve para descargar un fichero
        String urlFinal = url + codigo;
        String archivo = nombre +".txt";
        File file = new File(dameRuta(archivo));
        URLConnection conn = null;
        try {
            try {
                conn = new URL(urlFinal).openConnection();
            } catch (MalformedURLException ex) {
                Logger.getLogger(Util.class.getName()).log(Level.SEVERE, null, ex);
                anotarLog("Excepcion URL mal formada descargando archivo" + ex.getMessage());
            }
            conn.connect();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            int b = 0;
            System.out.println("Empezamos descarga: \n"); 
            System.out.println(">> URL: " + urlFinal);
            System.out.println(">> Nombre: " + nombre);
            System.out.println(">> Size: " + conn.getContentLength() + " bytes");
            // Copies one byte per read call until read returns -1 at end of stream.
            while (b != -1) {
                b = in.read();
                if (b != -1) {
                    out.write(b);
                 }
            }
            out.close();
            in.close();
        } catch (IOException ex) {
            Logger.getLogger(Util.class.getName()).log(Level.SEVERE, null, ex);
            anotarLog("Excepción Descargando el fichero con las configuraciones de la sincronización "+ex.getMessage());
        }
        return archivo;        
    }
    
    /**
     * Reads lines of the form campo|valor into a new Configuracion through setCampo, skipping
     * empty lines, lines starting with # and the line FIN, then names the result after the file
     * and deletes the file, so each downloaded file is read once.
     */
    public static Configuracion leerSincro(String nombreFichero) {
        //leemos el txt de configuración de la sincronización
        File archivo =  new File(dameRuta(nombreFichero));
        Configuracion sincro = new Configuracion();
        if(archivo.exists()) {
            try (FileReader fr=new FileReader(dameRuta(nombreFichero))) {
                BufferedReader br= new BufferedReader(fr);
                String linea;
                while ((linea = br.readLine()) != null) {
                //Saltamos las líneas vacías, los comentarios y la marca FIN
                if(!linea.isEmpty()&&linea.charAt(0)!='#'&&!linea.equals("FIN")) {
                    // The pipe is escaped because split takes a regular expression. "a|b|c" sets a
                    // to b and ignores c; "a|" and "a" both split into one piece, since split
                    // drops trailing empty strings, and set a to an empty value.
                    String[] spliter = linea.split("\\|");//patrón | y separamos con split
                    if(spliter.length < 2) {
                        sincro.setCampo(spliter[0], "");
                    }else {
                        sincro.setCampo(spliter[0], spliter[1]);
                    }
                }
            }
            } catch (IOException e) {
                anotarLog("Excepcion leyendo fichero "+nombreFichero+": "+e);
            }
        }
        sincro.setNombre(nombreFichero);
        // The delete runs whether or not the read succeeded; for a missing file it simply returns
        // false.
        archivo.delete();
        return sincro;
    }
    
    /**
     * Maps error codes 1 to 10 to messages; any other code, including 0 and negative bytes, gives
     * an empty string.
     */
    public static String literalError(byte codigo) {
        //devuelve el texto de un código de error
        String error = "";
        switch(codigo) {
            case 1: error = "No existe el directorio local"; break;
            case 2: error = "No existe el fichero"; break;
            case 3: error = "No se puede loguear, revisa el archivo de configuracion"; break;
            case 4: error = "Error al comprobar el nombre"; break;
            case 5: error = "Codigo de Sincronizacion no valido"; break;
            case 6: error = "No se puede descargar el archivo"; break;
            case 7: error = "No se pede almacenar el archivo en el servidor"; break;
            case 8: error = "No existe el directorio remoto"; break;
            case 9: error = "No se pudo escribir en Disco"; break;
            case 10: error = "No se puede cerar el directorio, puede deberse a un tema de permisos,"
                    + "\n el origen no esta especificado"; break;
            default: break;           
        }
        return error;
    }
    
    /**
     * Writing to the file depends on Main.logMode, but every message is still printed to standard
     * error. Each entry is the current date and time, ": ", the text and a period, appended to
     * log/log.txt.
     */
    public static void anotarLog(String logstr) {
        //sirve para escribir el log de la sincronización
        if(Main.logMode) {
            Calendar gc = new GregorianCalendar();
            String log = gc.getTime().toString() + ": " + logstr + ".\n";
            File fl = new File(dameRuta("log/log.txt"));
            try {
                // createNewFile does not create the log folder; if it is missing, the IOException
                // goes to the JDK logger and standard error and not back into anotarLog, so a
                // failure here cannot loop into this method.
                if(!fl.exists()) {
                    fl.createNewFile();
                }
                
                try (FileWriter escribir = new FileWriter(fl, true)) {
                    escribir.write(log);
                }
                
            } catch (IOException ex) {
                Logger.getLogger(Util.class.getName()).log(Level.SEVERE, null, ex);
                System.err.println("Excepción anotando en el log "+ex.getMessage());
            }            
        }
        System.err.println(logstr);
    }
    
    /**
     * Fills Main's static settings from configuracion.xml. The first five elements must be present
     * and timeLapse must hold an integer, because their text is used directly; prestashop and
     * subidaAlternativa may be absent, which sets Main.regenerarConfig and leaves the matching
     * flag as it was.
     */
    public static void cargarConf() {
        //sirve para cargar el XML de cofiguración del programa
            SAXBuilder builder = new SAXBuilder();
            File xmlFile = new File(dameRuta("configuracion.xml"));
            try {
                // This message is written under the previous value of Main.logMode, which is set
                // only after the file is parsed.
                anotarLog("Cargando XML Configuración....");
                Document document = builder.build(xmlFile);
                Element rootNode = document.getRootElement();
                Main.silenceMode = rootNode.getChildText("silenceMode").equalsIgnoreCase("1");
                // Unlike the other flags, logMode is on when the text is "Activado", not "1".
                Main.logMode = rootNode.getChildText("logMode").equalsIgnoreCase("Activado");
                Main.iniciarServicios = rootNode.getChildText("iniciarServicios").equalsIgnoreCase("1");
                Main.timelapse = Integer.parseInt(rootNode.getChildText("timeLapse"));
                Main.autoupdate = rootNode.getChildText("autoUpdate").equalsIgnoreCase("1");
                if(rootNode.getChildText("prestashop")==null) {
                    Main.regenerarConfig = true;
                } else {
                    Main.prestashop = rootNode.getChildText("prestashop").equalsIgnoreCase("1");
                }
                if(rootNode.getChildText("subidaAlternativa")==null) {
                    Main.regenerarConfig = true;
                } else {
                    Main.subidaalternativa = rootNode.getChildText("subidaAlternativa").equalsIgnoreCase("1");
                }                
                anotarLog("Se ha cargado el XML de Configuracion básica del programa");            
            }catch (IOException | JDOMException io) {
                System.out.println(io.getMessage());
                anotarLog("Cargando XML Configuración"+io.getMessage());
            }
    }
    
    /**
     * Copies rather than moves: the source stays, an existing target is replaced and file
     * attributes such as the modified time are copied; any IOException is logged and reported as
     * false.
     */
    public static boolean move(String origen, String destino) {
        //sirve para copiar un fichero; devuelve false si la copia falla
        Path FROM = Paths.get(origen);
        Path TO = Paths.get(destino);
        CopyOption[] options = new CopyOption[]{
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.COPY_ATTRIBUTES
        };
        //sobreescribimos en el caso de que exista
        try {
            Files.copy(FROM, TO, options);
        } catch (IOException ex) {
            anotarLog("IOException al copiar la foto //Class Util "+ex.getMessage());
            return false;
        }
        return true;
    }
    
    /**
     * Downloads the server's version.txt into the app folder and takes its last line as the remote
     * version, returning true when it differs from Main.version; for example Main.version "2.1"
     * and a last line "2.2" give true. A failed download deletes the local copy, so an older file
     * never decides; with no file or an empty one, v keeps Main.version and the result is false.
     */
    public static boolean checkVersion() {
        //sirve para comprobar la version con el servidor, si es la misma devuelve un false,
        //sino devuelve un true porque se tiene que actualizar
        URLConnection conn = null;
        String v = Main.version;
        File file = new File(dameRuta("version.txt"));
        try {
            try {
                conn = new URL("http://galveria.example/subir_ficheros/actualizacion/version.txt").openConnection();
            } catch (MalformedURLException ex) {
                Logger.getLogger(Util.class.getName()).log(Level.SEVERE, null, ex);
                anotarLog("Excepcion URL mal formada descargando archivo" + ex.getMessage());
            }
            conn.connect();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            int b = 0;  
            System.out.println(">> Size: " + conn.getContentLength() + " bytes");
            while (b != -1) {
                b = in.read();
                if (b != -1) {
                    out.write(b);
                 }
            }
            out.close();
            in.close();
        } catch (IOException ex) {
            Logger.getLogger(Util.class.getName()).log(Level.SEVERE, null, ex);
            file.delete(); // la versión de una descarga anterior ya no vale
        } 
        if(file.exists()) {
            try {
                FileReader fr = new FileReader(file.getPath());
                BufferedReader br = new BufferedReader(fr);
                String linea;
                // Only the last line is kept, so a file ending in an empty line compares an empty
                // string with Main.version.
                while ((linea = br.readLine()) != null) {
                    v = linea;
                }
                fr.close();
            } catch (IOException e) {
                anotarLog("Excepcion leyendo fichero " + file.getName() + ": " + e);
            }
        }
        System.out.println(v);
        if(v.equals(Main.version)) {
            return false;
        } else {
            return true;
        }              
    }
    
    /**
     * Matches entries whose nombre text equals id. "update" sets nombre and codigo on every match;
     * "borrar" removes every match and returns true even if none matched. Any other accion writes
     * the file back unchanged and returns false.
     */
    public static boolean modificarXML(String archivo, String id, String nombre, String codigo, String accion) {
        //accion = "update": modificar, "borrar": borrar; devuelve true solo al borrar
        boolean r = false;
        try {
            System.out.println(archivo);
            SAXBuilder builder = new SAXBuilder();
            org.jdom2.Document doc = builder.build(new File(Util.dameRuta(archivo)));                

            Element rootNode = doc.getRootElement();
            java.util.List list = rootNode.getChildren("linea");
            if(accion.equals("update")) {
                for (int i = 0; i < list.size(); i++) {
                  Element linea = (Element) list.get(i);
                  // getChild returns null when an entry lacks the child, so every entry needs
                  // nombre, and for updates codigo, for this loop to run through.
                  if(linea.getChild("nombre").getText().equals(id)) {
                      linea.getChild("nombre").setText(nombre);
                      linea.getChild("codigo").setText(codigo);
                  }
                }
            } else if(accion.equals("borrar")) {
                // Removal goes through the iterator because getChildren returns JDOM's live child
                // list; removing by index inside a counting loop would skip the element after each
                // removal.
                Iterator iter = list.iterator();
                while(iter.hasNext()){                    
                    Element linea = (Element) iter.next();
                    if(linea.getChild("nombre").getText().equals(id)) {
                        iter.remove();
                    }                   
                }
                System.out.println("Borrar");
                r = true;
            }
            XMLOutputter xmlOutput = new XMLOutputter();
            xmlOutput.setFormat(Format.getPrettyFormat());
            try (FileWriter escribir = new FileWriter(Util.dameRuta(archivo))) {
                xmlOutput.output(doc, escribir);
            }
        } catch (IOException | JDOMException ex) {
            Util.anotarLog(ex.getMessage());
        }
        return r;
    }
    
    /**
     * Same entry format as anotarLog, but appended to log/subidos.txt only while Main.logMode is
     * set and not echoed to standard error; a write failure is passed to anotarLog.
     */
    public static void anotarSubida(String logstr) {
        //sirve para escribir el log de las fotos subidas
        if(Main.logMode) {
            Calendar gc = new GregorianCalendar();
            String log = gc.getTime().toString() + ": " + logstr + ".\n";
            File fl = new File(dameRuta("log/subidos.txt"));
            try {
                if(!fl.exists()) {
                    fl.createNewFile();
                }
                try (FileWriter escribir = new FileWriter(fl, true)) {
                    escribir.write(log);
                }
                
            } catch (IOException ex) {
                anotarLog(ex.getMessage());
            }        
        }        
    }
		
    /**
     * Returns the app folder itself, without a trailing separator, and prints it. If the appdata
     * variable is unset, getenv returns null and the path starts with the text "null".
     */
    public static String dameRuta() {
        System.out.println(System.getenv("appdata")+File.separator + "sincrobox");
        return System.getenv("appdata")+File.separator + "sincrobox";
    }
    
    /**
     * Joins the app folder and a relative name, which may include subfolders such as log/log.txt;
     * no folders are created here.
     */
    public static String dameRuta(String fichero) {
        return System.getenv("appdata")+File.separator + "sincrobox"+File.separator+fichero;
    }
    
    /**
     * Copies configuracion.xml and lineas.xml from the working directory into the app folder,
     * overwriting copies there; move logs and ignores a missing source, so either copy may be
     * skipped. Only getCanonicalPath can throw here.
     */
    public static void moverVersion() {
        try {
            File miDir = new File (".");
            Util.move(miDir.getCanonicalPath()+File.separator + "configuracion.xml", Util.dameRuta("configuracion.xml"));
            Util.move(miDir.getCanonicalPath()+File.separator + "lineas.xml", Util.dameRuta("lineas.xml"));
        } catch (IOException ex) {
            Logger.getLogger(Util.class.getName()).log(Level.SEVERE, null, ex);
        }        
    }
    
    public static void echo(String cadena) {
        System.out.println(cadena);
    }
    
    /**
     * Splits on separador, which is a regular expression, and returns the piece at posicion plus
     * ".jpg". With "11000_2.jpg", "_" and 0 the pieces are "11000" and "2.jpg", giving
     * "11000.jpg". A name without the separator gives "0", and posicion must be below the number
     * of pieces.
     */
    public static String recortarNombre(String cadena, String separador, byte posicion) {
        //Divide en trozos (separados por determinado separador) y devuelve el trozo de la posicion indicada,
        //esta funcion sería valida para recortar imagenes de formato 11000_2.jpg -> 11000.jpg
        String words[] = cadena.split(separador);
        if(words.length > 1) {
            return words[posicion]+".jpg";
        }
        return "0";        
    }
    
    /**
     * Sends the client code and Main.version to the support server as query parameters and reads
     * nothing back. Returns false when the request succeeds and true when it fails.
     */
    public static boolean infoversionConsltoria(Configuracion config) {
        try {
            String url = "http://soporte.galveria.example/consultoria/actualizar-version-sincro.pro?cliente-web="+config.getClientArminet()+"&enviar="+Main.version;
            URLConnection conn = new URL(url).openConnection();
            conn.connect();
            InputStream in = conn.getInputStream();
            in.close();
            return false;
        } catch (MalformedURLException ex) {
            Logger.getLogger(Util.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Util.class.getName()).log(Level.SEVERE, null, ex);
        }
        return true;
    }
    
}
