/*
 * Turns an HSFRequest into bytes and back, selected by a protocol byte, with Hessian (1) or
 * Hessian2 (4) streams bound to a serializer factory built on a supplied class loader. Writing
 * puts the request object first, then each method argument as its own object in the same stream.
 * Reading reverses that order: it reads the request, resolves each argument signature string to a
 * Class, then reads each argument with that class as the expected type while the thread context
 * loader is switched to the supplied one. Protocols 2 and 3 are rejected on read, and any other
 * unknown value is rejected as unrecognised.
 */
package com.alipay.sofa.rpc.remoting.tr.reliable;

import com.caucho.hessian.io.AbstractHessianInput;
import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.HessianOutput;
import com.taobao.hsf.domain.HSFRequest;
import com.taobao.remoting.serialize.CustomSerialization;
import com.taobao.remoting.serialize.impl.hessian.AliEnumSerializerFactory;
import com.taobao.remoting.serialize.impl.hessian.HessianInputFix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 请求消息，序列化和反序列化
 */
public class ApplicationRequestSerialization implements CustomSerialization<HSFRequest> {
    private static final Logger        LOGGER                       = LoggerFactory.getLogger(ApplicationRequestSerialization.class
                                                                        .getName());

    /**
     * Used for argument classes that are neither primitive nor JDK types, and set as the context
     * loader while the arguments are read.
     */
    private ClassLoader                thisClassLoader              = null;

    private HessianSerializerFactory   serializerFactory            = null;

    /**
     * The factory is built from the same loader with the enum serializer factory added, and every
     * Hessian stream this instance creates shares it.
     */
    public ApplicationRequestSerialization(ClassLoader thisClassLoader) {
        this.thisClassLoader = thisClassLoader;
        serializerFactory = new HessianSerializerFactory(thisClassLoader);
        serializerFactory.addFactory(new AliEnumSerializerFactory());
    }

