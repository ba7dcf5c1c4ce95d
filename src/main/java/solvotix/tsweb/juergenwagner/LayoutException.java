/*
 * Checked exception that can carry an optional detail message.
 */
package solvotix.tsweb.juergenwagner;

public final class LayoutException extends Exception {
    public LayoutException() {
    }

    public LayoutException(String message) {
        super(message);
    }
}
