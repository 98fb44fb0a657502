/*
 * Sends an RPC call as a reliable asynchronous message rather than waiting on a remote reply.
 * invoke converts the request, serializes any transaction invoke context into it, and then
 * serializes the request itself with protocol 4. It builds a BytesMessage whose group, topic,
 * timeout and zone property come from the service metadata and the tracer context. The message
 * goes to a per-service sender bean taken from a map shared through DataStoreService, and the
 * async method's sync-tx flag picks the transactional or plain send. A failed send becomes a
 * SofaRpcException; a successful one returns a response holding the method's default return value.
 */
package com.alipay.sofa.rpc.remoting.tr.reliable;

import com.alipay.common.event.tbnotify.client.NotifyManagerBeanEx;
import com.alipay.common.tracer.PenAttrKeyEnum;
import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.AbstractLogContext;
import com.alipay.common.tracer.tracer.RpcTracer;
import com.alipay.sofa.rpc.core.DataStoreService;
import com.alipay.sofa.rpc.core.context.AsyncMethodSpecial;
import com.alipay.sofa.rpc.core.context.MethodSpecial;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.enums.SerializeFactoryType;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.RequestBase;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.core.util.ReflectionUtil;
import com.alipay.sofa.rpc.remoting.spi.RpcUrl;
import com.alipay.sofa.rpc.remoting.tr.invoke.AlipayAbstractInvokeService;
import com.alipay.sofa.service.hsf.service.SofaHSFRequest;
import com.alipay.sofa.service.hsf.tbremoting.invoke.reliable.syntx.SofaReliableContext;
import com.alipay.sofa.service.metadata.AlipayAsyncMethodSpecial;
import com.alipay.sofa.service.metadata.SofaServiceMetadata;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.taobao.hsf.domain.HSFRequest;
import com.taobao.notify.message.BytesMessage;
import com.taobao.notify.remotingclient.SendResult;
import com.taobao.remoting.serialize.CustomSerialization;
import com.taobao.remoting.serialize.SerializationUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

@Singleton
public class ReliableInvokeComponent extends AlipayAbstractInvokeService {

    private Logger LOGGER = LoggerFactory.getLogger(ReliableInvokeComponent.class);

    /**
     * Key returned by getKey for this invoke mode.
     */
    public static final String INVOKE_RELIABLE                   = "reliable";

    public static final String COMPONENT_NAME                    = "_$_NOTIFY#";

    /**
     * Together with COMPONENT_NAME, this locates the map of sender beans in DataStoreService;
     * invoke looks it up by service unique name, a colon and the reliable group prefix.
     */
    public static final String NOTIFYMANAGERBEAN_STORE_KEY       = "_beans";

    /** 高级别消息队列 */
    private static final String TOPIC_HIGH_LEVEL                 = "HSF_HIGH";

    /** 普通级别消息队列 */
    private static final String TOPIC_NORMAL_LEVEL               = "HSF";

    /** 低级别消息队列 */
    private static final String TOPIC_LOW_LEVEL                  = "HSF_LOW";

    /**
     * Injected by Guice; invoke reads the shared sender-bean map from it on every call.
     */
    @Inject
    private DataStoreService    dataStoreService                 = null;

