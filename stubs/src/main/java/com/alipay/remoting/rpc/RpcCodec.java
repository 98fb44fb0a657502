/* Stand-in for the remoting layer's wire format: length-prefixed frames carrying the command fields; content
 * goes through the custom serializer registered for its class, else protobuf bytes for protobuf messages and
 * Hessian 2 for the rest; a TR protocol frame's content goes through the TB remoting serialization. */
package com.alipay.remoting.rpc;

import com.alipay.remoting.CustomSerializer;
import com.alipay.remoting.CustomSerializerManager;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.InvokeFuture;
import com.alipay.remoting.exception.DeserializationException;
import com.alipay.remoting.exception.RemotingException;
import com.alipay.remoting.exception.SerializationException;
import com.alipay.remoting.rpc.exception.InvokeServerException;
import com.alipay.remoting.rpc.exception.InvokeTimeoutException;
import com.alipay.remoting.rpc.protocol.RpcRequestCommand;
import com.alipay.remoting.rpc.protocol.RpcResponseCommand;
import com.alipay.remoting.rpc.tr.util.InvokeContextUtil;
import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.SerializerFactory;
import com.taobao.remoting.serialize.SerializationUtil;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class RpcCodec {

    static final byte  REQUEST            = 1;

    static final byte  ONEWAY             = 2;

    static final byte  RESPONSE           = 3;

    public static final short SUCCESS            = 0;

    public static final short SERVER_EXCEPTION   = 1;

    public static final short NO_PROCESSOR       = 2;

    public static final short SERVER_SERIAL_FAIL = 3;

    public static final short SERVER_THREADPOOL_BUSY = 4;

    /* ---------------- frames ---------------- */

    static ByteBuf encode(ByteBufAllocator alloc, Object command) {
        // This frame layout is the stub's own, not the remoting library's RPC protocol. That
        // protocol opens with a protocol code byte and gives class and header short lengths, so a
        // real peer cannot read these frames.
        ByteBuf buf = alloc.buffer();
        byte[] clazz;
        byte[] header;
        byte[] content;
        if (command instanceof RequestCommand) {
            RequestCommand req = (RequestCommand) command;
            buf.writeByte(req.isOneway() ? ONEWAY : REQUEST);
            buf.writeBoolean(req.isTrProtocol());
            buf.writeInt(req.getId());
            buf.writeByte(req.getSerializer());
            buf.writeShort(0);
            buf.writeInt(req.getTimeout());
            clazz = req.getClazz();
            header = req.getHeader();
            content = req.getContent();
        } else {
            ResponseCommand resp = (ResponseCommand) command;
            buf.writeByte(RESPONSE);
            buf.writeBoolean(resp.isTrProtocol());
            buf.writeInt(resp.getId());
            buf.writeByte(resp.getSerializer());
            buf.writeShort(resp.getResponseStatus());
            buf.writeInt(0);
            clazz = resp.getClazz();
            header = resp.getHeader();
            content = resp.getContent();
        }
        writeBytes(buf, clazz);
        writeBytes(buf, header);
        writeBytes(buf, content);
        return buf;
    }

    private static void writeBytes(ByteBuf buf, byte[] bytes) {
        buf.writeInt(bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            buf.writeBytes(bytes);
        }
    }

    private static byte[] readBytes(ByteBuf buf) {
        int len = buf.readInt();
        if (len < 0) {
            return null;
        }
        byte[] bytes = new byte[len];
        buf.readBytes(bytes);
        return bytes;
    }

    static Object decode(ByteBuf buf) {
        byte type = buf.readByte();
        boolean trProtocol = buf.readBoolean();
        int id = buf.readInt();
        byte serializer = buf.readByte();
        short status = buf.readShort();
        int timeout = buf.readInt();
        byte[] clazz = readBytes(buf);
        byte[] header = readBytes(buf);
        byte[] content = readBytes(buf);
        if (type == RESPONSE) {
            RpcResponseCommand resp = new RpcResponseCommand();
            resp.setId(id);
            resp.setTrProtocol(trProtocol);
            resp.setSerializer(serializer);
            resp.setResponseStatus(status);
            resp.setClazz(clazz);
            resp.setHeader(header);
            resp.setContent(content);
            resp.setResponseClass(clazz == null ? null : new String(clazz, StandardCharsets.UTF_8));
            return resp;
        }
        RpcRequestCommand req = new RpcRequestCommand();
        req.setId(id);
        req.setTrProtocol(trProtocol);
        req.setOneway(type == ONEWAY);
        req.setSerializer(serializer);
        req.setTimeout(timeout);
        req.setClazz(clazz);
        req.setHeader(header);
        req.setContent(content);
        req.setRequestClass(clazz == null ? null : new String(clazz, StandardCharsets.UTF_8));
        return req;
    }

    /* ---------------- (de)serialization ---------------- */

    static void serializeRequest(RpcRequestCommand req, InvokeContext ctx) throws SerializationException {
        InvokeContextUtil.setInvokeContext(ctx);
        try {
            if (req.getRequestClass() != null) {
                req.setClazz(req.getRequestClass().getBytes(StandardCharsets.UTF_8));
            }
            CustomSerializer custom = CustomSerializerManager.getCustomSerializer(req.getRequestClass());
            // When no custom serializer takes the header, a Map header is written here as UTF
            // key/value pairs. The remoting library writes no header unless a custom serializer
            // does.
            if (custom == null || !custom.serializeHeader(req, ctx)) {
                if (req.getRequestHeader() instanceof Map) {
                    req.setHeader(encodeMap((Map<?, ?>) req.getRequestHeader()));
                }
            }
            if (req.isTrProtocol()) {
                req.setContent(toTr(req.getSerializer(), req.getRequestObject()));
            } else if (custom == null || !custom.serializeContent(req, ctx)) {
                req.setContent(toContent(req.getRequestObject()));
            }
        } finally {
            InvokeContextUtil.setInvokeContext(null);
        }
    }

    static void deserializeRequest(RpcRequestCommand req, InvokeContext ctx) throws DeserializationException {
        InvokeContextUtil.setInvokeContext(ctx);
        try {
            CustomSerializer custom = CustomSerializerManager.getCustomSerializer(req.getRequestClass());
            if (custom == null || !custom.deserializeHeader(req)) {
                if (req.getHeader() != null) {
                    req.setRequestHeader(decodeMap(req.getHeader()));
                }
            }
            if (req.isTrProtocol()) {
                req.setRequestObject(fromTr(req.getSerializer(), req.getRequestClass(), req.getContent()));
            } else if (custom == null || !custom.deserializeContent(req)) {
                req.setRequestObject(fromContent(req.getRequestClass(), req.getContent()));
            }
        } finally {
            InvokeContextUtil.setInvokeContext(null);
        }
    }

    static void serializeResponse(RpcResponseCommand resp, InvokeContext ctx) throws SerializationException {
        InvokeContextUtil.setInvokeContext(ctx);
        try {
            if (resp.getResponseClass() != null) {
                resp.setClazz(resp.getResponseClass().getBytes(StandardCharsets.UTF_8));
            }
            CustomSerializer custom = resp.getResponseStatus() == SUCCESS ? CustomSerializerManager
                .getCustomSerializer(resp.getResponseClass()) : null;
            if (custom != null) {
                custom.serializeHeader(resp);
            }
            if (resp.isTrProtocol() && resp.getResponseStatus() == SUCCESS) {
                resp.setContent(toTr(resp.getSerializer(), resp.getResponseObject()));
            } else if (custom == null || !custom.serializeContent(resp)) {
                resp.setContent(toContent(resp.getResponseObject()));
            }
        } finally {
            InvokeContextUtil.setInvokeContext(null);
        }
    }

    static void deserializeResponse(RpcResponseCommand resp, InvokeContext ctx) throws DeserializationException {
        InvokeContextUtil.setInvokeContext(ctx);
        try {
            CustomSerializer custom = resp.getResponseStatus() == SUCCESS ? CustomSerializerManager
                .getCustomSerializer(resp.getResponseClass()) : null;
            if (custom != null) {
                custom.deserializeHeader(resp, ctx);
            }
            if (resp.isTrProtocol() && resp.getResponseStatus() == SUCCESS) {
                resp.setResponseObject(fromTr(resp.getSerializer(), resp.getResponseClass(), resp.getContent()));
            } else if (custom == null || !custom.deserializeContent(resp, ctx)) {
                resp.setResponseObject(resp.getResponseStatus() == SUCCESS ? fromContent(
                    resp.getResponseClass(), resp.getContent()) : fromHessian(resp.getContent()));
            }
        } finally {
            InvokeContextUtil.setInvokeContext(null);
        }
    }

    /** TR protocol content: the TB remoting serialization of the object's class, the serializer as its protocol */
    static byte[] toTr(byte protocol, Object obj) throws SerializationException {
        try {
            return SerializationUtil.getCustom(obj.getClass().getName()).serialize(protocol, obj);
        } catch (Exception e) {
            throw new SerializationException(e.getMessage(), e);
        }
    }

    static Object fromTr(byte protocol, String className, byte[] bytes) throws DeserializationException {
        try {
            return SerializationUtil.getCustom(className).deserialize(protocol, bytes, 0);
        } catch (Exception e) {
            throw new DeserializationException(e.getMessage(), e);
        }
    }

    static byte[] toContent(Object obj) throws SerializationException {
        // A protobuf message goes out as its own bytes here. The remoting library's default
        // serializer sends every object through Hessian.
        if (obj instanceof com.google.protobuf.MessageLite) {
            return ((com.google.protobuf.MessageLite) obj).toByteArray();
        }
        return toHessian(obj);
    }

    static Object fromContent(String className, byte[] bytes) throws DeserializationException {
        if (className != null) {
            Class<?> clazz = null;
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                clazz = Class.forName(className, false, loader != null ? loader : RpcCodec.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                // not a class of this side: Hessian decides
            }
            if (clazz != null && com.google.protobuf.MessageLite.class.isAssignableFrom(clazz)) {
                try {
                    return clazz.getMethod("parseFrom", byte[].class).invoke(null,
                        (Object) (bytes == null ? new byte[0] : bytes));
                } catch (Exception e) {
                    throw new DeserializationException("Parse " + className + " failed", e);
                }
            }
        }
        return fromHessian(bytes);
    }

    private static SerializerFactory factory(ClassLoader loader) {
        SerializerFactory factory = new SerializerFactory(loader);
        // This lets objects through that do not implement Serializable. Hessian's
        // SerializerFactory rejects them by default, as in the remoting library's Hessian
        // serializer.
        factory.setAllowNonSerializable(true);
        return factory;
    }

    static byte[] toHessian(Object obj) throws SerializationException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Hessian2Output out = new Hessian2Output(bos);
            out.setSerializerFactory(factory(Thread.currentThread().getContextClassLoader()));
            out.writeObject(obj);
            out.close();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new SerializationException(e.getMessage(), e);
        }
    }

    static Object fromHessian(byte[] bytes) throws DeserializationException {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Hessian2Input in = new Hessian2Input(new ByteArrayInputStream(bytes));
            in.setSerializerFactory(factory(loader == null ? RpcCodec.class.getClassLoader() : loader));
            return in.readObject();
        } catch (IOException e) {
            throw new DeserializationException(e.getMessage(), e);
        }
    }

    static byte[] encodeMap(Map<?, ?> map) throws SerializationException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    out.writeUTF(String.valueOf(e.getKey()));
                    out.writeUTF(String.valueOf(e.getValue()));
                }
            }
            out.close();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new SerializationException(e.getMessage(), e);
        }
    }

    static Map<String, String> decodeMap(byte[] bytes) throws DeserializationException {
        Map<String, String> map = new LinkedHashMap<String, String>();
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

    /* ---------------- results ---------------- */

    static Object toResult(InvokeFuture future, RpcResponseCommand resp, String addr) throws RemotingException {
        if (resp == null) {
            if (future.getCause() instanceof RemotingException) {
                throw (RemotingException) future.getCause();
            }
            throw new RemotingException("No response from " + addr, future.getCause());
        }
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        if (future.getAppClassLoader() != null) {
            Thread.currentThread().setContextClassLoader(future.getAppClassLoader());
        }
        try {
            deserializeResponse(resp, future.getInvokeContext());
        } finally {
            Thread.currentThread().setContextClassLoader(old);
        }
        Object result = resp.getResponseObject();
        // Every failure status becomes InvokeServerException here. The remoting library picks the
        // exception by status, for example InvokeServerBusyException for a busy thread pool.
        if (resp.getResponseStatus() != SUCCESS) {
            String msg = "Server error from " + addr + ", status " + resp.getResponseStatus() + ": " + result;
            if (result instanceof Throwable) {
                throw new InvokeServerException(msg, (Throwable) result);
            }
            throw new InvokeServerException(msg);
        }
        return result;
    }

    static Object waitResult(InvokeFuture future, int timeoutMillis, String addr) throws RemotingException,
                                                                                   InterruptedException {
        RpcResponseCommand resp = future.waitResponse(timeoutMillis);
        if (resp == null && future.getCause() == null) {
            throw new InvokeTimeoutException("Invoke timeout after " + timeoutMillis + "ms, address " + addr);
        }
        return toResult(future, resp, addr);
    }
}
