/*
 * Runs the example's main on a free port with standard output captured. Afterwards it restores the
 * output and the property even if main throws, then checks that exactly one line was printed.
 */
package com.alipay.sofa.example.rest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.Assert;
import org.junit.Test;

/** From the example's start: the refresh starts the bootstrap and the @Path bean answers. */
public class RestSpringExampleTest {

    @Test
    public void refreshStartsRestAndBeanAnswers() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        System.setProperty("rest.ports", String.valueOf(port));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            RestSpringExample.main(new String[] { "Zoë Lee" });
        } finally {
            System.setOut(out);
            System.clearProperty("rest.ports");
        }
        // UTF-8 percent-encoding turns ë into %C3%AB and the space into %20, so "Zoë Lee" appears
        // in the URL as Zo%C3%AB%20Lee; trim drops the trailing newline.
        Assert.assertEquals("GET http://127.0.0.1:" + port
                            + "/greeting/Zo%C3%AB%20Lee answers: Hello over REST from Spring, Zoë Lee",
            printed.toString("UTF-8").trim());
    }
}
