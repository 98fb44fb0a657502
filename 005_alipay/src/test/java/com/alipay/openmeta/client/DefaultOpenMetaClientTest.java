/*
 * Starts a schema registry server on the loopback address and a client that reaches it through
 * VIP-based addressing. Three things are checked: registry operations on subjects, versions, ids
 * and compatibility strategies; a POJO message that carries its registered schema id and decodes
 * back; and how a provider validates writer and reader schemas against a subject. The registry and
 * client are shared by the whole class, so each test registers under its own subject to stay
 * independent of the others and of their order.
 */
package com.alipay.openmeta.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alipay.openmeta.common.CompatibilityStrategy;
import com.alipay.openmeta.common.SchemaDetail;
import com.alipay.openmeta.common.SchemaType;
import com.alipay.openmeta.common.SerializationType;
import com.alipay.openmeta.exception.CompatibilityException;
import com.alipay.openmeta.exception.SubjectNotExistException;
import com.alipay.openmeta.registry.SchemaRegistryServer;
import com.alipay.sofa.openmeta.client.addressing.AntVIPBasedServerAddressing;
import com.alipay.sofa.sofamq.client.MessageBuilderImpl;
import com.alipay.sofa.sofamq.client.codec.SpecificDecoder;
import com.alipay.sofa.sofamq.client.exception.ConfigurationException;
import com.alipay.sofa.sofamq.client.schema.OpenMetaBasedSchemaProvider;
import com.alipay.sofa.sofamq.client.schema.SofaMQSchemaValidator;

import io.openmessaging.api.Message;

import java.util.Arrays;

import org.apache.avro.reflect.ReflectData;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The registry client's operations against the registry stand-in, reached through the VIP stand-in; POJO messages
 * built as Avro with their registered schema and read back.
 */
public class DefaultOpenMetaClientTest {

    /**
     * Its reflected Avro schema is a record with int fields x and y, which serves as the POJO
     * payload in the last two tests.
     */
    public static class Point {
        public int x;
        public int y;
    }

    /**
     * V1 has only x. V2 adds y with a default of 0, so V2 can read V1 data and passes a backward
     * check. BAD replaces x with z, which has no default, so it fails that check.
     */
    private static final String V1 = "{\"type\":\"record\",\"name\":\"Point\",\"fields\":[{\"name\":\"x\",\"type\":\"int\"}]}";
    private static final String V2 = "{\"type\":\"record\",\"name\":\"Point\",\"fields\":[{\"name\":\"x\",\"type\":\"int\"},"
                                     + "{\"name\":\"y\",\"type\":\"int\",\"default\":0}]}";
    private static final String BAD = "{\"type\":\"record\",\"name\":\"Point\",\"fields\":[{\"name\":\"z\",\"type\":\"int\"}]}";

    private static SchemaRegistryServer registry;

    private static DefaultOpenMetaClient client;

    @BeforeClass
    public static void startRegistry() throws Exception {
        System.setProperty("antvip.openmeta.test", "127.0.0.1");
        registry = new SchemaRegistryServer("127.0.0.1", SchemaRegistryServer.DEFAULT_PORT);
        registry.start();
        client = new DefaultOpenMetaClient(new AntVIPBasedServerAddressing("antvip://openmeta.test"));
    }

    @AfterClass
    public static void stopRegistry() {
        registry.stop();
    }

    /**
     * Wraps JSON content as an Avro-typed schema detail, the form the registration calls below
     * take.
     */
    private static SchemaDetail avro(String content) {
        SchemaDetail detail = new SchemaDetail();
        detail.setSerialization(SerializationType.AVRO);
        detail.setType(SchemaType.AVRO);
        detail.setContent(content);
        return detail;
    }

