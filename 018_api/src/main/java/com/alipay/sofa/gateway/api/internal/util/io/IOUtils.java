/*
 * Reads a whole input stream into a byte array, copying 4096 bytes at a time.
 */
package com.alipay.sofa.gateway.api.internal.util.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * IO工具类
 */
public class IOUtils {

    public static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // A null stream yields an empty array instead of an error. A real stream is read to its
        // end but not closed here; closing it is left to the caller.
        if (input == null) {
            return output.toByteArray();
        }
        byte[] buffer = new byte[4096];
        int n;
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }
}
