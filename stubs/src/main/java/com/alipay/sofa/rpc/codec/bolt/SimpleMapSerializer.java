/* Stand-in for the RPC core's header codec: a string map as pairs of UTF strings (the same layout the remoting
 * stand-in reads for headers). */
package com.alipay.sofa.rpc.codec.bolt;

import com.alipay.remoting.exception.DeserializationException;
import com.alipay.remoting.exception.SerializationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SimpleMapSerializer {

    public byte[] encode(Map<String, String> map) throws SerializationException {
        if (map == null || map.isEmpty()) {
            return null;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            for (Map.Entry<String, String> e : map.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    // Each string is written with writeUTF and its two-byte length in this stub,
                    // unlike the RPC core's codec, which writes a four-byte length before the
                    // UTF-8 bytes.
                    out.writeUTF(e.getKey());
                    out.writeUTF(e.getValue());
                }
            }
            out.close();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new SerializationException(e.getMessage(), e);
        }
    }

    public Map<String, String> decode(byte[] bytes) throws DeserializationException {
        Map<String, String> map = new HashMap<String, String>();
        if (bytes == null || bytes.length == 0) {
            return map;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            while (in.available() > 0) {
                map.put(in.readUTF(), in.readUTF());
            }
        } catch (IOException e) {
            throw new DeserializationException(e.getMessage(), e);
        }
        return map;
    }
}
