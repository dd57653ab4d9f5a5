/*
 * Stand-in for ftp4j's FTPClient (ftp4j is not served by Maven Central): a small replacement with
 * only the members SyncBox calls, written from those calls. The work is handed on to commons-net's
 * FTPClient; a negative reply of the server throws FTPException.
 */
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamException;

public class FTPClient {

    public static final int TYPE_BINARY = 2;

    private final org.apache.commons.net.ftp.FTPClient cliente = new org.apache.commons.net.ftp.FTPClient();
    private int tipo = TYPE_BINARY;

    /**
     * Like ftp4j, refuses a client that is still connected with IllegalStateException.
     */
    public void connect(String host, int puerto) throws IOException, FTPIllegalReplyException, FTPException {
        if (cliente.isConnected()) {
            throw new IllegalStateException("Cliente ya conectado a " + cliente.getRemoteAddress());
        }
        cliente.connect(host, puerto);
        if (!FTPReply.isPositiveCompletion(cliente.getReplyCode())) {
            String respuesta = cliente.getReplyString();
            cliente.disconnect();
            throw new FTPException(respuesta);
        }
    }

    public void login(String usuario, String clave) throws IOException, FTPIllegalReplyException, FTPException {
        comprobar(cliente.login(usuario, clave));
    }

    public void setPassive(boolean pasivo) {
        if (pasivo) {
            cliente.enterLocalPassiveMode();
        } else {
            cliente.enterLocalActiveMode();
        }
    }

    /**
     * Sets the type on the connection at once when connected, and keeps it for later transfers.
     */
    public void setType(int tipo) {
        this.tipo = tipo;
        if (cliente.isConnected()) {
            try {
                aplicarTipo();
            } catch (IOException ex) {
                // upload() asks for the type again before each transfer
            }
        }
    }

    private void aplicarTipo() throws IOException {
        cliente.setFileType(tipo == TYPE_BINARY ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE);
    }

    public void changeDirectory(String ruta) throws IOException, FTPIllegalReplyException, FTPException {
        comprobar(cliente.changeWorkingDirectory(ruta));
    }

    public void createDirectory(String ruta) throws IOException, FTPIllegalReplyException, FTPException {
        comprobar(cliente.makeDirectory(ruta));
    }

    public void rename(String origen, String destino) throws IOException, FTPIllegalReplyException, FTPException {
        comprobar(cliente.rename(origen, destino));
    }

    public long fileSize(String ruta) throws IOException, FTPIllegalReplyException, FTPException {
        String tamanio = cliente.getSize(ruta);
        comprobar(tamanio != null);
        try {
            return Long.parseLong(tamanio.trim());
        } catch (NumberFormatException ex) {
            throw new FTPIllegalReplyException("Respuesta SIZE no valida: " + tamanio);
        }
    }

    /**
     * Sends the file under its own name into the current folder.
     */
    public void upload(File fichero) throws IOException, FTPIllegalReplyException, FTPException,
            FTPDataTransferException, FTPAbortedException {
        aplicarTipo();
        boolean hecho;
        try (InputStream entrada = new FileInputStream(fichero)) {
            hecho = cliente.storeFile(fichero.getName(), entrada);
        } catch (CopyStreamException ex) {
            throw new FTPDataTransferException(ex.getMessage());
        }
        if (!hecho && cliente.getReplyCode() == FTPReply.TRANSFER_ABORTED) {
            throw new FTPAbortedException(cliente.getReplyString());
        }
        comprobar(hecho);
    }

    public void disconnect(boolean enviarQuit) throws IOException, FTPIllegalReplyException, FTPException {
        try {
            if (enviarQuit) {
                cliente.logout();
            }
        } finally {
            cliente.disconnect();
        }
    }

    private void comprobar(boolean positivo) throws FTPException {
        if (!positivo) {
            throw new FTPException(cliente.getReplyString());
        }
    }
}
