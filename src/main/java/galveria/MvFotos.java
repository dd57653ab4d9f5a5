package galveria;

import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.im4java.core.CompositeCmd;
import org.im4java.core.ConvertCmd;
import org.im4java.core.IM4JavaException;
import org.im4java.core.IMOperation;
import org.im4java.core.Info;
import org.im4java.core.InfoException;

/**
 * Takes queued photos from the origin folder. Accepted images are converted to jpg in the copy
 * folder and then copied to the photos folder. Anything else goes to the wrong-photos folder.
 */
public class MvFotos extends SuperSincro {

    // La ruta de origen es la configurada en la sincronización
    public MvFotos(Configuracion config, Path path) {
        super(config, path);
        ruta = config.getOrigen();
    }

    @Override
    public void procesarCola() {

        Util.echo("Vamos a procesar la cola de fotos.....");
        System.out.println(config.getDestino_fotos());
        String nfile,nametemp,nombre = null;
        Info imageInfo = null ;
        boolean aceptado = false;
        String formato = null;
        // Se procesa siempre el primer elemento y se elimina al final de cada vuelta
        while ( 0 < cola.size() ) {
            trabajando = true ;
            // nombre is the full source path, built with the system separator; nfile is the bare
            // queue entry.
            nombre = config.getOrigen()+File.separator+ cola.get(0);
            nfile = (String) cola.get(0);

            File f = new File(nombre);
            File[] contenido = f.listFiles();
            if(contenido != null && contenido.length > 0){ //Si es una carpeta tomamos su primer archivo
                // listFiles gives no fixed order. An empty folder is handled like a file.
                nombre = contenido[0].toString();
                nfile = contenido[0].getName();
            }

            String[] newNombre = nfile.split("\\.");
            int last = newNombre.length - 1;
            // The output name is the text before the last dot plus ".jpg": "foto.v2.png" becomes
            // "foto.v2.jpg".
            nametemp = (last > 0 ? nfile.substring(0, nfile.lastIndexOf('.')) : newNombre[0]).trim()+".jpg" ;

            try {
                imageInfo = new Info(nombre,true);
                formato = imageInfo.getImageFormat(); // Leemos el formato de la imagen
                
            }catch (NoSuchElementException | InfoException ex) {
                Util.anotarLog("Error al leer información de la foto: "+ex.getMessage());
                // "NONE" matches none of the accepted formats below, so the file goes to the
                // wrong-photos folder.
                formato = "NONE"; //Si no es un formato que podamos tratar le asignamos este valor para enviar la foto a erróneas
            }
            aceptado = (formato.equalsIgnoreCase("JPEG"))||(formato.equalsIgnoreCase("png"))||(formato.equalsIgnoreCase("gif"))||(formato.equalsIgnoreCase("bmp"))||(formato.equalsIgnoreCase("jpg"));

            Util.echo("Esta aceptado el formato: "+aceptado);

            if(aceptado)
            {
                //Proceso de convertido de imagenes a jpg
                ConvertCmd cmd = new ConvertCmd();
                IMOperation op = new IMOperation();
                try {
                    if (formato.equalsIgnoreCase("png")) {
                        System.out.println("PEDRO ENTRA EN PNG");
                        // The image is composited over a white canvas because jpg has no
                        // transparency. The canvas is 1000x1000 except that a side under 1000
                        // keeps its size. 800x1500 gives 800x1000; 1200x600 gives 1000x600;
                        // 800x600 gives 800x600.
                        int width = 1000;
                        int height = 1000;
                        op.addImage(nombre);
                        op.format("jpg");
                        if (imageInfo.getImageWidth() < 1000) {
                            width = imageInfo.getImageWidth();
                        }
                        if (imageInfo.getImageHeight() < 1000) {
                            height = imageInfo.getImageHeight();
                        }

                        op.size(width, height);
                        op.addImage("xc:white", nombre);
                        op.addImage(config.getRuta_copia_fotos() + File.separator + nametemp);
                        CompositeCmd composite = new CompositeCmd();
                        composite.run(op);


                    } else {
                        op.addImage();
                        op.format("jpg");
                        op.blackPointCompensation();
                        // Wider than 1000 is resized to width 1000, keeping the aspect ratio.
                        // Otherwise, taller than 1000 fits a box of the same width and 1000 high:
                        // 800x2000 becomes 400x1000.
                        if (imageInfo.getImageWidth() > 1000) {
                            op.resize(1000);
                        } else if (imageInfo.getImageHeight() > 1000) {
                            op.resize(imageInfo.getImageWidth(), 1000);
                        }
                        // The two empty image slots are filled in order by the source and target
                        // given to cmd.run.
                        op.addImage();

                        cmd.run(op, nombre, config.getRuta_copia_fotos() + File.separator + nametemp);
                    }
                }catch (InfoException ex) {
                    Logger.getLogger(MvFotos.class.getName()).log(Level.SEVERE, null, ex);
                    Util.anotarLog("InfoException al mover foto: "+ex.getMessage());
                } catch (IOException | InterruptedException | IM4JavaException ex) {
                    Logger.getLogger(MvFotos.class.getName()).log(Level.SEVERE, null, ex);
             }


                //Movemos archivos convertidos con los convert a la carpeta de salida
                if (move(config.getRuta_copia_fotos() + File.separator + nametemp, config.getFotos() + File.separator + nametemp)) {
                    // Ahora borramos la foto de la carpeta de origen.
                    new File(nombre).delete();
                }

            }else {
                // Movemos a la carpeta de erróneas si no se trata de una imagen

                String erroneas = config.getRuta_fotos_erroneas() + File.separator + nfile ;
                Util.anotarLog("Foto erronea: "+nombre);
                if (move(nombre, erroneas)) {
                    new File(nombre).delete();
                }
            }
            

            // Eliminamos la posición 0 del elemento.
            cola.remove(0);
        }
        trabajando = false;
        setUltimaVez();


    }
    
    
    /**
     * Copies rather than moves, replacing any existing target. The source stays in place and
     * callers delete it only when this returns true; a failed copy is logged and returns false.
     */
    private boolean move (String origen,String destino)  {
        
        Path FROM = Paths.get(origen);
        Path TO = Paths.get(destino);
        
        //sobreescribir el fichero de destino si existe y copiar
        //los atributos del fichero
        CopyOption[] options = new CopyOption[]{
          StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.COPY_ATTRIBUTES
        }; 
        try {
            Files.copy(FROM, TO, options);
        } catch (IOException ex) {
            Util.anotarLog("IOException moviendo Fotos :"+origen);
            return false;
        }
        return true;
    }

    @Override
    public void stop() {
    
    }
    
}
