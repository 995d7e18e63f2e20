/*
 * Writes a string or boolean value, each write returning a Firebase ValueEncoderContext.
 */
package app.schema;

import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;

public interface FieldWriter {
    ValueEncoderContext writeString(String value) throws IOException;

    ValueEncoderContext writeBoolean(boolean value) throws IOException;
}
