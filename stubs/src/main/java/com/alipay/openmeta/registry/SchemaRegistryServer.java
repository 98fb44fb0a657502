/* Stand-in for the schema-registry server: a loopback HTTP server answering the REST API of 005's registry client
 * (RestfulApiPathUtils). It keeps subjects, their versions and schemas and each subject's compatibility strategy in
 * memory, gives schema ids with AbstractSchemaIdGenerator and checks compatibility with AvroSchemaCompatibilityCheck.
 * The client reaches it through the VIP stand-in, which hands out <ip>:8888 for a domain, so it listens on 8888 unless
 * told otherwise. */
package com.alipay.openmeta.registry;

import com.alipay.openmeta.common.AbstractSchemaIdGenerator;
import com.alipay.openmeta.common.AvroSchemaCompatibilityCheck;
import com.alipay.openmeta.common.CompatibilityStrategy;
import com.alipay.openmeta.common.MetadataState;
import com.alipay.openmeta.common.SchemaSummary;
import com.alipay.openmeta.data.CompatibilityConfig;
import com.alipay.openmeta.data.CompatibilityValidateRequest;
import com.alipay.openmeta.data.CompatibilityValidateResult;
import com.alipay.openmeta.data.CompleteSchemaInfo;
import com.alipay.openmeta.data.SchemaData;
import com.alipay.openmeta.data.SchemaId;
import com.alipay.openmeta.data.SubjectAndVersion;
import com.alipay.openmeta.utils.JsonUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.avro.Schema;

public class SchemaRegistryServer {

    public static final int                 DEFAULT_PORT = 8888;

    private static class Subject {
        final TreeMap<Integer, SchemaData> versions      = new TreeMap<Integer, SchemaData>();
        CompatibilityStrategy              compatibility = CompatibilityStrategy.BACKWARD;
        SchemaSummary                      summary;
    }

    private final Map<String, Subject>     subjects     = new LinkedHashMap<String, Subject>();

    private final Map<Long, SchemaData>    schemas      = new LinkedHashMap<Long, SchemaData>();

    private final AtomicInteger            sequence     = new AtomicInteger();

    private final AbstractSchemaIdGenerator idGenerator = new AbstractSchemaIdGenerator(1) {
                                                            @Override
                                                            protected int createSequence() {
                                                                return sequence.incrementAndGet();
                                                            }
                                                        };

    private final AvroSchemaCompatibilityCheck compatibilityCheck = new AvroSchemaCompatibilityCheck();

    private final HttpServer               server;

