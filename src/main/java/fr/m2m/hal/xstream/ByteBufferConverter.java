/*
 * XStream converter for ByteBuffer and its subclasses: the bytes from 0 to the limit, as Base64
 * text.
 */
package fr.m2m.hal.xstream;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.nio.ByteBuffer;
import java.util.Base64;

public class ByteBufferConverter implements Converter {

    @Override
    public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
        return type != null && ByteBuffer.class.isAssignableFrom(type);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        ByteBuffer buffer = (ByteBuffer) source;
        byte[] bytes = new byte[buffer.limit()];
        // Absolute get: the buffer's position stays as it is.
        buffer.get(0, bytes);
        writer.setValue(Base64.getEncoder().encodeToString(bytes));
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        return ByteBuffer.wrap(Base64.getDecoder().decode(reader.getValue()));
    }
}
