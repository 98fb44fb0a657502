/* Stand-in for the registry servers' HTTP endpoints, on loopback: GET /api/servers/alive answers "OK" and
 * GET /api/servers/query the registry server list ("host:port" joined by ';'), this server itself unless others
 * are given. */
package com.alipay.sofa.rpc.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class RegistryHttpServer {

    private final HttpServer server;

    private volatile String  serverList;

    public RegistryHttpServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/servers/alive", answer("OK"));
        server.createContext("/api/servers/query", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String list = serverList != null ? serverList : "127.0.0.1:" + getPort();
                reply(exchange, list);
            }
        });
    }

    private static HttpHandler answer(final String body) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, body);
            }
        };
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public RegistryHttpServer setServerList(String serverList) {
        this.serverList = serverList;
        return this;
    }

    public RegistryHttpServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }
}
