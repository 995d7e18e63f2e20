package app.schema;

import encoding.EncoderContext;

import java.io.IOException;

/**
 * Writes bare values with no field descriptor, unlike PrimitiveWriter.
 */
public interface FieldWriter {
    EncoderContext writeString(String value) throws IOException;

    EncoderContext writeBoolean(boolean value) throws IOException;
}
