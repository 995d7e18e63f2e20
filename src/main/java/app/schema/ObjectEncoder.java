/*
 * Specializes the contextual encoder to write objects through a FieldWriter.
 */
package app.schema;

public interface ObjectEncoder<T> extends ContextualEncoder<T, FieldWriter> {
}
