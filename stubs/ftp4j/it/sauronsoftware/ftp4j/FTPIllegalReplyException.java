/*
 * Stand-in for ftp4j's FTPIllegalReplyException (ftp4j is not served by Maven Central): a small replacement, written
 * from the calls SyncBox makes, that hands the work on to commons-net.
 */
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception {

    public FTPIllegalReplyException(String mensaje) {
        super(mensaje);
    }
}
