/*
 * Sends transactional half messages through a shaded RocketMQ transaction producer and then
 * settles them from a local transaction outcome. prepare converts an OpenMessaging message, checks
 * that a registered checker covers its topic, attaches the check-immunity time and sends it as a
 * half message. send then runs the caller's executor and either commits, rolls back or leaves the
 * half message pending. Broker-initiated checks go through a listener that calls the registered
 * LocalTransactionChecker, maps its status and emits a trace record on commit or rollback. The
 * checker field and the producer implementation captured by the inner producer subclass are state
 * shared by all of these paths.
 */
package com.alipay.sofa.sofamq.client;

import com.alipay.sofa.sofamq.client.exception.ConfigurationException;
import com.alipay.sofa.sofamq.client.trace.SendMessageContext;
import com.alipay.sofa.sofamq.client.trace.TraceUtils;
import com.alipay.sofa.sofamq.client.trace.common.TraceBean;
import com.alipay.sofa.sofamq.client.trace.common.TraceContext;
import com.alipay.sofa.sofamq.client.trace.common.TraceType;
import com.alipay.sofa.sofamq.client.util.DevGroupUtils;
import com.alipay.sofa.sofamq.org.shade.apache.commons.lang.StringUtils;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.Validators;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.impl.CommunicationMode;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.impl.producer.DefaultMQProducerImpl;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.producer.DefaultMQProducer;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.producer.LocalTransactionState;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.producer.TransactionCheckListener;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.producer.TransactionMQProducer;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.MessageExt;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.MessageType;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.protocol.NamespaceUtil;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.logging.InternalLogger;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.remoting.RPCHook;

import io.openmessaging.api.GenericMessage;
import io.openmessaging.api.Message;
import io.openmessaging.api.SendResult;
import io.openmessaging.api.TransactionalResult;
import io.openmessaging.api.exception.OMSRuntimeException;
import io.openmessaging.api.transaction.GenericLocalTransactionChecker;
import io.openmessaging.api.transaction.GenericLocalTransactionExecuter;
import io.openmessaging.api.transaction.LocalTransactionChecker;
import io.openmessaging.api.transaction.LocalTransactionExecuter;
import io.openmessaging.api.transaction.TransactionProducer;
import io.openmessaging.api.transaction.TransactionStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * 事务消息发送
 */
public class TransactionProducerImpl extends SofaMQProducerAbstract implements TransactionProducer {
    protected final static InternalLogger LOGGER = ClientLoggerUtil.getClientLogger();
    /**
     * Sentinel meaning no producer-wide immunity time was configured, so prepare adds no
     * CHECK_IMMUNITY_TIME_IN_SECONDS property to outgoing messages.
     */
    private final static long NOOP_CHECK_IMMUNITY_TIME = -1L;
    /**
     * Upper bound of 600 seconds enforced by checkImmunityTime.
     */
    private final static long MAX_CHECK_IMMUNITY_TIME_IN_SECONDS = TimeUnit.MINUTES.toSeconds(10);
    /**
     * Lower bound of 60 seconds enforced by checkImmunityTime.
     */
    private final static long MIN_CHECK_IMMUNITY_TIME_IN_SECONDS = TimeUnit.MINUTES.toSeconds(1);

    /**
     * Assigned by the LocalFirstTransactionMQProducer constructor when newProducer runs. Both
     * prepare and TransactionalResultImpl.endTransaction use it.
     */
    private DefaultMQProducerImpl defaultMQProducerImpl;
    /**
     * Producer-wide default immunity time, or -1 when unset. A message's own
     * CHECK_IMMUNITY_TIME_IN_SECONDS property takes precedence over it in prepare.
     */
    private long checkImmunityTimeInSeconds;

    /**
     * Either the checker passed to the constructor or a lazily created multi-topic checker. It
     * stays null until one of these is set, and prepare refuses to send while it is null.
     */
    private LocalTransactionChecker transactionChecker;

    /**
     * Chains to the properties constructor first, so the immunity time is validated before the
     * checker is installed as the broker check listener.
     */
    public TransactionProducerImpl(Properties properties, LocalTransactionChecker localTransactionChecker) {
        this(properties);
        this.transactionChecker = localTransactionChecker;
        setTransactionListener(localTransactionChecker);
    }

