/*
 * Holds the settings of one sync line as plain fields: mostly path, host, user and password
 * strings, plus a few booleans and ints. Values are stored either all at once by the full
 * constructor or key by key through setCampo, which turns text into booleans and ints where a
 * field needs them. nombre is filled only by its own setter. urlPedidosPresta is tied to
 * url_consulta_descarga only at the moment one of those two filling paths runs. The getters hand
 * the values on; MvFotos, for example, takes its source, work, output and error folders from here.
 */
package galveria;

/**
 * Settings of one sync line. It is filled either by the full constructor or by the empty
 * constructor followed by one setCampo call per key read.
 */
public class Configuracion {

    /**
     * Filled only by setNombre, so it stays null after either constructor until that setter is
     * called.
     */
    private String nombre ;
    private String datos ;
    private String destino_datos ;
    private String fotos ;
    private String destino_fotos ;
    private String ruta_copia_fotos ;
    private String ruta_fotos_erroneas ;
    private String ruta_import_web ;
    private String ruta_local_import_web;
    private String ftp ;
    private String ruta_ftp_fotos;
    private String usuario ;
    private String contrasenia ;
    private String usuario_fotos;
    private String pw_fotos ;
    /**
     * Filled from text by Boolean.parseBoolean, so only "true" in any letter case gives true.
     */
    private boolean mantener_copia;
    private boolean separar_ean;
    private String origen;
    /**
     * Stays 0 unless the full constructor, setPuerto or the "puerto" key supplies a number.
     */
    private int puerto ;
    private String ruta_servidor_velneo ;
    private String url_consulta_descarga ;
    private String urlSitio ; // Direccion del sitio web a donde va la petición
    private boolean multiFoto ; // Multiples fotografías para importación
    private int clientArminet ;
    private String urlPedidosPresta;
    private String url_ftp_ebooks ;
    private String usuario_ftp_ebooks;
    private String pass_ftp_ebooks ;
    private String ruta_ftp_ebooks ;
    private String ruta_local_ebooks;
    
    /**
     * There is no nombre parameter, and urlPedidosPresta takes no argument of its own. The
     * lowercase multifoto parameter fills multiFoto.
     */
    public Configuracion(String datos, String destino_datos, String fotos, String destino_fotos, String ruta_copia_fotos, String ruta_fotos_erroneas, String ruta_import_web, String ruta_local_import_web, String ftp, String ruta_ftp_fotos, String usuario, String contrasenia, String usuario_fotos, String pw_fotos, boolean mantener_copia, boolean separar_ean, String origen,int puerto,String ruta_servidor_velneo,String url_consulta_descarga,String urlSitio,boolean multifoto,int clientArminet,
            String url_ftp_ebooks, String usuario_ftp_ebooks, String pass_ftp_ebooks, String ruta_ftp_ebooks, String ruta_local_ebooks) {
        this.datos = datos;
        this.destino_datos = destino_datos;
        this.fotos = fotos;
        this.destino_fotos = destino_fotos;
        this.ruta_copia_fotos = ruta_copia_fotos;
        this.ruta_fotos_erroneas = ruta_fotos_erroneas;
        this.ruta_import_web = ruta_import_web;
        this.ruta_local_import_web = ruta_local_import_web;
        this.ftp = ftp;
        this.ruta_ftp_fotos = ruta_ftp_fotos;
        this.usuario = usuario;
        this.contrasenia = contrasenia;
        this.usuario_fotos = usuario_fotos;
        this.pw_fotos = pw_fotos;
        this.mantener_copia = mantener_copia;
        this.separar_ean = separar_ean;
        this.origen = origen;
        this.puerto = puerto;
        this.ruta_servidor_velneo = ruta_servidor_velneo;
        this.url_consulta_descarga = url_consulta_descarga;
        this.urlSitio = urlSitio;
        this.multiFoto = multifoto;
        this.clientArminet = clientArminet;
        // urlPedidosPresta copies url_consulta_descarga here. After that the two are independent,
        // so a later setter call on either one does not change the other.
        this.urlPedidosPresta = url_consulta_descarga;
        this.url_ftp_ebooks = url_ftp_ebooks;
        this.usuario_ftp_ebooks = usuario_ftp_ebooks ;
        this.pass_ftp_ebooks = pass_ftp_ebooks ;
        this.ruta_ftp_ebooks = ruta_ftp_ebooks ;
        this.ruta_local_ebooks = ruta_local_ebooks;
    }

    public String getNombre() {
        return nombre;
    }

    /**
     * Keeps only the text before the first dot. "linea1.cfg.bak" becomes "linea1" and ".cfg"
     * becomes "". A name made only of dots, such as "...", splits into an empty array, so
     * explode[0] throws ArrayIndexOutOfBoundsException. A null nombre throws NullPointerException.
     */
    public void setNombre(String nombre) {
        String[] explode ;
        explode = nombre.split("\\.");
        this.nombre = explode[0];
    }

