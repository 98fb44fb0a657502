/*
 * Reads a whole template file as UTF-8 text into a Template, into which contributions are inserted
 * afterwards.
 */
package com.alipay.sofa.runtime.ce.integration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads a web.xml template.
 */
public class TemplateParser {
    public Template parse(File file) throws IOException {
        return new Template(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
