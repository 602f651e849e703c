package net.quanorex.token;

/**
 * Constructing this prints the message on standard output.
 */
public class validacionPfException extends Exception {

    public validacionPfException(String msg) {
        super(msg);
        System.out.println("Exception thrown: " + msg);
    }
}
