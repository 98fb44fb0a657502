/* Stand-in for the serialization registry of the TB remoting client: custom serializations by class name, Hessian otherwise. */
package com.taobao.remoting.serialize;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.HessianOutput;
import com.taobao.remoting.locale.LogResources;
import com.taobao.remoting.serialize.impl.hessian.HessianInputFix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SerializationUtil {

    private static final Map<String, CustomSerialization<?>> CUSTOMS = new ConcurrentHashMap<String, CustomSerialization<?>>();

    private static final CustomSerialization<Object>         DEFAULT = new CustomSerialization<Object>() {
        @Override
        public byte[] serialize(byte protocol, Object obj) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (protocol == 1) {
                HessianOutput output = new HessianOutput(out);
                output.writeObject(obj);
                output.flush();
            } else if (protocol == 4) {
                Hessian2Output output = new Hessian2Output(out);
                output.writeObject(obj);
                output.flush();
            } else {
                throw new IllegalArgumentException(LogResources.getLog("invalidSerializeType",
                    new Object[] { protocol }));
            }
            return out.toByteArray();
        }

        @Override
        public Object deserialize(byte protocol, byte[] bytes, int idx) throws IOException {
            ByteArrayInputStream in = new ByteArrayInputStream(bytes, idx, bytes.length - idx);
            if (protocol == 1) {
                return new HessianInputFix(in).readObject();
            } else if (protocol == 4) {
                return new Hessian2Input(in).readObject();
            }
            throw new IllegalArgumentException(LogResources.getLog("invalidSerializeType",
                new Object[] { protocol }));
        }
    };

    public static void registerCustom(String className, CustomSerialization<?> serialization) {
        CUSTOMS.put(className, serialization);
    }

    @SuppressWarnings("unchecked")
    public static <T> CustomSerialization<T> getDefaultSerialization() {
        return (CustomSerialization<T>) DEFAULT;
    }

    @SuppressWarnings("unchecked")
    public static <T> CustomSerialization<T> getCustom(String className) {
        CustomSerialization<?> custom = CUSTOMS.get(className);
        return (CustomSerialization<T>) (custom != null ? custom : DEFAULT);
    }
}