    @Override
    public byte[] serialize(byte protocol, HSFRequest hsfRequest) throws IOException {

        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        // Every protocol value except 1 and 4 reaches this branch on write, including 2 and 3,
        // which deserialize refuses.
        if (1 != protocol && 4 != protocol) {
            // any protocol other than hessian1/hessian2 uses java serialization
            ObjectOutputStream oos = new ObjectOutputStream(byteBuffer);
            oos.writeObject(hsfRequest);
            Object[] args = hsfRequest.getMethodArgs();
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    oos.writeObject(args[i]);
                }
            }
            return byteBuffer.toByteArray();
        } else {
            // request object followed by each method argument
            AbstractHessianOutput hessianOutput = null;
            // Here the protocol is either 1 or 4, so exactly one of the two blocks assigns
            // hessianOutput.
            if (1 == protocol) {
                hessianOutput = new HessianOutput(byteBuffer);
                hessianOutput.setSerializerFactory(serializerFactory);
            }
            if (4 == protocol) {
                hessianOutput = new Hessian2Output(byteBuffer);
                hessianOutput.setSerializerFactory(serializerFactory);
            }
            Object[] args = hsfRequest.getMethodArgs();
            hessianOutput.writeObject(hsfRequest);
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    hessianOutput.writeObject(args[i]);
                }
            }
            // Pushes any output still held by the Hessian writer into byteBuffer before the array
            // is taken.
            hessianOutput.flush();
            return byteBuffer.toByteArray();
        }
    }

    @Override
    public HSFRequest deserialize(byte protocol, byte[] bytes, int idx) throws IOException {
        // Protocols 2 and 3 fail before any byte is read.
        if (2 == protocol || 3 == protocol) {
            throw new IllegalArgumentException("由于安全问题, CloudEngine 4.3.1.2开始不再支持Java序列化及TOP协议序列化");
        }
        if (1 == protocol
            || 4 == protocol) {
            // Bytes before idx, such as a header, are skipped. For example, a 100-byte array with
            // idx 12 yields an 88-byte stream.
            ByteArrayInputStream input = new ByteArrayInputStream(bytes, idx, (bytes.length - idx));
            AbstractHessianInput hessianInput = null;
            if (1 == protocol) {
                hessianInput = new HessianInputFix(input);
                hessianInput.setSerializerFactory(serializerFactory);
            }
            if (4 == protocol) {
                hessianInput = new Hessian2Input(input);
                hessianInput.setSerializerFactory(serializerFactory);
            }
            // The request is read first, to mirror the write order, and its signature array sets
            // how many argument objects follow in the stream.
            HSFRequest request = (HSFRequest) hessianInput.readObject();
            String[] sig = request.getMethodArgSigs();
            Object[] args = new Object[sig.length];
            Class<?>[] classSig = new Class<?>[sig.length];
            // resolve the class of method parameter
            for (int x = 0; x < sig.length; x++) {
                // Resolution tries primitive keywords, then java./javax./sun. names, then
                // thisClassLoader. For example, "int" gives int.class, "java.lang.String" is
                // loaded by name, and any other class name goes to thisClassLoader.
                Class<?> signature = getPrimitiveType(sig[x]);
                if (signature != null) { // primitive type
                    classSig[x] = signature;
                } else {
                    // JDK basic class
                    try {
                        signature = getJdkType(sig[x]);
                    } catch (ClassNotFoundException e) {
                        // A JDK-prefixed name that cannot be found falls through to
                        // thisClassLoader instead of failing here.
                        signature = null;
                    }

                    if (signature != null) {
                        classSig[x] = signature;
                    } else {
                        try {
                            // 使用指定的ClassLoader加载参数类型
                            classSig[x] = Class.forName(sig[x], true, thisClassLoader);
                        } catch (ClassNotFoundException e) {
                            LOGGER.error(sig[x] + " can't find class, ", e);
                            // A missing class becomes an IOException that names the signature, so
                            // the whole request fails.
                            throw new IOException("sig[x] " + sig[x] + " class not found ");
                        }

                    }
                    if (classSig[x] == null) {
                        throw new IOException("sig[x] " + sig[x] + " class not found ");
                    }
                }
            }

            // The previous context loader is restored in finally, so the calling thread gets its
            // own loader back even when reading an argument throws.
            ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                // 反序列化参数时切换到指定的ClassLoader
                Thread.currentThread().setContextClassLoader(thisClassLoader);
                for (int i = 0; i < request.getMethodArgSigs().length; i++) {
                    // Arguments are read in signature order, each with its resolved class given as
                    // the expected type.
                    args[i] = hessianInput.readObject(classSig[i]);
                }
            } finally {
                Thread.currentThread().setContextClassLoader(oldClassLoader);
            }
            request.setMethodArgs(args);
            return request;
        } else {
            //不可认的序列化协议"
            throw new IllegalArgumentException("不可识别的序列化协议: " + protocol);
        }
    }

    /**
     * Matches Java primitive keywords exactly and with case, including void. Any other name, such
     * as "Integer", returns null.
     */
    private Class<?> getPrimitiveType(String name) {
        if (name.equals("byte"))
            return byte.class;
        if (name.equals("short"))
            return short.class;
        if (name.equals("int"))
            return int.class;
        if (name.equals("long"))
            return long.class;
        if (name.equals("char"))
            return char.class;
        if (name.equals("float"))
            return float.class;
        if (name.equals("double"))
            return double.class;
        if (name.equals("boolean"))
            return boolean.class;
        if (name.equals("void"))
            return void.class;
        return null;
    }

    /**
     * Loads java./javax./sun. classes with the default class loader; returns null for other names.
     */
    private Class<?> getJdkType(String name) throws ClassNotFoundException {
        // Class.forName(String) loads with the loader that defined this class, not with
        // thisClassLoader.
        if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("sun.")) {
            return Class.forName(name);
        }
        return null;
    }
}
