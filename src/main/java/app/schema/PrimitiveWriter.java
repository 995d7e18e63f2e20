/*
 * Declares writes of long, int, boolean and arbitrary object values for named fields, all
 * returning the Firebase object encoder context.
 */
package app.schema;

import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

/**
 * Each write is keyed by a FieldDescriptor and returns an ObjectEncoderContext.
 */
public interface PrimitiveWriter {
    ObjectEncoderContext writeLong(FieldDescriptor fieldDescriptor, long value) throws IOException;

    ObjectEncoderContext writeInt(FieldDescriptor fieldDescriptor, int value) throws IOException;

    ObjectEncoderContext writeBoolean(FieldDescriptor fieldDescriptor, boolean value) throws IOException;

    /**
     * The fallback for values with no primitive overload here; how they are encoded is up to the
     * implementation.
     */
    ObjectEncoderContext writeObject(FieldDescriptor fieldDescriptor, Object value) throws IOException;
}
