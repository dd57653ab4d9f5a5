/*
 * Stand-in for ftp4j's FTPException (ftp4j is not served by Maven Central): a small replacement,
 * written from the calls SyncBox makes, that hands the work on to commons-net. It is thrown for a
 * negative reply of the FTP server.
 */
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {

    public FTPException(String mensaje) {
        super(mensaje);
    }
}
