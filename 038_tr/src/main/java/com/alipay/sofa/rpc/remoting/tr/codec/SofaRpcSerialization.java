/*
 * Serializes TR remoting commands with Hessian 2 through the remoting layer's custom-serializer
 * hooks. serializeHeader stores a start time in a thread-local and gives a SofaRequest that has no
 * header a "service" entry. serializeContent then writes the request followed by each argument,
 * and its finally clears that start time, so the two steps are expected in that order on one
 * thread. Responses are always written with serializerFactory, but they are read with the factory
 * that genericSerializeRequest picks from the invoke context. Reading requests and the other
 * header hooks return false, which leaves them to the remoting layer, and subclasses fill both
 * factories in init.
 */
package com.alipay.sofa.rpc.remoting.tr.codec;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.tracer.RpcTracer;
import com.alipay.remoting.CustomSerializer;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.exception.DeserializationException;
import com.alipay.remoting.exception.SerializationException;
import com.alipay.remoting.rpc.RequestCommand;
import com.alipay.remoting.rpc.ResponseCommand;
import com.alipay.remoting.rpc.protocol.RpcRequestCommand;
import com.alipay.remoting.rpc.protocol.RpcResponseCommand;
import com.alipay.sofa.rpc.core.enums.SerializeFactoryType;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.SerializerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Remoting-layer serializer of TR calls in Hessian 2: a request is written as the request object
 * followed by its arguments, a response as its object. Generic calls read responses without
 * their classes. Subclasses set the serializer factories in init.
 */
public abstract class SofaRpcSerialization implements CustomSerializer {

    protected static final RpcTracer rpcTracer      = TracerFactory.getRpcTracer();

    /**
     * Per-thread start time, set in serializeHeader and removed by endSerializeRequest; because it
     * is thread-local, the elapsed time is only measured when header and content of one request
     * are serialized on the same thread.
     */
    private static final ThreadLocal<Long> SERIALIZE_START = new ThreadLocal<Long>();

    /**
     * Used for calls whose classes exist on every side; it is also the only factory used to write
     * responses and the one registered with the cache cleaner.
     */
    protected SerializerFactory      serializerFactory;

    /**
     * Used only when genericSerializeRequest reports a generic call; it is never registered with
     * the cache cleaner.
     */
    protected SerializerFactory      genericSerializerFactory;

    public SofaRpcSerialization() {
        // init runs first because registration reads serializerFactory. Since it runs inside the
        // superclass constructor, before the subclass's own field initializers, init must not rely
        // on them.
        init();
        SofaSerializerFactorySerializerCacheCleaner.registerSerializerFactory(serializerFactory);
    }

    public abstract void init();

    @Override
    public <T extends RequestCommand> boolean serializeHeader(T request,
                                                              InvokeContext invokeContext)
                                                                                          throws SerializationException {
        // The start is stored in the header step so the elapsed time covers both header and
        // content; serializeContent's finally removes it.
        SERIALIZE_START.set(System.currentTimeMillis());
        if (request instanceof RpcRequestCommand) {
            RpcRequestCommand command = (RpcRequestCommand) request;
            String service = getTargetServiceName(command.getRequestObject());
            // An existing header is kept as it is; only a request with a non-null service name and
            // no header gets a new map holding just the service entry.
            if (service != null && command.getRequestHeader() == null) {
                Map<String, String> header = new HashMap<String, String>();
                header.put("service", service);
                command.setRequestHeader(header);
            }
        }
        // the remoting layer writes the header map
        return false;
    }

    /**
     * The unique name of the service a request calls, which the server reads from the header to
     * pick the application's class loader and thread pool.
     */
    protected String getTargetServiceName(Object request) {
        // Any request object other than a SofaRequest yields null, so serializeHeader adds no
        // header for it.
        return request instanceof SofaRequest ? ((SofaRequest) request)
            .getTargetServiceUniqueName() : null;
    }

    @Override
    public <T extends ResponseCommand> boolean serializeHeader(T response)
                                                                          throws SerializationException {
        // The header hooks here and below return false, leaving those steps to the remoting
        // layer's default handling.
        return false;
    }

    @Override
    public <T extends RequestCommand> boolean deserializeHeader(T request)
                                                                          throws DeserializationException {
        return false;
    }

    @Override
    public <T extends ResponseCommand> boolean deserializeHeader(T response,
                                                                 InvokeContext invokeContext)
                                                                                             throws DeserializationException {
        return false;
    }

