/*
 * Keeps the error as its cause, so getCause still reaches it.
 */
package com.selrolor.selrolor;

/**
 * Checked form of an OutOfMemoryError, so a caller has to handle it.
 */
public class OutOfMemoryException extends Exception {
    public OutOfMemoryException(OutOfMemoryError e) {
        super(e);
    }
}