    public TransactionProducerImpl(Properties properties) {
        super(properties);
        // Long.valueOf throws NumberFormatException for a non-numeric value. A missing property
        // falls back to "-1", which skips validation; for example "30" fails the range check while
        // "120" passes.
        checkImmunityTimeInSeconds = Long
                .valueOf(properties.getProperty("CHECK_IMMUNITY_TIME_IN_SECONDS", Long.toString(NOOP_CHECK_IMMUNITY_TIME)));
        if (checkImmunityTimeInSeconds != NOOP_CHECK_IMMUNITY_TIME) {
            checkImmunityTime(checkImmunityTimeInSeconds);
        }
    }

    /**
     * Each call installs a new listener and replaces the previous one, so the checker wired here
     * must be the same one kept in transactionChecker.
     */
    private void setTransactionListener(final LocalTransactionChecker localTransactionChecker) {
        ((TransactionMQProducer) defaultMQProducer).setTransactionCheckListener(new TransactionCheckListener() {
            @Override
            public LocalTransactionState checkLocalTransactionState(MessageExt msg) {
                // The broker's MessageExt is converted back to an OpenMessaging message, and its
                // message id is copied so the checker and the trace record see the broker id.
                Message message = MQUtil.msgConvert(msg);
                message.setMsgID(msg.getMsgId());
                TransactionStatus check = localTransactionChecker.check(message);
                return handleTransactionCheckResult(message, check);
            }
        });
    }

    /**
     * Builds the producer subclass whose constructor also stores its implementation in this
     * class's defaultMQProducerImpl field.
     */
    @Override protected DefaultMQProducer newProducer(String group) {
        return new LocalFirstTransactionMQProducer(getNamespace(), group,
                new MQClientRPCHook(sessionCredentials));
    }

    /**
     * Creates a MultiGenericTransactionCheckerImpl on first use. It fails with
     * IllegalStateException if a different checker kind is already installed, and with
     * ConfigurationException when schema support is off.
     */
    @Override
    public synchronized <T> boolean registerGenericLocalTransactionChecker(String topic,
            GenericLocalTransactionChecker<T> sourceChecker) {
        if (transactionChecker == null) {
            transactionChecker = new MultiGenericTransactionCheckerImpl();
            setTransactionListener(transactionChecker);
        }

        if (!(transactionChecker instanceof MultiGenericTransactionCheckerImpl)) {
            throw new IllegalStateException(String.format(
                    "transactionChecker for %s do not support generic transactionChecker",
                    topic));
        }

        MultiGenericTransactionCheckerImpl multiTransactionChecker = (MultiGenericTransactionCheckerImpl) transactionChecker;

        if (schemaValidator == null) {
            throw new ConfigurationException(String.format("schema is not enabled, topic=%s", topic));
        }
        // Raw byte[] payloads skip the write-schema check; any other payload class is validated
        // against the topic's schema before registration.
        if (!byte[].class.equals(sourceChecker.payloadClass())) {
            //静态类型检查
            schemaValidator.validateWriteSchema(topic, sourceChecker.payloadClass());
        }
        multiTransactionChecker
                .registerGenericTransactionChecker(topic, sourceChecker, schemaProvider);
        return true;
    }

    /**
     * Same lazy-creation pattern as the generic variant, but with MultiTransactionCheckerImpl. A
     * schemaValidator is still required even though this checker is not schema-based.
     */
    @Override public boolean registerLocalTransactionChecker(String topic,
            LocalTransactionChecker sourceChecker) {
        if (transactionChecker == null) {
            transactionChecker = new MultiTransactionCheckerImpl();
            setTransactionListener(transactionChecker);
        }

        if (!(transactionChecker instanceof MultiTransactionCheckerImpl)) {
            throw new IllegalStateException(String.format(
                    "transactionChecker for %s do not support generic transactionChecker",
                    topic));
        }
        MultiTransactionCheckerImpl multiTransactionChecker = (MultiTransactionCheckerImpl) transactionChecker;

        if (schemaValidator == null) {
            throw new ConfigurationException(String.format("schema is not enabled, topic=%s", topic));
        }

        multiTransactionChecker.registerTransactionChecker(topic, sourceChecker);
        return true;
    }

