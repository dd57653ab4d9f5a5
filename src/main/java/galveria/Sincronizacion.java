package galveria;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Refreshes the service status table for one connection line every five seconds while flag stays
 * true. Only the full constructor and arrancar start that thread.
 */
public class Sincronizacion implements Runnable{
    
    private int linea;            //Numero de linea de la coneccion
    private SincroDatos sdatos;
    private SincroFotos sfotos;
    private SincroEbooks sebooks;
    private MvFotos mfotos;
    private ServerSincro servsinc;  //Instancia del server
    private String ultimoTrabajo;   // este campo almacena la ultima vez que ha funcionado el watcher.
    private Watcher wdatos;         //watcher encargado de detectar variaciones en archivos con tipo DATOS
    private Watcher wfotos;         //watcher encargado de detectar variaciones en archivos con tipo FOTOS
    private Watcher wmfotos;
    private Watcher webooks;
    private boolean estado;         //estado de conexion de la linea
    private Configuracion config;   //configuracion de la aplicación
    private Thread t;               //hilo que refresca la tabla de servicios
    
    
    /**
     * The run loop reads this on every pass. Once it is false, the loop ends after its current
     * sleep.
     */
    private volatile boolean flag=true;
    
    /**
     * Constructor de clase Sincronizacion
     * @param linea
     * @param config 
     */
    
    public Sincronizacion(int linea, Configuracion config){
        this.linea=linea;
        this.config=config;
        this.servsinc=new ServerSincro(config);
        // Watcher types SINCRO_DATOS, SINCRO_FOTOS, FOTOS and SINCRO_EBOOKS must return the
        // SincroDatos, SincroFotos, MvFotos and SincroEbooks children cast below, or construction
        // fails with ClassCastException.
        this.wdatos=new Watcher(Util.SINCRO_DATOS,config);
        this.wfotos=new Watcher(Util.SINCRO_FOTOS,config);
        this.wmfotos=new Watcher(Util.FOTOS,config);
        this.webooks=new Watcher(Util.SINCRO_EBOOKS,config);
        sdatos= (SincroDatos) this.wdatos.getSon();
        sfotos=(SincroFotos) this.wfotos.getSon();
        mfotos=(MvFotos) this.wmfotos.getSon();
        sebooks=(SincroEbooks) this.webooks.getSon();
        // The thread starts only after all four children are assigned, because run reads them on
        // its first pass.
        t=new Thread(this);
        
        t.start();
    }

    /**
     * This constructor starts no thread and leaves every field null, so stop and the isXTrabajando
     * methods throw NullPointerException until the setters fill the fields in.
     */
    public Sincronizacion() {
    }

    //Metodos SETTERS
    public void setLinea(int linea) {
        this.linea = linea;
    }

    public void setSdatos(SincroDatos sdatos) {
        this.sdatos = sdatos;
    }

    public void setSebooks(SincroEbooks sebooks) {
        this.sebooks = sebooks;
    }

    public void setSfotos(SincroFotos sfotos) {
        this.sfotos = sfotos;
    }

    public void setMfotos(MvFotos mfotos) {
        this.mfotos = mfotos;
    }

    public void setServsinc(ServerSincro servsinc) {
        this.servsinc = servsinc;
    }

    public void setUltimoTrabajo(String ultimoTrabajo) {
        this.ultimoTrabajo = ultimoTrabajo;
    }

    public void setWdatos(Watcher wdatos) {
        this.wdatos = wdatos;
    }

    public void setWebooks(Watcher webooks) {
        this.webooks = webooks;
    }

    public void setWfotos(Watcher wfotos) {
        this.wfotos = wfotos;
    }

    public void setWmfotos(Watcher wmfotos) {
        this.wmfotos = wmfotos;
    }

    public void setEstado(boolean estado) {
        this.estado = estado;
    }

    public void setConfig(Configuracion config) {
        this.config = config;
    }

    
    
    //Metodos GETTERS

    public int getLinea() {
        return linea;
    }

    public SincroDatos getSdatos() {
        return sdatos;
    }

    public SincroEbooks getSebooks() {
        return sebooks;
    }

