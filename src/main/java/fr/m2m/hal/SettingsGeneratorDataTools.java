/*
 * Deep copies of settings objects, made by an XStream round trip in memory.
 */
package fr.m2m.hal;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.AnyTypePermission;

import fr.m2m.hal.xstream.ByteBufferConverter;

public class SettingsGeneratorDataTools {

    @SuppressWarnings("unchecked")
    public static <T> T clone(T data) throws CloneNotSupportedException {
        XStream xstream = new XStream(new DomDriver());
        // The XML never leaves memory, so any type may be read back.
        xstream.addPermission(AnyTypePermission.ANY);
        xstream.registerConverter(new ByteBufferConverter());
        
        try {
            return (T) xstream.fromXML(xstream.toXML(data));
        } catch (XStreamException e) {
            CloneNotSupportedException cloneException = new CloneNotSupportedException(e.getMessage());
            cloneException.initCause(e);
            throw cloneException;
        }
    }
}