    public SchemaRegistryServer(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status;
                Object answer;
                try {
                    synchronized (SchemaRegistryServer.this) {
                        answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                            read(exchange.getRequestBody()));
                    }
                    status = answer == null ? 404 : 200;
                } catch (IncompatibleException e) {
                    status = 409;
                    answer = e.getMessage();
                } catch (RuntimeException e) {
                    status = 400;
                    answer = String.valueOf(e.getMessage());
                }
                byte[] body = JsonUtils.marshalToString(answer).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The answer to one request, or null for "not found".
     */
    private Object answer(String method, String rawPath, String body) {
        String[] p = split(rawPath);
        if (p.length >= 3 && p[0].equals("schemas") && p[1].equals("ids")) {
            SchemaData schema = schemas.get(Long.parseLong(p[2]));
            if (schema == null) {
                return null;
            }
            if (p.length == 3) {
                return schema;
            }
            SubjectAndVersion subjectAndVersion = new SubjectAndVersion();
            subjectAndVersion.setSubject(schema.getSubject());
            subjectAndVersion.setVersion(schema.getVersion());
            return subjectAndVersion;
        }
        if (p.length == 1 && p[0].equals("subjects")) {
            return new ArrayList<String>(subjects.keySet());
        }
        if (p.length >= 2 && p[0].equals("subjects")) {
            String name = p[1];
            Subject subject = subjects.get(name);
            if (p.length == 2) {
                if ("POST".equals(method)) {
                    SchemaSummary summary = JsonUtils.unmarshalFromString(body, SchemaSummary.class);
                    subjectOf(name).summary = summary;
                    return summary;
                }
                if (subject == null) {
                    return null;
                }
                if ("DELETE".equals(method)) {
                    subjects.remove(name);
                    for (SchemaData schema : subject.versions.values()) {
                        schemas.remove(schema.getId());
                    }
                    return new ArrayList<Integer>(subject.versions.keySet());
                }
                return summaryOf(name, subject);
            }
            if (p.length == 3 && "POST".equals(method)) {
                return register(name, JsonUtils.unmarshalFromString(body, SchemaData.class));
            }
            if (subject == null) {
                return null;
            }
            if (p.length == 3) {
                return new ArrayList<Integer>(subject.versions.keySet());
            }
            SchemaData schema = subject.versions.get(Integer.parseInt(p[3]));
            if (schema == null) {
                return null;
            }
            if ("DELETE".equals(method)) {
                subject.versions.remove(schema.getVersion());
                schemas.remove(schema.getId());
                return schema.getVersion();
            }
            CompleteSchemaInfo info = new CompleteSchemaInfo();
            info.setSchema(schema);
            return info;
        }
        if (p.length >= 3 && p[0].equals("compatibility")) {
            CompatibilityValidateRequest request = JsonUtils.unmarshalFromString(body,
                CompatibilityValidateRequest.class);
            Schema candidate = new Schema.Parser().parse(request.getSchemaDefinition());
            Subject subject = subjects.get(p[2]);
            if (subject == null) {
                return null;
            }
            CompatibilityValidateResult result = new CompatibilityValidateResult();
            if (p[1].equals("read")) {
                // a reader of the candidate schema must read what every registered version wrote
                result.setCompatible(compatibilityCheck.isCompatible(avroSchemas(subject, -1), candidate,
                    CompatibilityStrategy.BACKWARD_TRANSITIVE));
            } else {
                int version = Integer.parseInt(p[4]);
                if (version != -1 && !subject.versions.containsKey(version)) {
                    return null;
                }
                result.setCompatible(compatibilityCheck.isCompatible(avroSchemas(subject, version), candidate,
                    subject.compatibility));
            }
            return result;
        }
        if (p.length == 2 && p[0].equals("config")) {
            Subject subject = subjects.get(p[1]);
            if (subject == null) {
                return null;
            }
            if ("PUT".equals(method)) {
                subject.compatibility = CompatibilityStrategy.valueOf(JsonUtils.unmarshalFromString(body,
                    CompatibilityConfig.class).getCompatibility());
            }
            CompatibilityConfig config = new CompatibilityConfig();
            config.setCompatibility(subject.compatibility.name());
            return config;
        }
        if (p.length == 4 && p[0].equals("search")) {
            Subject subject = subjects.get(p[2]);
            if (subject == null) {
                return null;
            }
            Schema wanted = new Schema.Parser().parse(JsonUtils.unmarshalFromString(body, String.class));
            for (SchemaData schema : subject.versions.descendingMap().values()) {
                if (new Schema.Parser().parse(schema.getSchemaDefinition()).equals(wanted)) {
                    return schema;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * A schema already registered under the subject keeps its id; a new one becomes the next version when the
     * subject's strategy accepts it.
     */
    private SchemaId register(String name, SchemaData data) {
        Subject subject = subjectOf(name);
        SchemaId id = new SchemaId();
        Schema candidate = new Schema.Parser().parse(data.getSchemaDefinition());
        for (SchemaData schema : subject.versions.values()) {
            if (new Schema.Parser().parse(schema.getSchemaDefinition()).equals(candidate)) {
                id.setId(schema.getId());
                return id;
            }
        }
        if (!compatibilityCheck.isCompatible(avroSchemas(subject, -1), candidate, subject.compatibility)) {
            throw new IncompatibleException("schema is not " + subject.compatibility + " compatible with " + name);
        }
        data.setId(idGenerator.generateId());
        data.setSubject(name);
        data.setVersion(subject.versions.isEmpty() ? 1 : subject.versions.lastKey() + 1);
        subject.versions.put(data.getVersion(), data);
        schemas.put(data.getId(), data);
        id.setId(data.getId());
        return id;
    }

    /**
     * The registered schemas of a subject, latest first; all of them for version -1.
     */
    private List<Schema> avroSchemas(Subject subject, int version) {
        List<Schema> list = new ArrayList<Schema>();
        for (SchemaData schema : subject.versions.descendingMap().values()) {
            if (version == -1 || schema.getVersion() == version) {
                list.add(new Schema.Parser().parse(schema.getSchemaDefinition()));
            }
        }
        return list;
    }

    private Subject subjectOf(String name) {
        Subject subject = subjects.get(name);
        if (subject == null) {
            subject = new Subject();
            subjects.put(name, subject);
        }
        return subject;
    }

    private SchemaSummary summaryOf(String name, Subject subject) {
        if (subject.summary != null) {
            return subject.summary;
        }
        SchemaSummary summary = new SchemaSummary();
        summary.setSubject(name);
        summary.setState(MetadataState.CREATED);
        return summary;
    }

    private static String[] split(String rawPath) {
        List<String> parts = new ArrayList<String>();
        for (String part : rawPath.split("/")) {
            if (!part.isEmpty()) {
                try {
                    parts.add(URLDecoder.decode(part, "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return parts.toArray(new String[0]);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static class IncompatibleException extends RuntimeException {
        IncompatibleException(String message) {
            super(message);
        }
    }
}
