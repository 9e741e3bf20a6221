/*
 * Deserializes an object stream but refuses any class whose name is not in the caller's set, and
 * refuses every dynamic proxy. A payload can therefore be built only from the listed types.
 * JSON_LIB_PAYLOAD_CLASSES is a ready set for json-lib objects.
 */
package com.selmevia.orion.editor.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Set;

/**
 * An ObjectInputStream that resolves only the classes of an allow-list; any other class in the
 * stream ends the read with InvalidClassException before the class is loaded.
 */
public class RestrictedObjectInputStream extends ObjectInputStream {

    /** The classes a serialized json-lib JSONObject payload is made of. */
    public static final Set<String> JSON_LIB_PAYLOAD_CLASSES = Set.of(
            "net.sf.json.JSONObject", "net.sf.json.JSONArray", "net.sf.json.JSONNull",
            "org.apache.commons.collections.map.ListOrderedMap", "java.util.HashMap", "java.util.ArrayList",
            "java.lang.Number", "java.lang.Integer", "java.lang.Long", "java.lang.Double", "java.lang.Boolean",
            "java.math.BigInteger", "java.math.BigDecimal");

    /**
     * Each descriptor's exact binary name is matched against this set; the constructor keeps the
     * caller's set as given.
     */
    private final Set<String> allowed;

    public RestrictedObjectInputStream(InputStream in, Set<String> allowed) throws IOException {
        super(in);
        this.allowed = allowed;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // Every descriptor in the stream passes here, superclass descriptors included, which is
        // why java.lang.Number is listed beside Integer and Long; array descriptors have their own
        // names and are refused unless listed.
        if (!allowed.contains(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "class not allowed");
        }
        return super.resolveClass(desc);
    }

    @Override
    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException {
        // Proxy descriptors never reach resolveClass, so without this override a proxy's
        // interfaces would be loaded unchecked.
        throw new InvalidClassException(String.join(",", interfaces), "proxy classes not allowed");
    }
}