    @Test
    public void registryOperationsKeepSubjectsVersionsAndCompatibility() throws Exception {
        // Registering identical content a second time returns the same id rather than adding a
        // version.
        long v1 = client.registerSchemaIfNotExist("points", avro(V1));
        assertEquals(v1, client.registerSchemaIfNotExist("points", avro(V1)));
        try {
            // Under the subject's default BACKWARD strategy, BAD is refused, while V2 passes and
            // gets a new id.
            client.registerSchemaIfNotExist("points", avro(BAD));
            fail("a backward incompatible schema is refused");
        } catch (CompatibilityException expected) {
        }
        assertFalse(client.isCompatible("points", SchemaType.AVRO, BAD));
        assertTrue(client.isCompatible("points", SchemaType.AVRO, V2));
        long v2 = client.registerSchemaIfNotExist("points", avro(V2));
        assertNotEquals(v1, v2);

        assertTrue(client.getAllSubjects().contains("points"));
        // After V1 and V2, the subject holds versions 1 and 2. Id and version lookups agree both
        // ways: v2 maps to version 2, and version 2 maps back to v2.
        assertEquals(Arrays.asList(1, 2), client.getSchemaVersions("points"));
        assertEquals(V1, client.getSchemaById(v1).getContent());
        assertEquals(Integer.valueOf(2), client.getSubjectAndVersionBySchemaId(v2).getSecond());
        assertEquals(v2, client.getSchemaBySubjectAndVersion("points", 2).getUniqId());
        assertEquals(v1, client.searchSchema("points", V1).getUniqId());
        assertTrue(client.checkReadCompatible("points", SchemaType.AVRO, V2));
        assertEquals("points", client.getSchemaSummary("points").getSubject());

        assertEquals(CompatibilityStrategy.BACKWARD, client.getCompatibilityStrategy("points"));
        // updateCompatibilityStrategy returns the strategy now in force. After the change, BAD
        // counts as compatible.
        assertEquals(CompatibilityStrategy.ALWAYS_COMPATIBLE,
            client.updateCompatibilityStrategy("points", CompatibilityStrategy.ALWAYS_COMPATIBLE));
        assertTrue(client.isCompatible("points", SchemaType.AVRO, BAD));

        // Deleting version 1 returns that version number. Deleting the subject returns the
        // versions that remained, here only 2. Later lookups then throw SubjectNotExistException.
        assertEquals(1, client.deleteSchemaBySubjectAndVersion("points", 1));
        assertEquals(Arrays.asList(2), client.deleteSubject("points"));
        try {
            client.getSchemaVersions("points");
            fail("a deleted subject is gone");
        } catch (SubjectNotExistException expected) {
        }
    }

    @Test
    public void pojoMessagesTravelAsAvroWithTheirRegisteredSchema() throws Exception {
        // Registers the reflected Point schema under "shapes" so the builder's validator finds it
        // for that topic.
        client.registerSchemaIfNotExist("shapes", avro(ReflectData.get().getSchema(Point.class).toString()));
        OpenMetaBasedSchemaProvider provider = new OpenMetaBasedSchemaProvider(client);
        Point point = new Point();
        point.x = 3;
        point.y = 4;
        Message message = new MessageBuilderImpl<Point>(new SofaMQSchemaValidator(provider)).withTopic("shapes")
            .withValue(point).build();
        // The builder must store the schema's registry id, as a string, in the "__SCHEMA.ID"
        // system property.
        assertEquals(String.valueOf(client.searchSchema("shapes", ReflectData.get().getSchema(Point.class).toString())
            .getUniqId()), message.getSystemProperties("__SCHEMA.ID"));
        // Decoding with the same provider must return x=3 and y=4.
        Point read = new SpecificDecoder<Point>(Point.class, provider).decode(message);
        assertArrayEquals(new int[] { 3, 4 }, new int[] { read.x, read.y });

        // Nothing is registered under "circles", so a fresh provider refuses it.
        try {
            new MessageBuilderImpl<Point>(new SofaMQSchemaValidator(new OpenMetaBasedSchemaProvider(client)))
                .withTopic("circles").withValue(point).build();
            fail("a topic without the schema refuses the payload");
        } catch (ConfigurationException expected) {
        }
        try {
            // This provider has already resolved "shapes" and must still refuse "circles" rather
            // than reuse that id.
            new MessageBuilderImpl<Point>(new SofaMQSchemaValidator(provider)).withTopic("circles").withValue(point)
                .build();
            fail("the schema id found for one topic is not reused for another");
        } catch (ConfigurationException expected) {
        }
    }

    @Test
    public void writersAreCheckedAgainstTheSubjectsStrategyAndReadersAgainstEveryVersion() throws Exception {
        // "lines" holds only BAD and accepts anything as a new writer. Point therefore passes with
        // the false flag but fails with the true flag, because its x and y have no defaults and
        // cannot be read from BAD data.
        client.registerSchemaIfNotExist("lines", avro(BAD));
        client.updateCompatibilityStrategy("lines", CompatibilityStrategy.ALWAYS_COMPATIBLE);
        OpenMetaBasedSchemaProvider provider = new OpenMetaBasedSchemaProvider(client);
        assertTrue(provider.validateCompatibility("lines", Point.class, false));
        assertFalse(provider.validateCompatibility("lines", Point.class, true));
    }
}
