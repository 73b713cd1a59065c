/*
 * Subclasses put the heavy work in memoryConsumingOperation and call runNoException, which retries
 * at most once, after a System.gc request.
 */
package com.selrolor.selrolor;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;

/**
 * Runs memoryConsumingOperation; when memory runs out, frees what it can and tries once more. An
 * OutOfMemoryError of that last try goes on to the caller; the checked exceptions are logged.
 */
public abstract class RetryOnOutOfMemory {
    public abstract void memoryConsumingOperation() throws OutOfMemoryError, InvocationTargetException, OutOfMemoryException;

    public void runNoException() {
        try {
            try {
                memoryConsumingOperation();
            } catch (OutOfMemoryError | OutOfMemoryException e) {
                System.gc();
                memoryConsumingOperation();
            }
        } catch (InvocationTargetException | OutOfMemoryException e) {
            Log.e("Sketch n Draw", "Operation failed", e);
        }
    }
}
