/*
 * Replacement of the Google TV pairing ("polo") library, which no registry serves: only the members
 * this app calls. A pairing step that cannot go on.
 */
package com.google.polo.exception;

public class PoloException extends Exception {

    public PoloException(String message) {
        super(message);
    }

    public PoloException(Throwable cause) {
        super(cause);
    }
}
