/*
 * Unchecked error carrying a message, optionally wrapping the ClassCastException that caused it.
 */
package app.schema;

public final class SchemaException extends RuntimeException {
    public SchemaException(String message) {
        super(message);
    }

    public SchemaException(String message, ClassCastException e) {
        super(message, e);
    }
}