    /**
     * Commit and rollback both emit a trace record, with success true or false respectively. Any
     * other status, including null, maps to UNKNOW with no trace, which leaves the broker to check
     * again later.
     */
    private LocalTransactionState handleTransactionCheckResult(Message message,
            TransactionStatus check) {
        if (TransactionStatus.CommitTransaction == check) {
            sendTraceData(message, true);
            return LocalTransactionState.COMMIT_MESSAGE;
        }
        if (TransactionStatus.RollbackTransaction == check) {
            sendTraceData(message, false);
            return LocalTransactionState.ROLLBACK_MESSAGE;
        }
        return LocalTransactionState.UNKNOW;
    }

    /**
     * Sends the half message before running the executor, so a failure in prepare throws before
     * any local work is done.
     */
    @Override
    public SendResult send(final Message message, LocalTransactionExecuter executor, Object arg) {
        final TransactionalResult transactionalResult = prepare(message);
        TransactionStatus transactionStatus = TransactionStatus.Unknow;
        if (executor != null) {
            try {
                // Catching Throwable means an executor failure never propagates; it is logged, and
                // the status stays Unknow.
                transactionStatus = executor.execute(message, arg);
            } catch (Throwable e) {
                LOGGER.warn("exec LocalTransactionExecuter exception", e);
            }
        }

        // Unknow covers four cases: a null executor, an executor that threw, a null status, and
        // an explicit Unknow. The half message is then left without a commit or rollback.
        // endTransaction(UNKNOW) returns without contacting the broker.
        switch (transactionStatus == null ? TransactionStatus.Unknow : transactionStatus) {
            case Unknow:
                ((TransactionalResultImpl) transactionalResult)
                        .endTransaction(LocalTransactionState.UNKNOW);
                return transactionalResult;
            case CommitTransaction:
                transactionalResult.commit();
                return transactionalResult;
            // A rollback is reported to the caller as an OMSRuntimeException after the rollback
            // request has been issued. Because endTransaction swallows broker errors, the
            // exception is thrown even if the rollback did not reach the broker.
            case RollbackTransaction:
                transactionalResult.rollback();
                throw new OMSRuntimeException(
                        "local transaction branch failed ,so transaction rollback");
        }

        return transactionalResult;
    }

    /**
     * Mirrors the non-generic send, except that the message is cast to GenericMessage.
     */
    @Override
    public <T> SendResult send(final Message message,
            GenericLocalTransactionExecuter<T> executor, Object arg) {
        final TransactionalResult transactionalResult = prepare(message);
        TransactionStatus transactionStatus = TransactionStatus.Unknow;
        if (executor != null) {
            try {
                // The cast sits inside the try, so a message that is not a GenericMessage ends up
                // logged as an executor failure and treated as Unknow.
                transactionStatus = executor.execute((GenericMessage) message, arg);
            } catch (Throwable e) {
                LOGGER.warn("exec LocalTransactionExecuter exception", e);
            }
        }

        switch (transactionStatus == null ? TransactionStatus.Unknow : transactionStatus) {
            case Unknow:
                ((TransactionalResultImpl) transactionalResult)
                        .endTransaction(LocalTransactionState.UNKNOW);
                return transactionalResult;
            case CommitTransaction:
                transactionalResult.commit();
                return transactionalResult;
            case RollbackTransaction:
                transactionalResult.rollback();
                throw new OMSRuntimeException(
                        "local transaction branch failed ,so transaction rollback");
        }

        return transactionalResult;
    }

