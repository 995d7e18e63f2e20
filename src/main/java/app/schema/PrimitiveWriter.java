package app.schema;

import encoding.EncoderContext;

import java.io.IOException;

/**
 * Each write is keyed by a FieldDescriptor and returns an EncoderContext.
 */
public interface PrimitiveWriter {
    EncoderContext writeLong(FieldDescriptor fieldDescriptor, long value) throws IOException;

    EncoderContext writeInt(FieldDescriptor fieldDescriptor, int value) throws IOException;

    EncoderContext writeBoolean(FieldDescriptor fieldDescriptor, boolean value) throws IOException;

    EncoderContext writeObject(FieldDescriptor fieldDescriptor, Object value) throws IOException;
}
