/*
 * Declares a checked exception that adds nothing to Exception.
 */
package com.selrolor.selrolor.surface;

public class NotSupportedException extends Exception {
}
