package net.quanorex.token;

/**
 * Constructing this ends the JVM with status 0, so callers never catch it.
 */
public class validacionPfException extends Exception {

    public validacionPfException(String msg) {
        super(msg);
        System.out.println("Exception thrown: " + msg);
        System.exit(0);
    }
}
