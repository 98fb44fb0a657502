/*
 * Renders Velocity template syntax in a string or stream against a read-only map of values and
 * returns the rendered text. A single Velocity runtime is built and initialized once in the static
 * block and shared by every call. Both process overloads wrap the map in a context adapter, pass
 * the text through evaluate, and collect the output in an in-memory writer. Any Velocity failure
 * reaches the caller as a RuntimeException.
 */
package com.alipay.sofa.rest.common.utils;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.context.Context;
import org.apache.velocity.runtime.RuntimeInstance;

/**
 * <p/>
 * resolve the place holder in string
 */
public class PlaceholderResolver {

    /**
     * velocity runtime
     */
    private static final RuntimeInstance ri;

    static {
        // A failure here is rethrown unchecked from the static initializer, so the class fails to
        // load rather than keep a half-configured runtime.
        ri = new RuntimeInstance();
        try {
            ri.setProperty("runtime.log", "");
            ri.setProperty("parser.pool.size", "1");
            ri.init();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Exposes the caller's map to Velocity by reference. put and remove throw, so a template
     * cannot write back into the map. A null map acts as empty, except that getKeys then returns
     * null.
     */
    static class VelocityContextAdapter implements Context {

        private Map map;

        public VelocityContextAdapter(Map props) {
            map = props;
        }

        public Object put(String key, Object value) {
            throw new UnsupportedOperationException("read only");
        }

        public Object get(String key) {
            if (map == null) {
                return null;
            }
            return map.get(key);
        }

        public boolean containsKey(Object key) {
            if (map == null) {
                return false;
            }
            return map.containsKey(key);
        }

        public Object[] getKeys() {
            if (map == null) {
                return null;
            }
            return map.keySet().toArray();
        }

        public Object remove(Object key) {
            throw new UnsupportedOperationException("read only");
        }
    }

    public static String process(String text, Map<?, ?> properties) {
        if (Strings.isNullOrEmpty(text)) {
            return text;
        }
        CharArrayWriter writer = new CharArrayWriter();
        evaluate(new VelocityContextAdapter(properties), writer, new InputStreamReader(
            new ByteArrayInputStream(text.getBytes(Charset.defaultCharset()))));
        return writer.toString();
    }

    public static InputStream process(InputStream inputStream, Map<?, ?> properties) {
        Preconditions.checkArgument(inputStream != null);

        CharArrayWriter writer = new CharArrayWriter();
        //TODO: encode the text ?
        evaluate(new VelocityContextAdapter(properties), writer, new InputStreamReader(inputStream));
        // The output is encoded with the platform default charset, the same default the
        // InputStreamReader above uses to read the input.
        byte[] dataBytes = writer.toString().getBytes(Charset.defaultCharset());
        return new BufferedInputStream(new ByteArrayInputStream(dataBytes));
    }

    private static boolean evaluate(Context context, Writer writer, Reader reader) {
        try {
            // The boolean result is not used by either process overload; failures reach the caller
            // only through the wrapped exception.
            return ri.evaluate(context, writer, StringUtils.EMPTY, reader);
        } catch (Exception e) {
            throw new RuntimeException("velocity evaluate error! detail [" + e.getMessage() + "]",
                e);
        }
    }

}
