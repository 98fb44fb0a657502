/* Stand-in for the local identity agent, on loopback (MIST_IDENTITY_HOST points at it): it issues JWT-SVID tokens
 * for the application it serves (GET /v1/identity/issue/jwt-svid) and verifies tokens it issued and that have not
 * expired (POST /v1/identity/verify/jwt-svid with {"jwt-svid": token}). */
package com.alipay.sofa.rpc.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IdentityAgentServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer          server;

    private final String              appName;

    private final long                ttlSeconds;

    /** token to its expiry, in seconds */
    private final Map<String, Long>   issued = new ConcurrentHashMap<String, Long>();

    public IdentityAgentServer(String appName, long ttlSeconds) throws IOException {
        this.appName = appName;
        this.ttlSeconds = ttlSeconds;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/identity/issue/jwt-svid", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The token is a random UUID string, not a signed JWT as a SPIFFE JWT-SVID is.
                // Verifying it only looks it up in the issued map and checks its expiry, so any
                // token this server did not issue counts as invalid, whatever it contains.
                String token = UUID.randomUUID().toString();
                long exp = System.currentTimeMillis() / 1000 + IdentityAgentServer.this.ttlSeconds;
                issued.put(token, exp);
                reply(exchange, "{\"jwt-svid\":\"" + token + "\",\"exp\":" + exp + ",\"success\":true}");
            }
        });
        server.createContext("/v1/identity/verify/jwt-svid", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                JsonNode body = MAPPER.readTree(exchange.getRequestBody());
                String token = body.path("jwt-svid").asText(null);
                Long exp = token == null ? null : issued.get(token);
                if (exp == null || exp < System.currentTimeMillis() / 1000) {
                    reply(exchange, "{\"success\":false,\"valid\":false,\"errmsg\":\"unknown or expired token\"}");
                } else {
                    reply(exchange, "{\"success\":true,\"valid\":true,\"identity\":{\"appname\":\""
                                    + IdentityAgentServer.this.appName + "\"},\"jwt-svid\":{\"claims\":{\"exp\":"
                                    + exp + ",\"sub\":\"" + IdentityAgentServer.this.appName + "\"}}}");
                }
            }
        });
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public IdentityAgentServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** host:port, the value for MIST_IDENTITY_HOST */
    public String getAddress() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }
}