    public SincroFotos getSfotos() {
        return sfotos;
    }

    public MvFotos getMfotos() {
        return mfotos;
    }

    public ServerSincro getServsinc() {
        return servsinc;
    }

    public String getUltimoTrabajo() {
        return ultimoTrabajo;
    }

    public Watcher getWdatos() {
        return wdatos;
    }

    public Watcher getWebooks() {
        return webooks;
    }

    public Watcher getWfotos() {
        return wfotos;
    }

    public Watcher getWmfotos() {
        return wmfotos;
    }

    public boolean isEstado() {
        return estado;
    }

    public Configuracion getConfig() {
        return config;
    }
    //Metodos paraarrancar y pararr recursos...
    public void stop(){
        // The watchers and server are stopped first. Clearing flag afterwards lets the refresh
        // loop end within one five second sleep.
        wdatos.stop();
        wfotos.stop();
        wmfotos.stop();
        servsinc.stop();
        webooks.stop();
        flag=false;
        
    
    }
    public void arrancar(){
        
        wdatos.start();
        wfotos.start();
        wmfotos.start();
        servsinc.start();
        webooks.start();
        // The refresh loop starts again when it has already ended.
        flag=true;
        if (!t.isAlive()) {
            t=new Thread(this);
            t.start();
        }
    
    }
    public boolean isSdatosTrabajando() {
        return sdatos.isTrabajando();
    }
    public boolean isSebooksTrabajando() {
        return sebooks.isTrabajando();
    }
    public boolean isSfotosTrabajando() {
        return sfotos.isTrabajando();
    }
    public boolean isMvfotosTrabajando() {
        return mfotos.isTrabajando();
    }
    @Override
    public String toString() {
        return "Sincronizacion{" + "linea=" + linea + ", sdatos=" + sdatos + ", sfotos=" + sfotos + ", sebooks=" + sebooks + ", mfotos=" + mfotos + ", servsinc=" + servsinc + ", ultimoTrabajo=" + ultimoTrabajo + ", wdatos=" + wdatos + ", wfotos=" + wfotos + ", wmfotos=" + wmfotos + ", webooks=" + webooks + ", estado=" + estado + ", config=" + config + ", flag=" + flag + '}';
    }

    

    //Metodo para actualizar la lista de procesos.
    @Override
    public void run() {
        // Each pass writes column 2 for every service, in the order datos, fotos, mfotos, ebooks.
        // Rows 0 to 3 follow that same order.
        while (flag) {
        
        {
            String estado = "";
            if (sdatos.isTrabajando()) {
                estado = "SI";
            } else {
                estado = "NO";
            }
            Main.listaServicios.setValueAt(estado, 0, 2);
        }
        {
            String estado = "";
            if (sfotos.isTrabajando()) {
                estado = "SI";
            } else {
                estado = "NO";
            }
            Main.listaServicios.setValueAt(estado, 1, 2);
        }
        {
            String estado = "";
            if (mfotos.isTrabajando()) {
                estado = "SI";
            } else {
                estado = "NO";
            }
            Main.listaServicios.setValueAt(estado, 2, 2);
        }
        {
            String estado = "";
            if (sebooks.isTrabajando()) {
                estado = "SI";
            } else {
                estado = "NO";
            }
            Main.listaServicios.setValueAt(estado, 3, 2);
        }
        // An interrupt is only logged, and the loop carries on while flag is true.
        try {
            Thread.sleep(5000);
        } catch (InterruptedException ex) {
            Logger.getLogger(Sincronizacion.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Column 3 gets each service's last sync time. Rows 0 to 3 must already exist whenever the
        // table is not empty.
        if(Main.listaServicios.getRowCount()>0){
            //cargamos la ultima vez que sincronizo el subproceso.
            Main.listaServicios.setValueAt(this.sdatos.getUltimaVez(), 0, 3);
            Main.listaServicios.setValueAt(this.sfotos.getUltimaVez(), 1, 3);
            Main.listaServicios.setValueAt(this.mfotos.getUltimaVez(), 2, 3);
            
            Main.listaServicios.setValueAt(this.sebooks.getUltimaVez(), 3, 3);
        }
        }
        
    }
}