    /**
     * 可靠异步调用
     * @param requestBase sofa请求
     * @param metadata 提供服务元数据
     * @param rpcUrl 该请求所指向的url
     * @param timeout 调用超时时间
     * @return 执行结果
     */
    @Override
    public SofaResponse invoke(RequestBase requestBase, ServiceMetadata metadata, RpcUrl rpcUrl,
                               int timeout) throws SofaRpcException {

        // =========================== 获取BytesMessage
        HSFRequest request = convertRequest((SofaRequest) requestBase, metadata);
        byte[] requestBytes = null;
        String serviceName = metadata.getUniqueName();

        Map<String, NotifyManagerBeanEx> serviceNotifyManagerBeans = (Map<String, NotifyManagerBeanEx>) dataStoreService
            .get(COMPONENT_NAME, NOTIFYMANAGERBEAN_STORE_KEY);

        // Derived from a hash of the service unique name, so every call to one service carries the
        // same message type, which is also part of the group id.
        String messageType = UniqId.getInstance().hashString(serviceName);
        BytesMessage message = new BytesMessage();

        // 序列化协议 (Hessian2)
        byte serializeProtocol = 4;

        // Here it only decides whether the invoke context is attached; the same method entry is
        // fetched again later as funcDesc to choose the send mode.
        AsyncMethodSpecial asynMethod = metadata.getAsyncMethodSpecial(request.getMethodName());
        AlipayAsyncMethodSpecial asynMethodEx = null;

        if (asynMethod instanceof AlipayAsyncMethodSpecial) {
            asynMethodEx = (AlipayAsyncMethodSpecial) asynMethod;
        }

        // The context is attached only for a reliable-callback request or a sync-tx method, and a
        // null context leaves the request without one.
        if (request.isNeedReliableCallback()
            || (asynMethodEx != null && asynMethodEx.isSyncTx())) {
            Serializable invokeContext = SofaReliableContext.getInvokeContext(true);
            if (invokeContext != null) {
                try {
                    request.setInvokeContext(serialize(serializeProtocol, invokeContext));
                } catch (IOException e) {
                    throw new SofaRpcException("执行可靠异步调用时序列化调用上下文错误", e);
                }
            }
        }

        // This runs after the context is set, so the context travels inside the request bytes.
        try {
            requestBytes = serialize(serializeProtocol, request);
        } catch (IOException e) {
            throw new SofaRpcException("执行可靠异步调用时序列化请求对象错误", e);
        }
        // Records the protocol byte so the receiver knows how to decode the body.
        message.setByteProperty("_SERIALIZETYPE", serializeProtocol);
        message.setMessageType(messageType);
        // The prefix stays empty unless the metadata is a SofaServiceMetadata with a non-empty
        // reliable group id. It is prepended to the group id and appended to the bean lookup key.
        String prefix = "";
        if (metadata instanceof SofaServiceMetadata) {
            String groupId = ((SofaServiceMetadata) metadata).getReliableGroupId();
            if (!Strings.isNullOrEmpty(groupId)) {
                prefix = groupId;
            }
        }

        // 上下文透传
        RpcTracer rpcTracer = TracerFactory.getRpcTracer();
        AbstractLogContext abstractLogContext = rpcTracer.getLogContext();

        // The load-test uid is copied only when the tracer has a log context and the value is
        // non-empty.
        if (abstractLogContext != null) {
            String zoneUid = (String) abstractLogContext
                .getPenetrateAttribute(PenAttrKeyEnum.LOAD_TEST_UID);
            if (StringUtils.hasLength(zoneUid)) {
                message.setStringProperty("zoneUid", zoneUid);
            }
        }

        // For example, quality "5" selects the normal topic, and a missing quality selects the
        // high one.
        String msgQuality = parseQuality(metadata.getProperty("quality"));

        // For example, prefix "g1" with message type T gives the group "g1T#SENDER".
        message.setGroupId(prefix + messageType + "#SENDER");
        message.setTopic(msgQuality);
        message.setBody(requestBytes);

        String methodName = request.getMethodName();

        AsyncMethodSpecial funcDesc = metadata.getAsyncMethodSpecial(methodName);
        MethodSpecial special = metadata.getMethodSpecial(methodName);

        // A MethodSpecial takes precedence even when its timeout is not positive. In that case the
        // message keeps its own default and _TIMEOUT is not consulted. A non-numeric _TIMEOUT
        // throws NumberFormatException.
        if (special != null) {
            if (special.getTimeout() > 0) {
                message.setPostTimeout((int) special.getTimeout());
            }
        } else {
            String metadataTimeout = (String) metadata.getProperty("_TIMEOUT");
            if (null != metadataTimeout) {
                int tout = Integer.parseInt(metadataTimeout);
                if (tout > 0) {
                    message.setPostTimeout(tout);
                }
            }

        }

        // For example, service "S" with an empty prefix is looked up as "S:".
        String serviceNameEx = serviceName + ":" + prefix;
        NotifyManagerBeanEx notifyManager = serviceNotifyManagerBeans.get(serviceNameEx);

        // The tracer's client-send point is recorded just before the message is handed to the
        // sender.
        TracerFactory.getRpcTracer().clientSend();

        SofaHSFRequest.setCompatibleInvokeId(request);

        SendResult result;
        // A sync-tx method sends within a transaction; every other method, including one with no
        // async entry, sends without one.
        if (funcDesc instanceof AlipayAsyncMethodSpecial
            && ((AlipayAsyncMethodSpecial) funcDesc).isSyncTx()) {
            result = notifyManager.sendMessageTx(message);
        } else {
            result = notifyManager.sendMessageNoTx(message);
        }

        // A null result and an unsuccessful result give different messages, and only the latter
        // carries the sender's runtime exception as the cause.
        if (result == null || !result.isSuccess()) {
            if (result == null) {
                throw new SofaRpcException("可靠异步调用失败，所调用的目标服务为：" + serviceName
                                           + "，错误的原因为：result == null");
            } else {
                throw new SofaRpcException("可靠异步调用失败，所调用的目标服务为：" + serviceName + "，错误的原因为："
                                           + result.getErrorMessage(), result.getRuntimeException());
            }
        } else {
            // Debug line format: [service,method,messageType,prefix,messageId].
            if (LOGGER.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("[");
                sb.append(serviceName).append(",");
                sb.append(request.getMethodName()).append(",");
                sb.append(messageType).append(",");
                sb.append(prefix).append(",");
                sb.append(UniqId.getInstance().bytes2string(message.getMessageId()));
                sb.append("]");
                LOGGER.debug(sb.toString());
            }

            // No remote reply is awaited, so the caller gets the default value for the method's
            // return type.
            Object resultObject = ReflectionUtil.defaultReturn(funcDesc.getMethod());
            SofaResponse sofaResponse = new SofaResponse();
            sofaResponse.setAppResponse(resultObject);
            return sofaResponse;
        }
    }

