/* Stand-in for the runtime core: small helpers of the runtime. */
package com.alipay.sofa.runtime.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class FileUtils {
    public static String getUserHome() {
        return System.getProperty("user.home");
    }

    public static void writeFile(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            w.write(text);
        }
    }

    /** A manifest must end with a line break, or its last header is lost. */
    public static void checkManifestEnding(File manifest) throws IOException {
        if (!manifest.exists() || manifest.length() == 0) {
            return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(manifest, "rw")) {
            raf.seek(raf.length() - 1);
            int last = raf.read();
            if (last != '\n') {
                raf.seek(raf.length());
                raf.write('\n');
            }
        }
    }
}
