/* Stand-in for the runtime core's placeholder filter: Velocity fills ${key} in a module's XML from the settings. */
package com.alipay.sofa.runtime.log;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VariableFilter {
    private static final VariableFilter INSTANCE = new VariableFilter();
    private static final Pattern        ENCODING = Pattern.compile("encoding=[\"']([\\w.-]+)[\"']");

    private final VelocityEngine        engine;

    private VariableFilter() {
        engine = new VelocityEngine();
        engine.setProperty("runtime.log.logsystem.class",
            "org.apache.velocity.runtime.log.NullLogChute");
        engine.init();
    }

    public static VariableFilter getInstance() {
        return INSTANCE;
    }

    /** The encoding named in the XML declaration, UTF-8 when none. */
    public static String directEncoding(InputStream in) throws IOException {
        byte[] head = new byte[200];
        int n = in.read(head);
        if (n <= 0) {
            return "UTF-8";
        }
        Matcher m = ENCODING.matcher(new String(head, 0, n, StandardCharsets.ISO_8859_1));
        return m.find() ? m.group(1) : "UTF-8";
    }

    public InputStream evaluate(Map<String, String> configs, InputStream in, String encoding)
                                                                                          throws IOException {
        VelocityContext context = new VelocityContext();
        for (Map.Entry<String, String> entry : configs.entrySet()) {
            context.put(entry.getKey(), entry.getValue());
        }
        StringWriter out = new StringWriter();
        engine.evaluate(context, out, "sofa-module", new InputStreamReader(in, encoding));
        return new ByteArrayInputStream(out.toString().getBytes(encoding));
    }
}
