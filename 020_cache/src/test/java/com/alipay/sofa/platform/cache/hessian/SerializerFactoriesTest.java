/*
 * Adds both custom factories to one Hessian SerializerFactory and round-trips through it. An
 * enumeration constant and an OperationRole array go through Hessian 2, then a constant through
 * Hessian 1, whose map form takes the other branch of AliEnumSerializer. It then checks that the
 * XStream convertor restores a map and a byte array, and that the Deal and ConfigServer mains
 * return without throwing.
 */
package com.alipay.sofa.platform.cache.hessian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alibaba.common.lang.enumeration.Enum;
import com.alipay.common.lang.security.OperationRole;
import com.alipay.sofa.platform.cache.center.CenterOperator;
import com.alipay.sofa.platform.cache.data.XstreamConvertor;
import com.alipay.sofa.platform.cache.exception.Deal;
import com.alipay.sofa.platform.cache.mgt.mbean.ConfigServer;
import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.HessianInput;
import com.caucho.hessian.io.HessianOutput;
import com.caucho.hessian.io.SerializerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The Hessian factories (both protocol versions), the XStream convertor and the two empty mains.
 */
public class SerializerFactoriesTest {

    /**
     * The constants are public static fields of their own type, which is what AliEnumDeserializer
     * scans to find them.
     */
    public static class Level extends Enum {
        public static final Level LOW  = new Level("LOW");
        public static final Level HIGH = new Level("HIGH");

        private Level(String name) {
            super(name);
        }
    }

    /**
     * A public field, so the content of the deserialized array element can be checked directly.
     */
    public static class Role implements OperationRole {
        public String name;
    }

    @Test
    public void hessianFactoriesAndConvertorRoundTrip() throws Exception {
        SerializerFactory factory = new SerializerFactory();
        factory.addFactory(new AliEnumSerializerFactory());
        factory.addFactory(new OperationRoleSerializerFactory());
        Role role = new Role();
        role.name = "auditor";

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Hessian2Output out2 = new Hessian2Output(bytes);
        out2.setSerializerFactory(factory);
        // The two objects are read back in the order they were written.
        out2.writeObject(Level.HIGH);
        out2.writeObject(new Role[] { role });
        out2.close();
        Hessian2Input in2 = new Hessian2Input(new ByteArrayInputStream(bytes.toByteArray()));
        in2.setSerializerFactory(factory);
        // assertSame, because the deserializer must hand back the existing constant and not a
        // copy.
        assertSame(Level.HIGH, in2.readObject());
        assertEquals("auditor", ((Role[]) in2.readObject())[0].name);

        bytes = new ByteArrayOutputStream();
        HessianOutput out1 = new HessianOutput(bytes);
        out1.setSerializerFactory(factory);
        out1.writeObject(Level.LOW);
        HessianInput in1 = new HessianInput(new ByteArrayInputStream(bytes.toByteArray()));
        in1.setSerializerFactory(factory);
        assertSame(Level.LOW, in1.readObject());

        XstreamConvertor convertor = new XstreamConvertor();
        Map<String, Integer> value = new HashMap<String, Integer>();
        value.put("a", 1);
        // The map goes through the subclass writeObject and readObject, and equals compares its
        // entries.
        assertEquals(value, convertor.bytes2Object(convertor.convertData(value)));
        // A byte array takes the raw path and comes back as a byte array.
        assertArrayEquals(new byte[] { 1, 2 }, (byte[]) convertor.bytes2Object(convertor
            .convertData(new byte[] { 1, 2 })));

        // These mains pass only if they return without throwing.
        Deal.main(new String[0]);
        ConfigServer.main(new String[0]);
    }
}