    /**
     * This overload ignores serializeType and delegates, so the protocol fixed inside invoke
     * applies.
     */
    public SofaResponse invoke(RequestBase request, ServiceMetadata metadata, RpcUrl rpcUrl,
                               SerializeFactoryType serializeType, int timeout)
                                                                               throws SofaRpcException {
        return this.invoke(request, metadata, rpcUrl, timeout);
    }

    /**
     * Maps 0–3 to low and 4–7 to normal. Any other number, including a negative one, and a null or
     * empty value map to high. A non-numeric value throws NumberFormatException.
     */
    private String parseQuality(String quality) {
        if (Strings.isNullOrEmpty(quality)) {
            return TOPIC_HIGH_LEVEL;
        }

        int p = Integer.parseInt(quality);
        if (p >= 0 && p <= 3) {
            return TOPIC_LOW_LEVEL;
        } else if (p > 3 && p <= 7) {
            return TOPIC_NORMAL_LEVEL;
        } else {
            return TOPIC_HIGH_LEVEL;
        }
    }

    /**
     * 获取调用方式
     * @return 调用方式
     */
    public String getKey() {
        return INVOKE_RELIABLE;
    }

    /**
     * 是否需要targetURL
     * @return true需要RpcRequest中的targetUrl
     */
    public boolean isNeedTargetURL() {
        // invoke routes by service name and group prefix, not by rpcUrl.
        return false;
    }

    /**
     * The serializer is chosen by the runtime class name of obj, so the request and the invoke
     * context each use the one registered for their own class.
     */
    private byte[] serialize(byte protocol, Object obj) throws IOException {
        @SuppressWarnings("unchecked")
        CustomSerialization<Object> serial = SerializationUtil.getCustom(obj.getClass().getName());

        return serial.serialize(protocol, obj);
    }
}
