/*
 * Checked exception with the four standard Exception constructors, each passing message and cause
 * straight to the superclass; it adds no state of its own.
 */
package com.dallero.domain.exception;

public class NoLocationAvaliableEception extends Exception {
    public NoLocationAvaliableEception() {
        super();
    }

    public NoLocationAvaliableEception(String message) {
        super(message);
    }

    public NoLocationAvaliableEception(String message, Throwable cause) {
        super(message, cause);
    }

    public NoLocationAvaliableEception(Throwable cause) {
        super(cause);
    }
}
