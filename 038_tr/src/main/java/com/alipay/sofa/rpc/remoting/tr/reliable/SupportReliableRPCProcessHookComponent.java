/*
 * Wires services into reliable calls over Notify messaging, on the consumer side after a reference
 * is set up and on the provider side after a service is exported. A provider gets a manager that
 * subscribes to three level topics under a message type hashed from the service name. Its listener
 * deserializes each request, runs it through the injected processor, checks any required Boolean
 * acknowledgement and, if asked, publishes request and response to the callback topic. A consumer
 * gets a manager that publishes to the level topics and, when configured, dispatches returned
 * results to its callback handler and answers transaction check queries. Both kinds of manager are
 * kept in maps in the data store under one component namespace; the provider map is read back when
 * a callback is sent.
 */
package com.alipay.sofa.rpc.remoting.tr.reliable;

import com.alipay.cloudengine.util.mutildeploy.MultiDeployUtil;
import com.alipay.common.event.tbnotify.client.NotifyManagerBeanEx;
import com.alipay.sofa.rpc.core.DataStoreService;
import com.alipay.sofa.rpc.core.context.AsyncMethodSpecial;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.process.ProcessHookService;
import com.alipay.sofa.rpc.remoting.tr.process.SofaHSFRequestProcessor;
import com.alipay.sofa.service.hsf.service.SofaHSFRequest;
import com.alipay.sofa.service.hsf.service.tbremoting.SofaResponseCallback;
import com.alipay.sofa.service.hsf.service.tbremoting.SofaTrResponseCallback;
import com.alipay.sofa.service.hsf.tbremoting.invoke.reliable.syntx.SofaReliableContext;
import com.alipay.sofa.service.hsf.tbremoting.invoke.reliable.syntx.SofaSyncTxCallback;
import com.alipay.sofa.service.metadata.AlipayAsyncMethodSpecial;
import com.alipay.sofa.service.metadata.SofaServiceMetadata;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsf.domain.HSFResponse;
import com.taobao.hsf.exception.HSFException;
import com.taobao.notify.config.SubscriptMsgDetailInfo;
import com.taobao.notify.message.BytesMessage;
import com.taobao.notify.message.Message;
import com.taobao.notify.remotingclient.CheckMessageListener;
import com.taobao.notify.remotingclient.MessageListener;
import com.taobao.notify.remotingclient.MessageStatus;
import com.taobao.notify.remotingclient.SendResult;
import com.taobao.remoting.serialize.CustomSerialization;
import com.taobao.remoting.serialize.SerializationUtil;

import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 在服务附加了可靠调用的情况下对服务进行设置
 *
 */
