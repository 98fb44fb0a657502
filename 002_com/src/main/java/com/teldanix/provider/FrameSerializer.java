/*
 * Serializes outgoing RPC requests and deserializes incoming RPC responses by calling, through
 * reflection, the protobuf-style toByteArray() and static parseFrom(byte[]) methods of the message
 * classes. Reflected Method objects are cached per class in the two maps held by protobufHelper,
 * so each class is looked up once and then reused. Request headers are built as a string map and
 * encoded with mapSerializer. Response headers, request deserialization and response serialization
 * are not handled here; those hooks return false.
 */
package com.teldanix.provider;

import com.alipay.remoting.CustomSerializer;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.exception.DeserializationException;
import com.alipay.remoting.exception.SerializationException;
import com.alipay.remoting.rpc.RequestCommand;
import com.alipay.remoting.rpc.ResponseCommand;
import com.alipay.remoting.rpc.protocol.RpcRequestCommand;
import com.alipay.remoting.rpc.protocol.RpcResponseCommand;
import com.alipay.sofa.rpc.codec.bolt.SimpleMapSerializer;
import com.alipay.sofa.rpc.common.utils.ClassUtils;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.teldanix.discovery.v2.PublishRequest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FrameSerializer implements CustomSerializer {

    /**
     * Holds the per-class caches of reflected toByteArray and parseFrom methods, which
     * serializeContent and deserializeContent read and fill.
     */
    private final FrameBufHelper protobufHelper = new FrameBufHelper();

    protected SimpleMapSerializer mapSerializer = new SimpleMapSerializer();

    /** The method name to generate the byte array */
    private static final String METHOD_TO_BYTE_ARRAY = "toByteArray";

    /** The method name to parse the byte array to object */
    private static final String METHOD_PARSE_FROM = "parseFrom";

    @Override
    public <T extends RequestCommand> boolean serializeHeader(T request, InvokeContext invokeContext) throws SerializationException {
        if (request instanceof RpcRequestCommand) {
            RpcRequestCommand requestCommand = (RpcRequestCommand) request;

            // write the header properties
            Map<String, String> header = new ConcurrentHashMap<>();
            header.put("content-type", PublishRequest.class.getSimpleName());
            Object requestObject = requestCommand.getRequestObject();
            if (requestObject instanceof PublishRequest) {
                header.put("host", ((PublishRequest) requestObject).getHost());
            }
            requestCommand.setHeader(mapSerializer.encode(header));
            return true;
        }

        return false;
    }

    /**
     * This and the next two header hooks return false, so this serializer does not handle those
     * cases.
     */
    @Override
    public <T extends ResponseCommand> boolean serializeHeader(T response) throws SerializationException {
        return false;
    }

    @Override
    public <T extends RequestCommand> boolean deserializeHeader(T request) throws DeserializationException {
        return false;
    }

    @Override
    public <T extends ResponseCommand> boolean deserializeHeader(T response, InvokeContext invokeContext) {
        return false;
    }

    /**
     * Turns the request object into bytes through its public no-argument toByteArray(). A failed
     * lookup becomes a SofaRpcException, and a failure during the call becomes a
     * SerializationException.
     */
    @Override
    public <T extends RequestCommand> boolean serializeContent(T request, InvokeContext invokeContext) throws SerializationException {
        if (request instanceof RpcRequestCommand) {
            RpcRequestCommand requestCommand = (RpcRequestCommand) request;
            Object requestObject = requestCommand.getRequestObject();
            Class clazz = requestObject.getClass();
            Method method = this.protobufHelper.toByteArrayMethodMap.get(clazz);
            // On a cache miss, the first request of a class looks up the method and stores it, so
            // later requests of that class skip getMethod.
            if (method == null) {
                try {
                    method = clazz.getMethod(METHOD_TO_BYTE_ARRAY);
                    method.setAccessible(true);
                    this.protobufHelper.toByteArrayMethodMap.put(clazz, method);
                } catch (Exception e) {
                    throw new SofaRpcException(0,
                            "Cannot found method " + clazz.getName() + "." + METHOD_TO_BYTE_ARRAY + "(), " +
                                    "please check the generated code.", e);
                }
            }
            try {
                byte[] bytes = (byte[]) method.invoke(requestObject);
                request.setContent(bytes);
            } catch (IllegalAccessException e) {
                throw new SerializationException("Error when invoke " + clazz.getName() + "." + METHOD_TO_BYTE_ARRAY + "().", e);
            } catch (InvocationTargetException e) {
                throw new SerializationException("Error when invoke " + clazz.getName() + "." + METHOD_TO_BYTE_ARRAY + "().", e);
            }
            return true;
        }
        return false;
    }

    @Override
    public <T extends ResponseCommand> boolean serializeContent(T response) throws SerializationException {
        return false;
    }

    @Override
    public <T extends RequestCommand> boolean deserializeContent(T request) throws DeserializationException {
        return false;
    }

    /**
     * Rebuilds the response object from its bytes using the static parseFrom(byte[]) of the class
     * named by the response command. Null or empty content returns false and sets no response
     * object.
     */
    @Override
    public <T extends ResponseCommand> boolean deserializeContent(T response, InvokeContext invokeContext) throws DeserializationException {
        if (response instanceof RpcResponseCommand) {
            RpcResponseCommand responseCommand = (RpcResponseCommand) response;
            byte[] content = responseCommand.getContent();
            if (content != null && content.length != 0) {
                Class clazz = null;
                clazz = ClassUtils.forName(responseCommand.getResponseClass());

                Method method = this.protobufHelper.parseFromMethodMap.get(clazz);
                if (method == null) {
                    try {
                        method = clazz.getMethod(METHOD_PARSE_FROM, byte[].class);
                        // A non-static parseFrom cannot be called with the null target used below,
                        // so it is rejected. This SofaRpcException is not a NoSuchMethodException,
                        // so it passes the catch below unchanged.
                        if (!Modifier.isStatic(method.getModifiers())) {
                            throw new SofaRpcException(160, "Cannot found static method " + clazz.getName() + "." + METHOD_PARSE_FROM
                                    + "(byte[]), please check the generated code");
                        }
                        method.setAccessible(true);
                        this.protobufHelper.parseFromMethodMap.put(clazz, method);
                    } catch (NoSuchMethodException e) {
                        throw new SofaRpcException(160, "Cannot found method " + clazz.getName() + "." + METHOD_PARSE_FROM +
                                "(byte[]), please check the generated code", e);
                    }
                }

                try {
                    // The null target works because the method was checked to be static before it
                    // was cached.
                    Object object = method.invoke(null, content);
                    responseCommand.setResponseObject(object);
                    return true;
                } catch (Exception e) {
                    throw new SofaRpcException(160,
                            "Error when invoke " + clazz.getName() + "." + METHOD_PARSE_FROM + "(byte[]).", e);
                }
            } else {
                return false;
            }
        }
        return false;
    }

}