    /**
     * Strings start as null, booleans as false and ints as 0 until setCampo or a setter fills
     * them.
     */
    public Configuracion() {
    }

    public void setDatos(String datos) {
        this.datos = datos;
    }

    public void setDestino_datos(String destino_datos) {
        this.destino_datos = destino_datos;
    }

    public void setFotos(String fotos) {
        this.fotos = fotos;
    }

    public void setDestino_fotos(String destino_fotos) {
        this.destino_fotos = destino_fotos;
    }

    public void setRuta_copia_fotos(String ruta_copia_fotos) {
        this.ruta_copia_fotos = ruta_copia_fotos;
    }

    public void setRuta_fotos_erroneas(String ruta_fotos_erroneas) {
        this.ruta_fotos_erroneas = ruta_fotos_erroneas;
    }

    public void setRuta_import_web(String ruta_import_web) {
        this.ruta_import_web = ruta_import_web;
    }

    public void setRuta_local_import_web(String ruta_local_import_web) {
        this.ruta_local_import_web = ruta_local_import_web;
    }


    
    public void setFtp(String ftp) {
        this.ftp = ftp;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public void setContrasenia(String contrasenia) {
        this.contrasenia = contrasenia;
    }



    public void setPw_fotos(String pw_fotos) {
        this.pw_fotos = pw_fotos;
    }

    /**
     * MvFotos uses this as its watched folder and joins it with File.separator and each queued
     * entry to build the source path.
     */
    public String getOrigen() {
        return origen;
    }

    public void setOrigen(String origen) {
        this.origen = origen;
    }

    public void setMantener_copia(boolean mantener_copia) {
        this.mantener_copia = mantener_copia;
    }

    public void setSeparar_ean(boolean separar_ean) {
        this.separar_ean = separar_ean;
    }

    public String getRuta_ftp_fotos() {
        return ruta_ftp_fotos;
    }

    public void setRuta_ftp_fotos(String ruta_ftp_fotos) {
        this.ruta_ftp_fotos = ruta_ftp_fotos;
    }

    public String getUsuario_fotos() {
        return usuario_fotos;
    }

    public void setUsuario_fotos(String usuario_fotos) {
        this.usuario_fotos = usuario_fotos;
    }

    public int getClientArminet() {
        return clientArminet;
    }

    public void setClientArminet(int clientArminet) {
        this.clientArminet = clientArminet;
    }

    public String getUrlPedidosPresta() {
        return urlPedidosPresta;
    }

    /**
     * Overrides the copy taken from url_consulta_descarga. If setCampo or the full constructor
     * runs afterwards, that copy is written back over this value.
     */
    public void setUrlPedidosPresta(String urlPedidosPresta) {
        this.urlPedidosPresta = urlPedidosPresta;
    }

    
    

    public String getDatos() {
        return datos;
    }

    public String getDestino_datos() {
        return destino_datos;
    }

    /**
     * MvFotos copies each converted .jpg here from the getRuta_copia_fotos folder. It deletes the
     * source only when that copy succeeds.
     */
    public String getFotos() {
        return fotos;
    }

    public String getDestino_fotos() {
        return destino_fotos;
    }

    /**
     * MvFotos writes each ImageMagick output here under the same name before copying it on to
     * getFotos.
     */
    public String getRuta_copia_fotos() {
        return ruta_copia_fotos;
    }

    /**
     * Files whose format is not JPEG, PNG, GIF, BMP or JPG are copied here by MvFotos under their
     * original name.
     */
    public String getRuta_fotos_erroneas() {
        return ruta_fotos_erroneas;
    }

    public String getRuta_import_web() {
        return ruta_import_web;
    }

    public String getRuta_local_import_web() {
        return ruta_local_import_web;
    }

    public String getFtp() {
        return ftp;
    }

    public String getUsuario() {
        return usuario;
    }

    public String getContrasenia() {
        return contrasenia;
    }

    public String getPw_fotos() {
        return pw_fotos;
    }

    public boolean isMantener_copia() {
        return mantener_copia;
    }

    public boolean isSeparar_ean() {
        return separar_ean;
    }

    public int getPuerto() {
        return puerto;
    }

    public void setPuerto(int puerto) {
        this.puerto = puerto;
    }

    public String getRuta_servidor_velneo() {
        return ruta_servidor_velneo;
    }

    public void setRuta_servidor_velneo(String ruta_servidor_velneo) {
        this.ruta_servidor_velneo = ruta_servidor_velneo;
    }

    public String getUrl_consulta_descarga() {
        return url_consulta_descarga;
    }

    /**
     * Unlike the "url_consulta_descarga" key in setCampo, this setter leaves urlPedidosPresta
     * unchanged.
     */
    public void setUrl_consulta_descarga(String url_consulta_descarga) {
        this.url_consulta_descarga = url_consulta_descarga;
    }

    public String getUrlSitio() {
        return urlSitio;
    }

    public void setUrlSitio(String urlSitio) {
        this.urlSitio = urlSitio;
    }

    public boolean isMultiFoto() {
        return multiFoto;
    }

    public void setMultiFoto(boolean multiFoto) {
        this.multiFoto = multiFoto;
    }

    public String getUrl_ftp_ebooks() {
        return url_ftp_ebooks;
    }
    
    public void setUrl_ftp_ebooks(String url_ftp_ebooks) {
        this.url_ftp_ebooks = url_ftp_ebooks;
    }

    public String getUsuario_ftp_ebooks() {
        return usuario_ftp_ebooks;
    }
    public void setUsuario_ftp_ebooks(String usuario_ftp_ebooks) {
        this.usuario_ftp_ebooks = usuario_ftp_ebooks;
    }
    
    public String getPass_ftp_ebooks() {
        return pass_ftp_ebooks;
    }

    public void setPass_ftp_ebooks(String pass_ftp_ebooks) {
        this.pass_ftp_ebooks = pass_ftp_ebooks;
    }

    public String getRuta_ftp_ebooks() {
        return ruta_ftp_ebooks;
    }

    public void setRuta_ftp_ebooks(String ruta_ftp_ebooks) {
        this.ruta_ftp_ebooks = ruta_ftp_ebooks;
    }
    public String getRuta_local_ebooks() {
        return ruta_local_ebooks;
    }

    public void setRuta_local_ebooks(String ruta_local_ebooks) {
        this.ruta_local_ebooks = ruta_local_ebooks;
    }


    /**
     * Maps a key read from a settings source to its field. Keys are case-sensitive and a null
     * campo throws NullPointerException. Some keys differ from the field names ("pw",
     * "multifoto"). nombre has no key here; "url_consulta_descarga" also fills urlPedidosPresta, as the
     * full constructor does.
     */
    public void setCampo( String campo, String valor ) {
        
        switch (campo) {
            case "datos":
                this.datos = valor;
                break;
            case "destino_datos":
                this.destino_datos = valor;
                break;
            case "fotos":
                this.fotos = valor;
                break;
            case "ruta_copia_fotos":
                this.ruta_copia_fotos = valor;
                break;
            case "ruta_fotos_erroneas":
                this.ruta_fotos_erroneas = valor;
                break;
            case "ruta_import_web":
                this.ruta_import_web = valor;
                break;
            case "ruta_local_import_web":
                this.ruta_local_import_web = valor;
                break;
            case "ftp":
                this.ftp = valor;
                break;
            case "usuario":
                this.usuario = valor;
                break;
            // The key for the main password is "pw", while the photo password keeps its full name
            // "pw_fotos".
            case "pw":
                this.contrasenia = valor;
                break;
            case "pw_fotos":
                this.pw_fotos = valor;
                break;
            case "mantener_copia":
                // "TRUE" gives true, but "yes", "1" and a null valor all give false, so an earlier
                // true is overwritten.
                this.mantener_copia = Boolean.parseBoolean(valor) ;
                break;
            case "separar_ean":
                this.separar_ean = Boolean.parseBoolean(valor);
                break;
            case "ruta_ftp_fotos":
                this.ruta_ftp_fotos = valor;
                break;
            case "usuario_fotos":
                this.usuario_fotos = valor;
                break;
            case "destino_fotos":
                this.destino_fotos = valor;
                break;
            case "origen":
                this.origen = valor;
                break;
            case "url_consulta_descarga" :
                this.url_consulta_descarga = valor;
                this.urlPedidosPresta = valor;
                break;
            case "ruta_servidor_velneo" :
                this.ruta_servidor_velneo = valor;
                break;
            case "puerto":
                // Integer.parseInt does not trim, so "21" gives 21 but " 21" or "" throws
                // NumberFormatException. The exception leaves puerto as it was and ends setCampo.
                this.puerto = Integer.parseInt(valor);
                break;
            case "urlSitio":
                this.urlSitio = valor;
                break;
            case "multifoto":
                // Only exactly "1" sets true. "0", "true" or any other text leaves multiFoto
                // unchanged, so this key can never turn it back to false. A null valor throws
                // NullPointerException here.
                if (valor.equals("1"))
                    this.multiFoto = true;
                break;
            case "clientArminet":
                // Parsed like puerto, so a non-numeric valor throws NumberFormatException and
                // keeps the previous value.
                this.clientArminet = Integer.parseInt(valor);
                break;
            case "url_ftp_ebooks":
                this.url_ftp_ebooks = valor;
                break;
            case "usuario_ftp_ebooks":
                this.usuario_ftp_ebooks = valor;
                break;
            case "pass_ftp_ebooks":
                this.pass_ftp_ebooks = valor;
                break;
            case "ruta_ftp_ebooks":
                this.ruta_ftp_ebooks = valor;
                break;
            case "ruta_local_ebooks":
                this.ruta_local_ebooks = valor;
                break;
            // Unknown or misspelled keys, and "nombre", are ignored without any error. A missing
            // key therefore leaves its field at the constructor default.
            default:
                break;
        }
    }



}