public class SupportReliableRPCProcessHookComponent implements
                                                      ProcessHookService {

    /**
     * 日志工具
     */
    private static Logger                LOGGER                              = LoggerFactory
                                                                                 .getLogger(SupportReliableRPCProcessHookComponent.class);

    /**
     * 组件名
     */
    private final static String          COMPONENT_NAME                      = "_$_NOTIFY#";
    /**
     * Data-store key for the consumer-side managers, keyed by service unique name plus ":" plus
     * the reliable group prefix; afterConsume writes it.
     */
    private final static String          NOTIFYMANAGERBEAN_STORE_KEY         = "_beans";
    /**
     * Data-store key for the provider-side managers, keyed by plain service unique name;
     * afterProvide writes it and sendCallbackMessage reads it, so callbacks go out through the
     * provider's own manager.
     */
    private final static String          NOTIFYMANAGERBEAN_CALLBACK_STORE_KEY = "_callback_beans";
    /**
     * 高等级的调用Topic
     */
    private final static String          TOPIC_HIGH_LEVEL                    = "HSF_HIGH";
    /**
     * 中等级的调用Topic
     */
    private final static String          TOPIC_NORMAL_LEVEL                  = "HSF";
    /**
     * 低等级的调用Topic
     */
    private final static String          TOPIC_LOW_LEVEL                     = "HSF_LOW";
    /**
     * 回调的Topic
     */
    private final static String          TOPIC_CALLBACK                      = "HSF_CALLBACK";
    /**
     * 调用方的GroupId后缀
     **/
    final static String                  GROUPID_SUFFIX                      = "#SENDER";
    /**
     * 回调的id后的后缀
     */
    private final static String          CALLBACK_SUFFIX                     = "_CALLBACK";
    /**
     * 默认重试次数
     */
    private final static int             DEFAULT_RETRY                       = 999;

    /**
     * 数据存储服务
     */
    @Inject
    private DataStoreService             dataStoreService                    = null;

    /**
     * 部署类型的系统属性
     */
    private static final String          DEPLOY_KEY                          = "deploy_category";
    /**
     * Read once when the class loads, so changing the system property later has no effect on
     * afterProvide.
     */
    private static final String          DEPLOY_VALUE                        = System
                                                                                 .getProperty(DEPLOY_KEY);
    /**
     * Only an exact, case-sensitive match of the deploy property against this value turns off
     * provider-side reliable calls.
     */
    private static final String          MULTI_VALUE                         = "multiple";

    /**
     * 可靠调用使用的Processor命名
     */
    public final static String           PROCESSOR_NAMED_VALUE               = "reliable-processor";

    /**
     * TR框架的处理器
     */
    @Inject
    private SofaHSFRequestProcessor      processor                           = null;

    /**
     * HSF消息监听器
     *
     */
    class HSFMessageListener implements MessageListener {

        /**
         * HSF中的服务元数据
         */
        private SofaServiceMetadata                       metadataEx               = null;
        /**
         * Request序列化器, 用于反序列化HSFRequest
         */
        private CustomSerialization<HSFRequest> hSFRequestSerialize;

        /**
         * metadataEx stays null when the metadata is not a SofaServiceMetadata. isReAck then
         * returns false and getRetry returns DEFAULT_RETRY. The interface's class loader is used
         * so request arguments deserialize into the application's classes.
         */
        public HSFMessageListener(ServiceMetadata metadata) {
            if (metadata instanceof SofaServiceMetadata) {
                this.metadataEx = (SofaServiceMetadata) metadata;
            }
            this.hSFRequestSerialize = new ApplicationRequestSerialization(metadata.getIfClazz().getClassLoader());
        }

        /**
         * Any exception after the type check ends in the catch at the bottom: the message is
         * rolled back while within the retry limit, or only logged and left to be deleted once
         * past it.
         */
        @Override
        public void receiveMessage(Message message, MessageStatus status) {
            // A non-bytes message has no body to decode, so it is rolled back at once with a
            // reason and does not go through the retry-limit check.
            if (!(message instanceof BytesMessage)) {
                String msg = "所接收到的Message不是BytesMessage类型";
                LOGGER.warn(msg);
                status.setRollbackOnly();
                status.setReason(msg);
                return;
            }

            // The message id is formatted only when debug is on, so the conversion costs nothing
            // on the normal path.
            if (LOGGER.isDebugEnabled()) {
                String pattern = "HSF接收到源自[{0}]的NOTIFY消息. MsgId=[{1}], GroupId=[{2}], MsgType=[{3}].";
                LOGGER.debug(MessageFormat.format(pattern, message.getPublisherHostName(),
                        UniqId.getInstance().bytes2string(message.getMessageId()), message.getGroupId(),
                        message.getMessageType()));
            }

            BytesMessage receivedMessage = (BytesMessage) message;
            byte[] hsfByteMsg = receivedMessage.getBody();

            // The sender writes the serialization type as a byte property; getSerializationType
            // falls back to 4 when it cannot be read.
            byte serializeProtocol = getSerializationType(message);

            // Declared outside the try so the catch can look up the per-method retry limit. It
            // stays null if deserialization fails, and getRetry then returns DEFAULT_RETRY.
            String methodName = null;
            try {
                HSFRequest request = this.hSFRequestSerialize.deserialize(serializeProtocol, hsfByteMsg, 0);

                methodName = request.getMethodName();

                // 将Request交由HSF处理
                HSFResponse response = SupportReliableRPCProcessHookComponent.this.processor.handleRequest0(request,
                        "NOTIFYSERVER", null);

                // 此处对response进行处理
                if (response.isError()) {
                    // An error response is turned into an exception so it reaches the retry logic
                    // below. The app response is attached as the cause only when it is a
                    // Throwable.
                    if (response.getAppResponse() instanceof Throwable) {
                        throw new HSFException(response.getErrorMsg(), (Throwable) response.getAppResponse());
                    }
                    throw new HSFException(response.getErrorMsg());
                }

                // For acknowledged methods a normal return is not enough: the result must be
                // Boolean.TRUE. A non-Boolean value or false throws, which sends the message back
                // for retry.
                if (isReAck(methodName)) {
                    Object result = response.getAppResponse();
                    if (!(result instanceof Boolean)) {
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info("调用方法时，要求返回Boolean确认是否处理OK，但返回值是：" + result + ", target="
                                    + request.getTargetServiceUniqueName() + ",action=" + request.getMethodName()
                                    + ", local=" + request.getLocalAddr() + ", msgId="
                                    + UniqId.getInstance().bytes2string(message.getMessageId()));
                        }
                        throw new HSFException("调用方法时，要求返回Boolean确认是否处理OK，但返回值是：" + result);
                    }

                    boolean reAckResult = (Boolean) result;
                    if (!reAckResult) {
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info("调用失败，要求返回true，但返回值是false, target="
                                    + request.getTargetServiceUniqueName() + ",action=" + request.getMethodName()
                                    + ", local=" + request.getLocalAddr() + ", msgId="
                                    + UniqId.getInstance().bytes2string(message.getMessageId()));
                        }
                        throw new HSFException("调用失败，要求返回true，但返回值是false");
                    }
                }

                // 需要回调时发送回调消息
                if (request.isNeedReliableCallback()) {
                    // A failed callback send is logged here and rethrown, so the outer catch rolls
                    // the message back. The request may then run again on redelivery.
                    try {
                        sendCallbackMessage(request, response);
                    } catch (Exception e) {
                        LOGGER.error("异步处理结果回调失败，NotifyServer：" + message.getPublisherHostName() + "，MsgId: "
                                + UniqId.getInstance().bytes2string(message.getMessageId()) + "，GroupId："
                                + message.getGroupId() + ", response:" + response.getAppResponse() + ", error:"
                                + response.getErrorMsg(), e);
                        // 保证结果通知成功
                        throw e;
                    }
                }
            } catch (Exception e) {
                // 重试次数
                int retry = getRetry(methodName);

                // Example: with a method retry of 3, a delivery count of 4 is only logged, and
                // since no rollback is set the message is dropped; a count of 3 is rolled back.
                // With a retry of 0, any delivery count above zero drops it.
                if (message.getDeliverCount() > retry) {
                    LOGGER.error("接收到NOTIFY SERVER发送的异步消息后处理出现错误超过重试次数:" + retry + "，消息将被删除。"
                            + message.getPublisherHostName() + "，MsgId: "
                            + UniqId.getInstance().bytes2string(message.getMessageId()) + "，GroupId："
                            + message.getGroupId(), e);
                } else {
                    // Rolling back within the limit leaves the message for Notify to deliver
                    // again, and the reason carries the provider exception's message.
                    status.setRollbackOnly();
                    status.setReason("Provider调用异常:" + e.getMessage());

                    LOGGER.error("接收到NOTIFY SERVER发送的异步消息后处理出现错误，NotifyServer："
                            + message.getPublisherHostName() + "，MsgId: "
                            + UniqId.getInstance().bytes2string(message.getMessageId()) + "，GroupId："
                            + message.getGroupId(), e);
                }
            }

        }

        /**
         * 判断方法是否支持确认
         */
        private boolean isReAck(String methodName) {
            // Acknowledgement is only required when the method's async metadata is an
            // AlipayAsyncMethodSpecial with isReAck set; unknown methods or plain metadata return
            // false.
            if (metadataEx == null) {
                return false;
            }

            AsyncMethodSpecial method = metadataEx.getAsyncMethodSpecial(methodName);
            return method instanceof AlipayAsyncMethodSpecial && ((AlipayAsyncMethodSpecial) method).isReAck();
        }

        /**
         * @param methodName 方法名
         * @return 获取指定方法的重试次数
         */
        private int getRetry(String methodName) {
            // Both a missing method name (failed deserialization) and plain metadata fall back to
            // DEFAULT_RETRY.
            if (metadataEx == null || methodName == null) {
                return DEFAULT_RETRY;
            }
            AsyncMethodSpecial method = metadataEx.getAsyncMethodSpecial(methodName);
            if (!(method instanceof AlipayAsyncMethodSpecial)) {
                return DEFAULT_RETRY;
            }
            int retry = ((AlipayAsyncMethodSpecial) method).getRetry();
            // A negative configured retry means "not set". Example: -1 gives 999, while 0 is kept
            // and drops a message after its first failed delivery.
            return retry < 0 ? DEFAULT_RETRY : retry;
        }

        /**
         * Sends the request and response together to the callback topic so the consumer's
         * HSFCallbackMessageListener can recover both. Any failure becomes an HSFException for the
         * caller to roll back.
         */
        private void sendCallbackMessage(HSFRequest request, HSFResponse response) throws HSFException {
            String serviceName = request.getTargetServiceUniqueName();
            // Filled by afterProvide under the service unique name, so the lookup below uses the
            // target service name as it arrives in the request.
            Map<String, NotifyManagerBeanEx> beans = (Map<String, NotifyManagerBeanEx>) SupportReliableRPCProcessHookComponent.this.dataStoreService
                    .get(COMPONENT_NAME, NOTIFYMANAGERBEAN_CALLBACK_STORE_KEY);
            NotifyManagerBeanEx notifyManager = beans.get(serviceName);

            // The prefix is the group id the consumer put on the request. The type built here
            // matches the consumer's subscription prefix + hash + "_CALLBACK" when that group id
            // equals the consumer's configured reliable group id.
            String prefix = request instanceof SofaHSFRequest ? ((SofaHSFRequest)request).getGroupId() : "";
            String messageType = prefix + UniqId.getInstance().hashString(serviceName) + CALLBACK_SUFFIX;

            BytesMessage message = new BytesMessage();
            // 与回调消息在一起的信息
            Object[] callbackObject = new Object[] { request, response };
            byte[] requestBytes = null;
            // Written into the _SERIALIZETYPE property below, so the consumer decodes with the
            // same type it was encoded with.
            byte serializationType = 4;

            try {
                requestBytes = SupportReliableRPCProcessHookComponent.this.serialize(serializationType, callbackObject);
            } catch (IOException e) {
                throw new HSFException("执行可靠异步回调时序列化回调对象错误", e);
            }

            // The callback listener reads this property through getSerializationType to pick the
            // decoding type.
            message.setByteProperty("_SERIALIZETYPE", serializationType);
            message.setMessageType(messageType);
            // Group id and message type are set to the same string, the same one the consumer
            // subscribes to under TOPIC_CALLBACK.
            message.setGroupId(messageType);
            message.setTopic(TOPIC_CALLBACK);
            message.setBody(requestBytes);

            SendResult result = notifyManager.sendMessage(message);
            // An unsuccessful send result is raised as an exception rather than returned, which
            // leads to the rollback path in receiveMessage.
            if (!result.isSuccess()) {
                throw new HSFException("持久异步结果callback失败", "所调用的目标服务为：" + serviceName + "，错误的原因为："
                        + result.getErrorMessage());
            }
        }
    }

    /**
     * 处理可靠调用回调消息的监听器
     *
     */
    class HSFCallbackMessageListener implements MessageListener {
        /**
         * Keeps the consumer's metadata so each message can reach its configured callback handler.
         */
        private final ServiceMetadata                  metadata;
        /**
         * invokeContext序列化专用,  对第二个参数进行序列化/反序列化
         */
        private CustomSerialization<Serializable>      serialize;
        /**
         * 用于Request/Response序列化
         */
        private CustomSerialization<Object> objectSerialize;

        /**
         * Creates a new instance of HSFCallbackMessageListener.
         *
         * @param metadata 服务元数据
         */
        public HSFCallbackMessageListener(ServiceMetadata metadata) {
            this.metadata = metadata;
            // Two serializers share the interface's class loader: one decodes the request/response
            // pair and the other decodes the invoke context inside the request.
            this.serialize = new SerializeRequestSerialization(metadata.getIfClazz().getClassLoader());
            this.objectSerialize = new ObjectSerialization(metadata.getIfClazz().getClassLoader());
        }

        @Override
        public void receiveMessage(Message message, MessageStatus status) {
            // Non-bytes messages are rolled back straight away with a reason. Unlike provider
            // messages, callback messages have no retry limit here.
            if (!(message instanceof BytesMessage)) {
                LOGGER.error("所接收到的Message不是BytesMessage类型. " + message);
                status.setReason("所接收到的Message不是BytesMessage类型. ");
                status.setRollbackOnly();
                return;
            }


            if (LOGGER.isDebugEnabled()) {
                String pattern = "HSF接收到源自[{0}]的NOTIFY消息. MsgId=[{1}], GroupId=[{2}], MsgType=[{3}].";
                LOGGER.debug(MessageFormat.format(pattern, message.getPublisherHostName(),
                        UniqId.getInstance().bytes2string(message.getMessageId()), message.getGroupId(),
                        message.getMessageType()));
            }

            BytesMessage receivedMessage = (BytesMessage) message;
            byte[] hsfByteMsg = receivedMessage.getBody();

            try {
                byte serializationType = getSerializationType(message);
                // The body is the two-element array built in sendCallbackMessage: index 0 is the
                // request and index 1 is the response.
                Object[] callback = (Object[]) this.objectSerialize.deserialize(serializationType, hsfByteMsg, 0);
                HSFRequest request = (HSFRequest) callback[0];

                HSFResponse response = (HSFResponse) callback[1];

                // The request carries the consumer's invoke context as bytes. It is decoded with
                // the same serialization type and set as the current reliable context before the
                // handler runs.
                byte[] invokeContext = request.getInvokeContext();
                // 将InvokeContext还原
                Serializable invokeContextObj = this.serialize.deserialize(serializationType, invokeContext, 0);
                SofaReliableContext.setInvokeContext(invokeContextObj);

                this.handleCallback(this.metadata, request, response);
            } catch (Exception e) {
                LOGGER.error("接收到NOTIFY SERVER发送的异步消息后处理出现错误，NotifyServer："
                        + message.getPublisherHostName() + "，MsgId: "
                        + UniqId.getInstance().bytes2string(message.getMessageId()) + "，GroupId："
                        + message.getGroupId(), e);
                // Any failure, including a missing callback handler, rolls the callback message
                // back with the exception's message as the reason.
                status.setReason("Callback处理异常：" + e.getMessage());
                status.setRollbackOnly();
            } finally {
                // Runs in finally after success and failure alike, following the setInvokeContext
                // call above.
                SofaReliableContext.getInvokeContext(true);
            }
        }
        /**
         * 执行回调
         * @param metadata 元数据
         * @param request 请求
         * @param response 响应
         */
        private void handleCallback(ServiceMetadata metadata, HSFRequest request, HSFResponse response) {
            // A missing handler throws, which receiveMessage turns into a rollback of the callback
            // message.
            Object callbackHandler = metadata.getCallbackHandler();
            if (callbackHandler == null) {
                throw new IllegalStateException("回调处理器<callbackHandler/>未配置，无法处理response结果。");
            }

            // Dispatch order for both handler types: a framework error goes first, then an app
            // response that is a Throwable as an app exception, then anything else as a normal
            // result. A handler of any other type gets no call.
            Object appResponse = response.getAppResponse();

            if (callbackHandler instanceof SofaResponseCallback) {
                if (response.isError()) {
                    ((SofaResponseCallback) callbackHandler).onHSFException(new HSFException(response.getErrorMsg()),
                            request.getMethodName());
                } else if (appResponse instanceof Throwable) {
                    ((SofaResponseCallback) callbackHandler)
                            .onAppException((Throwable) appResponse, request.getMethodName());
                } else {
                    ((SofaResponseCallback) callbackHandler).onAppResponse(appResponse, request.getMethodName());
                }
            } else if (callbackHandler instanceof SofaTrResponseCallback) {
                // Same three-way dispatch, with the original request also passed to the TR-style
                // handler.
                if (response.isError()) {
                    ((SofaTrResponseCallback) callbackHandler).onHSFException(new HSFException(response.getErrorMsg()),
                            request.getMethodName(), request);
                } else if (appResponse instanceof Throwable) {
                    ((SofaTrResponseCallback) callbackHandler).onAppException((Throwable) appResponse,
                            request.getMethodName(), request);
                } else {
                    ((SofaTrResponseCallback) callbackHandler).onAppResponse(appResponse, request.getMethodName(),
                            request);
                }
            }
        }
    }

    /**
     * Answers Notify's transaction check queries for the consumer. It rebuilds the invoke context
     * from the checked message's request and asks the configured sync-tx handler whether the
     * transaction committed.
     */
    class HSFCheckMessageListener implements CheckMessageListener {

        private final SofaServiceMetadata                  metadata;
        /**
         * invokeContext序列化专用,  对第二个参数进行序列化/反序列化
         */
        private CustomSerialization<Serializable>      serialize;
        /**
         * Request序列化专用
         */
        private CustomSerialization<HSFRequest> hSFRequestSerialize;

        /**
         * Creates a new instance of HSFCheckMessageListener.
         *
         * @param metadata 服务元数据
         */
        public HSFCheckMessageListener(SofaServiceMetadata metadata) {
            this.metadata = metadata;
            // The request serializer decodes the checked message body, and the Serializable
            // serializer decodes the invoke context bytes inside it.
            this.serialize = new SerializeRequestSerialization(metadata.getIfClazz().getClassLoader());
            this.hSFRequestSerialize = new ApplicationRequestSerialization(metadata.getIfClazz().getClassLoader());
        }

        @Override
        public void receiveCheckMessage(Message message, MessageStatus status) {
            // Check messages report failure by throwing rather than through status. Here the
            // exception goes back to the Notify client unlogged as a retry.
            if (!(message instanceof BytesMessage)) {
                String msg = "回调所接收到的Message不是BytesMessage类型";
                LOGGER.warn(msg);
                throw new RuntimeException(msg);
            }

            if (LOGGER.isDebugEnabled()) {
                String pattern = "HSF接收到2阶段回调NOTIFY消息. MsgId=[{0}], GroupId=[{1}], MsgType=[{2}].";
                LOGGER.debug(MessageFormat.format(pattern,
                        UniqId.getInstance().bytes2string(message.getMessageId()), message.getGroupId(),
                        message.getMessageType()));
            }

            BytesMessage checkMessage = (BytesMessage) message;
            byte[] hsfByteMsg = checkMessage.getBody();
            // 获取序列化类型
            byte serializeProtocol = getSerializationType(message);

            try {
                HSFRequest request = this.hSFRequestSerialize.deserialize(serializeProtocol, hsfByteMsg, 0);
                byte[] invokeContext = request.getInvokeContext();
                Serializable invokeCtx = this.serialize.deserialize(serializeProtocol, invokeContext, 0);

                // 设置到InvokeContext中
                SofaReliableContext.setInvokeContext(invokeCtx);

                SofaSyncTxCallback.TxStatus txStatus = handleCallback(this.metadata, request, invokeCtx);

                // COMMITED leaves status untouched and so confirms the message. ROLLBACKED marks
                // it rollback-only. UNKNOWN, including the value handleCallback returns on handler
                // errors, throws so the check is retried.
                switch (txStatus) {
                    case ROLLBACKED :
                        status.setRollbackOnly();
                        status.setReason("业务主动回滚消息事务回查");
                        break;
                    case COMMITED :
                        break;
                    default :
                        throw new RuntimeException("消息事务回查状态未知" + txStatus + "，将重试");
                }
            } catch (RuntimeException e) {
                // Runtime exceptions, including the unknown-status one thrown just above, are
                // logged and rethrown unchanged.
                LOGGER.error(
                        "事务回调状态未知,需重试，error=" + e.getMessage() + ", MsgId: "
                                + UniqId.getInstance().bytes2string(message.getMessageId()), e);
                throw e;
            } catch (Exception e) {
                // Checked exceptions, such as from deserialization, are wrapped so the check
                // callback can still throw them.
                LOGGER.error(
                        "事务回调处理执行错误且重试，error=" + e.getMessage() + ", MsgId: "
                                + UniqId.getInstance().bytes2string(message.getMessageId()), e);
                throw new RuntimeException(e);
            } finally {
                // Runs on every path after the context was set, like the callback listener's
                // finally block.
                SofaReliableContext.getInvokeContext(true);
            }
        }

        private SofaSyncTxCallback.TxStatus handleCallback(SofaServiceMetadata metadata, HSFRequest request, Serializable invokeCtx) {
            String methodName = request.getMethodName();
            // The sync-tx handler must be a SofaSyncTxCallback; a null handler throws, and
            // receiveCheckMessage passes that on as a retry.
            SofaSyncTxCallback callbackHandler = (SofaSyncTxCallback) metadata.getSynTxHandler();
            if (callbackHandler == null) {
                throw new RuntimeException("事务同步回调错误，事务回查器未设置！method=" + methodName + " ，target="
                        + request.getTargetServiceUniqueName() + "，local=" + request.getLocalAddr());
            }
            // Exceptions from the application handler are logged and mapped to UNKNOWN rather than
            // thrown, so they still end in a retry through the switch.
            try {
                return callbackHandler.getTransactionStatus(invokeCtx, methodName);
            } catch (Exception e) {
                LOGGER.error(
                        "执行客户端事务同步回调异常。method=" + methodName + "，target=" + request.getTargetServiceUniqueName() + "，local="
                                + request.getLocalAddr(), e);
                return SofaSyncTxCallback.TxStatus.UNKNOWN;
            }
        }

    }

    /**
     * 获取serializeType值, 读取失败时返回默认值4
     *
     * @param message 消息
     * @return 序列化类型
     */
    private byte getSerializationType(Message message) {
        // Any failure to read the property, for example when it was never set, yields the default
        // 4 instead of an exception.
        try {
            return message.getByteProperty("_SERIALIZETYPE");
        } catch (Exception e) {
            return 4;
        }
    }

    /**
     * Picks a custom serialization registered for the object's runtime class name, or the default
     * one for null. sendCallbackMessage always passes an Object[].
     */
    private byte[] serialize(byte protocol, Object obj) throws IOException {
        CustomSerialization<Object> serialize = null;
        if (obj == null) {
            serialize = SerializationUtil.getDefaultSerialization();
        } else {
            serialize = SerializationUtil.getCustom(obj.getClass().getName());
        }

        return serialize.serialize(protocol, obj);
    }

    @Override
    public void preConsume(ServiceMetadata metadata) {
        // 暂时无事可做

    }

    /**
     * 将服务设置为可靠Consume
     */
    @Override
    public void afterConsume(ServiceMetadata serviceMetadata) {

        // Only SofaServiceMetadata references that declare a reliable call are set up; anything
        // else returns before any manager is created.
        if (!(serviceMetadata instanceof SofaServiceMetadata) || !((SofaServiceMetadata) serviceMetadata).isExistReliableCall()) {
            return;
        }

        SofaServiceMetadata metadata = (SofaServiceMetadata)serviceMetadata;
        // TCPM无法使用此功能
        if (metadata.getImporters().containsKey("TCPM")) {
            // References with a TCPM importer are left as they are.
            return;
        }

        // 此处对<sofa:reference/>进行初始化
        String serviceName = metadata.getUniqueName();
        // Example: with reliable group id "G" and a service hash H, the sender group is
        // "GH#SENDER", the callback type is "GH_CALLBACK", and the store key is serviceName +
        // ":G". With no group id the prefix is empty.
        String serviceId = UniqId.getInstance().hashString(serviceName);
        NotifyManagerBeanEx notifyManager = new NotifyManagerBeanEx();
        String prefix = "";
        String groupId = metadata.getReliableGroupId();
        if (!Strings.isNullOrEmpty(groupId)) {
            prefix = groupId;
        }
        notifyManager.setGroupId(prefix + serviceId + GROUPID_SUFFIX);
        notifyManager.setName("HSFReliableCall:" + serviceName);
        notifyManager.setDescription("HSF Reliable Call based on Notify");

        // 支持所有的异步调用
        List<String> topics = new ArrayList<String>();
        // All three level topics are registered for publishing so the reference can send at any
        // priority.
        topics.add(TOPIC_HIGH_LEVEL);
        topics.add(TOPIC_NORMAL_LEVEL);
        topics.add(TOPIC_LOW_LEVEL);
        notifyManager.setPublishTopics(topics);

        // 如果开启了callback, 则进行设置
        if (metadata.isReliableCallback()) {
            // The callback subscription matches the type sendCallbackMessage builds from the
            // request's group id, and is persistent with a water mark of -1.
            Map<String, Map<String, SubscriptMsgDetailInfo>> subscribeMessages = new HashMap<String, Map<String, SubscriptMsgDetailInfo>>();
            SubscriptMsgDetailInfo info = new SubscriptMsgDetailInfo();
            info.setPersistence(true);
            info.setWaterMark(-1);
            Map<String, SubscriptMsgDetailInfo> messageTypes = new HashMap<String, SubscriptMsgDetailInfo>();
            messageTypes.put(prefix + serviceId + CALLBACK_SUFFIX, info);
            subscribeMessages.put(TOPIC_CALLBACK, messageTypes);
            notifyManager.setSubscribeMessages(subscribeMessages);
            notifyManager.setMessageListener(new HSFCallbackMessageListener(metadata));
        }

        // 如果开启了synTx, 则进行设置
        if (metadata.isReliableSynTx()) {
            // The check listener is only registered when synTx is enabled; otherwise transaction
            // check queries have no handler on this manager.
            notifyManager.setCheckMessageListener(new HSFCheckMessageListener(metadata));
        }

        try {
            // A failed init is only logged. The manager is still stored below, so later lookups
            // find a manager that may not be initialized.
            notifyManager.init();
            LOGGER.warn("成功设置服务[" + serviceName + "]为可靠调用方式！");
        } catch (Throwable t) {
            LOGGER.warn("设置服务[" + serviceName + "]为可靠调用方式时出现错误", t);
        }

        // Read-modify-write on the shared map: the stored map is fetched or created, then the
        // entry is added and the map is stored back.
        Map<String, NotifyManagerBeanEx> beans = (Map<String, NotifyManagerBeanEx>) this.dataStoreService.get(
                COMPONENT_NAME, NOTIFYMANAGERBEAN_STORE_KEY);
        if (beans == null) {
            beans = new HashMap<String, NotifyManagerBeanEx>();
        }
        // The key includes the group prefix, so one service name with different group ids keeps
        // separate managers.
        String serviceNameEx = serviceName + ":" + prefix;
        beans.put(serviceNameEx, notifyManager);
        this.dataStoreService.put(COMPONENT_NAME, NOTIFYMANAGERBEAN_STORE_KEY, beans);
    }

    /**
     * 配置<sofa:service/>使其支持可靠调用
     */
    @Override
    public void afterProvide(ServiceMetadata serviceMetadata) {

        if (!(serviceMetadata instanceof SofaServiceMetadata)) {
            return;
        }

        SofaServiceMetadata metadata = (SofaServiceMetadata) serviceMetadata;
        // Only services that declare support for reliable calls get a provider-side manager.
        if (!metadata.isSupportReliableCall()) {
            return;
        }

        // 多机房部署时屏蔽
        if (MultiDeployUtil.isMultiDeploy()) {
            // Multi-deploy and a deploy category of "multiple" both skip setup entirely, and no
            // manager is stored for the service.
            LOGGER.warn("主动屏蔽服务[" + serviceMetadata.getUniqueName() + "]的可靠异步调用！");
            return;
        }
        // 部署类型为multiple时同样屏蔽
        if (!Strings.isNullOrEmpty(DEPLOY_VALUE) && DEPLOY_VALUE.equals(MULTI_VALUE)) {
            LOGGER.warn("主动屏蔽服务[" + metadata.getUniqueName() + "]的可靠异步调用！");
            return;
        }

        String serviceName = metadata.getUniqueName();
        // The hash of the service name serves as both group id and message type. Consumers publish
        // under this type, so both sides must hash the same unique name.
        String messageType = UniqId.getInstance().hashString(serviceName);
        NotifyManagerBeanEx notifyManager = new NotifyManagerBeanEx();
        notifyManager.setGroupId(messageType);
        notifyManager.setName("HSFServiceProvider");
        notifyManager.setDescription("HSFServiceProvider reliable call based on Notify");

        // 配置发布Topic
        // 如果需要回调则配置CallBack的Topic
        if (metadata.isReliableCallback()) {
            // The callback topic is only registered for publishing when the service asks for
            // callbacks, which is when sendCallbackMessage sends on it.
            List<String> topics = new ArrayList<String>();
            topics.add(TOPIC_CALLBACK);
            notifyManager.setPublishTopics(topics);
        }

        // 配置订阅
        Map<String, Map<String, SubscriptMsgDetailInfo>> subscribeMessages = new HashMap<String, Map<String, SubscriptMsgDetailInfo>>();
        // A single persistent subscription with a water mark of -1 is shared by all three level
        // topics, so requests of any priority reach HSFMessageListener.
        SubscriptMsgDetailInfo info = new SubscriptMsgDetailInfo();
        info.setPersistence(true);
        info.setWaterMark(-1);
        Map<String, SubscriptMsgDetailInfo> messageTypes = new HashMap<String, SubscriptMsgDetailInfo>();
        messageTypes.put(messageType, info);
        subscribeMessages.put(TOPIC_HIGH_LEVEL, messageTypes);
        subscribeMessages.put(TOPIC_NORMAL_LEVEL, messageTypes);
        subscribeMessages.put(TOPIC_LOW_LEVEL, messageTypes);
        notifyManager.setSubscribeMessages(subscribeMessages);

        notifyManager.setMessageListener(new HSFMessageListener(metadata));
        // An init failure is logged, but the manager is still stored, and sendCallbackMessage
        // would then send through it.
        try {
            notifyManager.init();
            LOGGER.warn("服务[" + serviceName + "]支持可靠异步调用！");
        } catch (Throwable t) {
            LOGGER.error("在将服务[" + serviceName + "]设置为支持可靠异步调用时出现错误", t);
        }

        // Stored under the plain service name, which is the key sendCallbackMessage looks up by
        // request target name; a later provide of the same name replaces the entry.
        Map<String, NotifyManagerBeanEx> beans = (Map<String, NotifyManagerBeanEx>) this.dataStoreService.get(
                COMPONENT_NAME, NOTIFYMANAGERBEAN_CALLBACK_STORE_KEY);
        if (beans == null) {
            beans = new HashMap<String, NotifyManagerBeanEx>();
        }
        beans.put(serviceName, notifyManager);
        this.dataStoreService.put(COMPONENT_NAME, NOTIFYMANAGERBEAN_CALLBACK_STORE_KEY, beans);

    }

    @Override
    public void preProvide(ServiceMetadata metadata) {
        // 暂时无事可做
    }

}
