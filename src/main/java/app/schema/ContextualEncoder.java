/*
 * Defines a generic encoder that writes one value through a caller-supplied context.
 */
package app.schema;

import java.io.IOException;

public interface ContextualEncoder<TValue, TContext> {
    void write(TValue value, TContext encoderContext) throws IOException;
}