    @Override
    public <Request extends RequestCommand> boolean serializeContent(Request request,
                                                                     InvokeContext invokeContext)
                                                                                                 throws SerializationException {
        // Anything other than an RpcRequestCommand carrying a SofaRequest returns false before the
        // try, so endSerializeRequest is not reached for it.
        if (!(request instanceof RpcRequestCommand)
            || !(((RpcRequestCommand) request).getRequestObject() instanceof SofaRequest)) {
            return false;
        }
        SofaRequest sofaRequest = (SofaRequest) ((RpcRequestCommand) request).getRequestObject();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Hessian2Output output = new Hessian2Output(bytes);
            // A context holding a SerializeFactoryType code other than ALL_SOFA_SERIALIZER's
            // selects genericSerializerFactory; no context, or no code, selects serializerFactory.
            output.setSerializerFactory(genericSerializeRequest(invokeContext) ? genericSerializerFactory
                : serializerFactory);
            // The request object goes first and each argument follows as its own Hessian object in
            // array order, so a reader must read one request and then one object per argument; a
            // null args array writes the request alone.
            output.writeObject(sofaRequest);
            Object[] args = sofaRequest.getMethodArgs();
            if (args != null) {
                for (Object arg : args) {
                    output.writeObject(arg);
                }
            }
            // close flushes Hessian's buffer into the byte stream, so the bytes are taken only
            // afterwards.
            output.close();
            request.setContent(bytes.toByteArray());
            return true;
        } catch (IOException e) {
            throw new SerializationException(e.getMessage(), e);
        } finally {
            // Runs on success and on IOException alike so the thread-local start is removed; the
            // elapsed value it returns is dropped here.
            endSerializeRequest();
        }
    }

    @Override
    public <Response extends ResponseCommand> boolean serializeContent(Response response)
                                                                                      throws SerializationException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Hessian2Output output = new Hessian2Output(bytes);
            output.setSerializerFactory(serializerFactory);
            // The response must be an RpcResponseCommand, since the cast has no check; it is
            // written with serializerFactory whether or not the call is generic.
            output.writeObject(((RpcResponseCommand) response).getResponseObject());
            output.close();
            response.setContent(bytes.toByteArray());
            return true;
        } catch (IOException e) {
            throw new SerializationException(e.getMessage(), e);
        }
    }

    @Override
    public <Request extends RequestCommand> boolean deserializeContent(Request request)
                                                                                       throws DeserializationException {
        // Request content is never read here; returning false leaves it to the remoting layer or
        // to a subclass that overrides this.
        return false;
    }

    @Override
    public <Response extends ResponseCommand> boolean deserializeContent(Response response,
                                                                         InvokeContext invokeContext)
                                                                                                     throws DeserializationException {
        try {
            // Reads exactly one object, matching the single write in the response serializer. The
            // factory rule is the same as for requests, so a generic call can read a response
            // whose classes the caller lacks.
            Hessian2Input input = new Hessian2Input(new ByteArrayInputStream(response.getContent()));
            input.setSerializerFactory(genericSerializeRequest(invokeContext) ? genericSerializerFactory
                : serializerFactory);
            ((RpcResponseCommand) response).setResponseObject(input.readObject());
            input.close();
            return true;
        } catch (IOException e) {
            throw new DeserializationException(e.getMessage(), e);
        }
    }

    /**
     * A call is generic unless its invoke context says every side has the classes.
     */
    protected boolean genericSerializeRequest(InvokeContext invokeContext) {
        // A missing context means a normal call that uses serializerFactory.
        if (invokeContext == null) {
            return false;
        }
        Object serializeType = invokeContext.get("SerializeFactoryType");
        // Only a present code that differs from ALL_SOFA_SERIALIZER's counts as generic; the
        // stored value must be an Integer, or the cast throws ClassCastException.
        return serializeType != null
               && (Integer) serializeType != SerializeFactoryType.ALL_SOFA_SERIALIZER.getCode();
    }

    /**
     * Milliseconds since the request's serialization began.
     */
    protected int endSerializeRequest() {
        Long start = SERIALIZE_START.get();
        // The entry is removed before the result is computed, so the thread keeps no start time
        // even when none was stored.
        SERIALIZE_START.remove();
        // With no stored start the result is 0; otherwise it is the elapsed milliseconds narrowed
        // to int, for example 15 for a start made 15 ms earlier.
        return start == null ? 0 : (int) (System.currentTimeMillis() - start);
    }

    /**
     * The classes of the argument type names, primitives included, through the app's loader.
     */
    protected void generateArgTypes(String[] sig, Class<?>[] classSig, ClassLoader appClassLoader)
                                                                                                 throws IOException {
        // classSig must be at least as long as sig. Slots are filled in order, and the first name
        // that cannot be loaded throws an IOException, leaving the later slots unset.
        for (int i = 0; i < sig.length; i++) {
            try {
                // Primitive names are tried first because Class.forName does not resolve them; for
                // example ["int", "java.lang.String"] gives int.class, then String.class loaded
                // through appClassLoader.
                classSig[i] = primitive(sig[i]);
                if (classSig[i] == null) {
                    // Passing true initializes the class as it is loaded.
                    classSig[i] = Class.forName(sig[i], true, appClassLoader);
                }
            } catch (ClassNotFoundException e) {
                throw new IOException("class of argument not found: " + sig[i], e);
            }
        }
    }

    private static Class<?> primitive(String name) {
        // Names must match getName exactly, so "int" maps to int.class but "Integer" does not;
        // "void" is matched as well.
        for (Class<?> type : new Class<?>[] { boolean.class, byte.class, char.class, short.class,
                int.class, long.class, float.class, double.class, void.class }) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