    /**
     * Exceptions thrown before the try block, such as the service-state, checker and immunity-time
     * checks, reach the caller unwrapped. Failures inside the try are wrapped in
     * OMSRuntimeException.
     */
    @Override public TransactionalResult prepare(Message message) {
        checkProducerServiceState(defaultMQProducer.getDefaultMQProducerImpl());

        // Validation uses the caller's topic before namespace wrapping, matching the topics used
        // at registration.
        validateTransactionChecker(message);

        com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.Message msgRMQ = MQUtil
                .msgConvert(message);

        DevGroupUtils.injectDevGroupOnDemand(msgRMQ);
        // Namespace wrapping happens after checker validation and before sending, so the broker
        // sees the namespaced topic.
        msgRMQ.setTopic(
                NamespaceUtil.wrapNamespace(this.defaultMQProducer.getNamespace(),
                msgRMQ.getTopic()));

        String txnCheckSecInProperty = msgRMQ.getUserProperty("CHECK_IMMUNITY_TIME_IN_SECONDS");
        // A per-message value is only range-checked, not rewritten. For example, a message
        // carrying "300" keeps it even if the producer default is 120, while "700" throws
        // IllegalArgumentException.
        if (txnCheckSecInProperty != null) { //用户指定的优先
            checkImmunityTime(Long.valueOf(txnCheckSecInProperty));
        } else if (checkImmunityTimeInSeconds != NOOP_CHECK_IMMUNITY_TIME) {
            msgRMQ.putUserProperty("CHECK_IMMUNITY_TIME_IN_SECONDS",
                Long.toString(checkImmunityTimeInSeconds));
        }

        SendMessageContext sendMessageContext = TraceUtils
                .producerSendStart(msgRMQ)
                .setGroup(this.group)
                .setMsgType(MessageType.Trans_Msg_Half);

        try {
            Validators.checkMessage(msgRMQ, defaultMQProducer);
            com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.producer.SendResult sendResultRMQ = null;
            // These properties mark the message as a transactional half message and record the
            // producer group. They are set after Validators.checkMessage, so they are not part of
            // that check.
            com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.MessageAccessor.putProperty(msgRMQ,
                    "TRAN_MSG", "true");
            com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.MessageAccessor.putProperty(msgRMQ,
                    "PGROUP", defaultMQProducer.getProducerGroup());
            sendResultRMQ = defaultMQProducerImpl.send(msgRMQ);
            checkSendResultRMQ(sendResultRMQ);
            message.setMsgID(sendResultRMQ.getMsgId());
            // When the broker returns a transaction id, it replaces the message id on the caller's
            // message and is stored on the converted message, which TransactionalResultImpl later
            // uses for the end-transaction trace.
            if(sendResultRMQ.getTransactionId()!=null){
                msgRMQ.putUserProperty("__transactionId__",sendResultRMQ.getTransactionId());
                message.setMsgID(sendResultRMQ.getTransactionId());
            }
            sendMessageContext.setSendResult(sendResultRMQ);

            return new TransactionalResultImpl(sendResultRMQ, message, msgRMQ);
        } catch (Exception e) {
            sendMessageContext.setException(e);
            throw new OMSRuntimeException(e);
        } finally {
            // Runs on success and failure alike, so every prepare attempt produces a trace end and
            // a metrics sample.
            TraceUtils.producerSendEnd(sendMessageContext);
            Metrics.send(sendMessageContext);
        }
    }

    /**
     * check, at send time, if there is a registered transactionChecker
     *
     * @param message
     */
    private void validateTransactionChecker(Message message) {
        // Rules checked per kind of checker: none is an error, and a multi-topic checker must
        // cover the topic. A checker supplied directly to the constructor skips the per-topic
        // check.
        if (transactionChecker == null) {
            throw new IllegalStateException("transactionChecker is not registered");
        }

        if (this.transactionChecker instanceof MultiGenericTransactionCheckerImpl) {
            MultiGenericTransactionCheckerImpl transactionChecker = (MultiGenericTransactionCheckerImpl) this.transactionChecker;
            if (!transactionChecker.isTransactionCheckerRegistered(message.getTopic())) {
                throw new IllegalStateException(String.format("transactionChecker is not registered for %s", message.getTopic()));
            }
        }

        if (this.transactionChecker instanceof MultiTransactionCheckerImpl) {
            // A message carrying a schema id is treated as generic and rejected when only the
            // non-generic multi-topic checker is installed.
            if (StringUtils.isNotEmpty(message.getSystemProperties("__SCHEMA.ID"))) {
                throw new IllegalStateException("generic message can not be sent with transactionChecker is registered");
            }

            MultiTransactionCheckerImpl transactionChecker = (MultiTransactionCheckerImpl) this.transactionChecker;
            if (!transactionChecker.isTransactionCheckerRegistered(message.getTopic())) {
                throw new IllegalStateException(String.format("transactionChecker is not registered for %s", message.getTopic()));
            }
        }
    }

