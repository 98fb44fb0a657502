/*
 * Caches one replacer per log path and expands ${name} placeholders in a configuration stream. The
 * whole stream is buffered, decoded as UTF-8, substituted through OptionConverter with the
 * variable map as properties, and encoded again as a new in-memory stream.
 */
package com.alipay.sofa.rpc.integration.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replaces the variables of a log configuration, one instance per log directory.
 */
public class VariableReplaceUtil {

    private static final Map<String, VariableReplaceUtil> INSTANCES = new ConcurrentHashMap<String, VariableReplaceUtil>();

    private final String                                  logPath;

    private VariableReplaceUtil(String logPath) {
        this.logPath = logPath;
    }

    /**
     * Repeated calls with the same path return the same instance; a path seen for the first time
     * creates and records one.
     */
    public static VariableReplaceUtil getInstance(String logPath) {
        VariableReplaceUtil instance = INSTANCES.get(logPath);
        if (instance == null) {
            instance = new VariableReplaceUtil(logPath);
            INSTANCES.put(logPath, instance);
        }
        return instance;
    }

    /**
     * The content of the stream, read as UTF-8, with every ${name} replaced from the variables.
     */
    public InputStream evaluate(Map<String, String> variables, InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads to the end of the stream; the input is not closed here.
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        Properties props = new Properties();
        // Names missing from the map fall back to system properties and then to empty text, e.g.
        // "${dir}/a.log" with no dir anywhere becomes "/a.log".
        props.putAll(variables);
        String text = OptionConverter.substVars(new String(bytes.toByteArray(),
            StandardCharsets.UTF_8), props);
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    public String getLogPath() {
        return logPath;
    }
}