    /**
     * Builds a single-bean Pub trace with the namespace stripped from both group and topic. The
     * bean is typed Trans_msg_Commit for both outcomes, and only the success flag tells commit
     * from rollback. Failures are logged rather than thrown, so tracing cannot disturb settlement.
     */
    protected void sendTraceData(Message message, boolean success) {
        try {
            TraceContext traceContext = new TraceContext();
            traceContext.setTraceType(TraceType.Pub);
            traceContext.setGroupName(NamespaceUtil.withoutNamespace(defaultMQProducer.getProducerGroup()));
            traceContext.setRegionId("DefaultRegion");
            traceContext.setSuccess(success);

            TraceBean traceBean = new TraceBean();
            traceBean.setTopic(NamespaceUtil.withoutNamespace(message.getTopic()));
            traceBean.setMsgId(message.getMsgID());
            traceBean.setMsgType(MessageType.Trans_msg_Commit);

            List<TraceBean> traceBeans = new ArrayList<TraceBean>();
            traceBeans.add(traceBean);
            traceContext.setTraceBeans(traceBeans);
            traceDispatcher.append(traceContext);
        } catch (Exception e) {
            LOGGER.error("transaction commit tracedata failed", e);
        }
    }

    /**
     * Overrides only construction. It sets the inherited namespace and group directly and swaps in
     * LocalFirstMQProducerImpl as both its own implementation and the outer class's.
     */
    class LocalFirstTransactionMQProducer extends TransactionMQProducer {
        public LocalFirstTransactionMQProducer(final String namespace, final String producerGroup, RPCHook rpcHook) {
            this.namespace = namespace;
            this.producerGroup = producerGroup;
            defaultMQProducerImpl = new LocalFirstMQProducerImpl(this, rpcHook);
            TransactionProducerImpl.this.defaultMQProducerImpl = defaultMQProducerImpl;
        }
    }

    /**
     * Holds the send result and both message forms from prepare so that commit or rollback can
     * address the same half message later.
     */
    class TransactionalResultImpl extends TransactionalResult {
        private com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.producer.SendResult sendResultRMQ;
        private Message message;
        private com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.Message msgRMQ;

        TransactionalResultImpl(com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.producer.SendResult sendResultRMQ,
                Message message,
                com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.Message msgRMQ) {
            this.sendResultRMQ = sendResultRMQ;
            this.message = message;
            this.msgRMQ = msgRMQ;
            // The id exposed here is the broker message id, whereas prepare may have set the
            // caller's message id to the transaction id instead.
            setMessageId(sendResultRMQ.getMsgId());
            // The topic comes from the queue in the send result rather than from the caller's
            // message.
            setTopic(sendResultRMQ.getMessageQueue().getTopic());
        }

        @Override
        public void commit() {
            endTransaction(LocalTransactionState.COMMIT_MESSAGE);
        }

        @Override
        public void rollback() {
            endTransaction(LocalTransactionState.ROLLBACK_MESSAGE);
        }

        /**
         * UNKNOW returns immediately, with no broker call, trace or metrics. Other states are sent
         * once, and a failure is only logged and recorded on the trace, so commit and rollback
         * never throw for broker errors.
         */
        private void endTransaction(final LocalTransactionState state) {
            if (state == LocalTransactionState.UNKNOW) {
                return;
            }

            SendMessageContext sendMessageContext = TraceUtils
                    .producerSendStart(msgRMQ)
                    .setGroup(group)
                    .setCommunicationMode(CommunicationMode.ONEWAY)
                    .setMsgType(MessageType.Trans_msg_Commit)
                    .setTransactionState(state);

            try {
                defaultMQProducerImpl.endTransaction(sendResultRMQ, state, null);
                if (LocalTransactionState.UNKNOW != state) {
                    sendTraceData(message, LocalTransactionState.COMMIT_MESSAGE.equals(state));
                }
            } catch (Exception e) {
                LOGGER.warn("local transaction execute " + state + ", but end broker transaction failed", e);
                sendMessageContext.setException(e);
            } finally {
                // Trace end and metrics are recorded for every commit or rollback attempt, whether
                // or not the broker call succeeded.
                TraceUtils.producerSendEnd(sendMessageContext);
                Metrics.send(sendMessageContext);
            }
        }
    }

    /**
     * Accepts 60 to 600 seconds inclusive; for example, 60 and 600 pass, while 59 and 601 throw
     * IllegalArgumentException.
     */
    private void checkImmunityTime(long ck) {
        if (ck > MAX_CHECK_IMMUNITY_TIME_IN_SECONDS || ck < MIN_CHECK_IMMUNITY_TIME_IN_SECONDS) {
            throw new IllegalArgumentException(String.format("CHECK_IMMUNITY_TIME_IN_SECONDS %s should between [60, 600]", ck));
        }
    }
}
