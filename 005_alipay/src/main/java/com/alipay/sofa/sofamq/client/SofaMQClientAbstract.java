/*
 * Shared base for the messaging clients. The constructor merges explicit properties, JVM system
 * properties, endpoint query parameters and endpoint-implied values into one Properties object. It
 * then validates credentials and the cell, builds an endpoint when none was given, and resolves
 * the name server list from that endpoint. A single-thread scheduler re-resolves the list every 90
 * seconds and, once the started flag is set, passes any change to the subclass through
 * updateNameServerAddr. Subclasses also get helpers for instance names, namespaces, selector
 * conversion, send-result and producer-state checks, and start and shutdown steps for the trace
 * dispatcher, schema provider and scheduler.
 */
package com.alipay.sofa.sofamq.client;

import com.alipay.openmeta.client.DefaultOpenMetaClient;
import com.alipay.openmeta.client.ServerAddressing;
import com.alipay.sofa.openmeta.client.addressing.AntVIPBasedServerAddressing;
import com.alipay.sofa.sofamq.auth.authority.SessionCredentials;
import com.alipay.sofa.sofamq.client.address.AntVipAddressing;
import com.alipay.sofa.sofamq.client.address.RealNode;
import com.alipay.sofa.sofamq.client.function.Predicate;
import com.alipay.sofa.sofamq.client.schema.NoopSchemaValidator;
import com.alipay.sofa.sofamq.client.schema.OpenMetaBasedSchemaProvider;
import com.alipay.sofa.sofamq.client.schema.SchemaProvider;
import com.alipay.sofa.sofamq.client.schema.SchemaValidator;
import com.alipay.sofa.sofamq.client.schema.SofaMQSchemaValidator;
import com.alipay.sofa.sofamq.client.trace.dispatch.AsyncDispatcher;
import com.alipay.sofa.sofamq.client.util.Arguments;
import com.alipay.sofa.sofamq.client.util.DevGroupUtils;
import com.alipay.sofa.sofamq.org.shade.apache.commons.lang3.StringUtils;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.consumer.MessageSelector;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.exception.MQClientException;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.impl.producer.DefaultMQProducerImpl;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.producer.SendResult;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.UtilAll;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.namesrv.TopAddressing;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.logging.InternalLogger;

import io.openmessaging.api.OMSResponseStatus;
import io.openmessaging.api.exception.OMSRuntimeException;
import io.openmessaging.api.exception.OMSTimeOutException;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SofaMQClientAbstract {

    private final static InternalLogger LOGGER = ClientLoggerUtil.getClientLogger();

    /**
     * The caller's own Properties object, changed in place by the constructor with every filled
     * value; later lookups and masked error messages read it.
     */
    protected final Properties properties;

    protected final SessionCredentials sessionCredentials = new SessionCredentials();

    /**
     * Latest resolved name server list; set in the constructor and replaced by the refresh task
     * only when a lookup returns a different non-null string.
     */
    protected String nameServerAddr;

    protected String dataCenter;

    /**
     * Upper-cased cell, or null when no property, system property, endpoint or local lookup
     * supplied one.
     */
    protected String cell;

    /**
     * True only when the ldc property is exactly "true"; like antfinMode, it requires a cell,
     * selects the default pool endpoint and appends the cell to the namespace.
     */
    protected boolean ldc;

    protected boolean antfinMode;

    /**
     * True only when the shared property equals "shared"; such clients skip endpoint merging and
     * build an acvip endpoint from a system property.
     */
    protected boolean shared;

    protected AsyncDispatcher traceDispatcher = null;
    /**
     * Read by isStarted to decide whether address refreshes reach the subclass; nothing in this
     * class sets it.
     */
    protected final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * One thread that runs only the name server refresh task; shutdown stops it.
     */
    private final ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(1,
        new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "SofaMQClient-UpdateNameServerThread");
            }
        });

    protected SchemaProvider schemaProvider;

    /**
     * Always assigned by the constructor: backed by schemaProvider when a registry URL is
     * configured, otherwise a no-op validator, in which case schemaProvider stays null.
     */
    protected SchemaValidator schemaValidator;

    public SofaMQClientAbstract(final Properties properties) {
        // Runs before credentials are checked. An explicit property always wins. A blank system
        // property is ignored; the instance's default waits for the endpoint's own information.
        fillSystemProperty(properties, "instanceId", "com.alipay.instanceid");
        fillSystemProperty(properties, "cell", "com.alipay.ldc.zone");
        fillSystemProperty(properties, "ldc", "zmode");
        // Both keys fall back to fixed non-empty defaults, so updateCredential below fails only
        // when the caller explicitly supplied an empty key.
        fillSystemProperty(properties, "accessKey", "com.telnonor.mw.access", "SOFAMQ_DEFAULT_AK");
        fillSystemProperty(properties, "secretKey", "com.telnonor.mw.secret", "SOFAMQ_DEFAULT_SK");
        fillSystemProperty(properties, "dataCenter", "com.alipay.ldc.datacenter");
        fillSystemProperty(properties, "shared", "com.alipay.env");
        this.properties = properties;

        // Credentials are validated before any endpoint work, so a bad key fails the constructor
        // before any network lookup.
        updateCredential(properties);

        shared = "shared".equals(this.properties.getProperty("shared"));
        String endpoint = this.properties.getProperty("endpoint");
        if (null != endpoint && !shared) {
            // Query parameters, then implied values, fill only keys that are still absent, so
            // explicit and system properties win, and query values win over implied ones.
            fillMissingProperty(MQUtil.splitQuery(endpoint), this.properties);
            fillMissingProperty(MQUtil.getEndpointImpliedInfo(endpoint), this.properties);
            // fill cell from local when it is missing
            if ((!this.properties.containsKey("cell") || StringUtils.isBlank(this.properties.get("cell").toString()))
                && StringUtils.isNotBlank(MQUtil.getLocalCell())) {
                this.properties.put("cell", MQUtil.getLocalCell());
            }

        }
        // Filled again after endpoint merging, so an instanceId taken from the endpoint takes
        // precedence over the fixed default.
        fillSystemProperty(this.properties, "instanceId", "com.alipay.instanceid", "SOFAMQ_DEFAULT_INS");
        //get properties
        String instanceId = this.properties.getProperty("instanceId");
        ldc = "true".equals(this.properties.get("ldc"));
        // Upper-casing normalises the cell, e.g. "gz00a" becomes "GZ00A", and the normalised value
        // is written back for later readers.
        cell = StringUtils.upperCase(this.properties.getProperty("cell"));
        if (null != cell) {
            this.properties.put("cell", cell);
        }

        antfinMode = "antfin".equals(this.properties.getProperty("site"));
        // Cell-aware modes cannot build the default endpoint or the namespace without a cell, so
        // they fail here.
        if ((ldc || antfinMode) && cell == null) {
            throw new OMSRuntimeException(String.format("please set Cell. [props:%s]", maskSecret(properties)));
        }

        dataCenter = properties.getProperty("dataCenter");

        // With no endpoint, shared clients build an acvip endpoint from a system property plus
        // instanceId, and cell-aware clients build an antvip endpoint from the cell; other clients
        // keep none, and the lookup below throws.
        if (null == endpoint) {
            if (shared) {
                String endpointAddr = System.getProperty("com.telnonor.antvip.endpoint");
                if (null != endpointAddr) {
                    this.properties.put("endpoint",
                        String.format("acvip://%s/%s-%s", endpointAddr, instanceId, "SOFAMQ"));
                }
            } else if (ldc || antfinMode) {
                this.properties
                    .put("endpoint",
                        String.format("antvip://%s/sofamqnamesrv-pool.%s.corp.example", "antvip-pool", cell));
            }

        }

        //get nameServer address
        nameServerAddr = fetchNameServerAddr();
        if (null == nameServerAddr) {
            throw new OMSRuntimeException("Can not find name server, May be your network problem.");
        }
        // First refresh after 10 seconds, then every 90 seconds. nameServerAddr changes only on a
        // different non-null result, and the subclass is told only once started.
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                try {
                    String nsAddrs = fetchNameServerAddr();
                    if (null != nsAddrs && !nameServerAddr.equals(nsAddrs)) {
                        nameServerAddr = nsAddrs;
                        if (isStarted()) {
                            updateNameServerAddr(nsAddrs);
                        }
                    }
                } catch (Throwable e) {
                    // Catching every Throwable keeps the fixed-rate schedule alive, since an
                    // exception escaping run would cancel all later executions.
                    LOGGER.error("update name server periodically failed. [props:%s]", maskSecret(properties), e);
                }
            }
        }, 10000, 90000, TimeUnit.MILLISECONDS);

        // A non-empty schemaRegistryUrl enables schema validation through a provider client built
        // from that URL.
        String openMetaUrl = properties.getProperty("schemaRegistryUrl");
        if (!Arguments.isEmpty(openMetaUrl)) {
            LOGGER.info("init openmeta client with {}",openMetaUrl);
            ServerAddressing serverAddressing = new AntVIPBasedServerAddressing(openMetaUrl);
            schemaProvider = new OpenMetaBasedSchemaProvider(new DefaultOpenMetaClient(serverAddressing));
            schemaValidator = new SofaMQSchemaValidator(schemaProvider);
        }else{
            schemaValidator = new NoopSchemaValidator();
        }
    }

    /**
     * Runs on the refresh thread rather than the caller's thread, and only after the client has
     * started.
     */
    protected abstract void updateNameServerAddr(String nsAddr);

    private void fillSystemProperty(Properties properties, String propertyKey, String systemPropertyKey) {
        fillSystemProperty(properties, propertyKey, systemPropertyKey, null);
    }

    /**
     * Fills propertyKey only when it is absent: a non-blank system property wins, then
     * defaultValue if given; a key already present, even empty, is left untouched.
     */
    private void fillSystemProperty(Properties properties, String propertyKey, String systemPropertyKey,
                                    String defaultValue) {
        if (properties.getProperty(propertyKey) == null) {
            String value = System.getProperty(systemPropertyKey);
            if (StringUtils.isNotBlank(value)) {
                properties.put(propertyKey, value);
            } else if (defaultValue != null) {
                properties.put(propertyKey, defaultValue);
            }
        }
    }

    /**
     * Copies only keys missing from dest, so existing values are never overwritten.
     */
    private void fillMissingProperty(Map<String, String> src, Properties dest) {
        for (String key : src.keySet()) {
            if (!dest.containsKey(key)) {
                dest.put(key, src.get(key));
            }
        }
    }

    /**
     * Chooses the lookup by endpoint scheme and never returns null; a null endpoint or any lookup
     * that yields no address ends in an OMSRuntimeException.
     */
    private String fetchNameServerAddr() {
        String nsAddrs = null;
        String endpoint = properties.getProperty("endpoint");
        if (null != endpoint) {
            if (endpoint.startsWith("acvip://")) {
                final Set<String> dataCenters = new HashSet<String>();
                final List<RealNode> realNodes = new LinkedList<RealNode>();

                String instanceId = properties.getProperty("instanceId");
                nsAddrs = new AntVipAddressing(endpoint)
                    .instanceId(instanceId)
                    .accessKey(properties.getProperty("accessKey"))
                    .secretKey(properties.getProperty("secretKey"))
                    .fetchNSAddr(new Predicate<RealNode>() {
                        @Override
                        public boolean test(RealNode realNode) {
                            // The predicate sees every node: it records the node and any non-blank
                            // data center, and accepts a node whose data center equals the
                            // configured one, or a node without one when none is configured.
                            if (StringUtils.isNotBlank(realNode.getDataCenter())) {
                                dataCenters.add(realNode.getDataCenter());
                            }
                            realNodes.add(realNode);
                            return StringUtils.equals(dataCenter, realNode.getDataCenter())
                                   || (StringUtils.isBlank(dataCenter) && StringUtils.isBlank(realNode
                                       .getDataCenter()));
                        }
                    });
                //dataCenter kind is less than 2 and don't match specified data center, it means the result include all data center
                if (null == nsAddrs && dataCenters.size() < 2) {
                    nsAddrs = AntVipAddressing.combineAddrs(realNodes, AntVipAddressing.MATCH_ALL);
                }
                //several data centers are available but none matched
                if (null == nsAddrs && dataCenters.size() != 0) {
                    throw new OMSRuntimeException(String
                        .format("Can not find name server with endpoint[%s] dataCenter[%s], available dataCenter %s.\n"
                                + "You can set dataCenter in two ways:\n"
                                + "1. set (PropertyKeyConst.DATA_CENTER, xxx) when init AccessPoint.\n"
                                + "2. set java vm option -Dcom.alipay.ldc.datacenter=xxx. [props:%s]", endpoint,
                            dataCenter, dataCenters, maskSecret(properties)));
                }

                // Reachable only when no node had a data center and combining all nodes still gave
                // nothing.
                if (null == nsAddrs && StringUtils.isNotBlank(dataCenter)) {
                    throw new OMSRuntimeException(String
                        .format("Can not find name server with endpoint[%s] dataCenter[%s], available dataCenter %s.\n"
                                + "You can remove dataCenter setting or set dataCenter to empty. [props:%s]", endpoint,
                            dataCenter, dataCenters, maskSecret(properties)));
                }

                // Last check: an empty node list is reported together with the instanceId used.
                if (null == nsAddrs && realNodes.size() == 0) {
                    throw new OMSRuntimeException(String
                        .format("Can not find name server with endpoint[%s] instanceId[%s], please check whether config is correct. [props:%s]",
                            endpoint, instanceId, maskSecret(properties)));
                }
            } else if (endpoint.startsWith("antvip://")) {
                nsAddrs = new AntVipAddressing(endpoint).fetchNSAddr();
            } else if (endpoint.startsWith("namesrv://")) {
                nsAddrs = endpoint.replaceFirst("namesrv://", "");
            } else {
                // Any other endpoint is handed to TopAddressing as the address to query.
                nsAddrs = new TopAddressing(endpoint).fetchNSAddr();
            }
        }

        if (null != nsAddrs) {
            LOGGER.info("connected to endpoint {} success, {}", endpoint, nsAddrs);
            return nsAddrs;
        }
        throw new OMSRuntimeException(String.format("Can not find name server with endpoint %s. [props:%s]", endpoint,
            maskSecret(properties)));
    }

    /**
     * Works on a copy, so the live properties keep the real secret; only secretKey is masked.
     */
    private static Properties maskSecret(Properties props) {
        Properties copy = new Properties();
        copy.putAll(props);
        if (copy.containsKey("secretKey")) {
            copy.put("secretKey", "******");
        }
        return copy;
    }

    public String getNameServerAddr() {
        return nameServerAddr;
    }

    /**
     * Joins hex pid, hex hash of the name server list, hex nanoTime and encoded data-center info
     * with '#'; for example, pid 255 starts the name with "ff". nanoTime makes the name vary
     * between calls. Relies on nameServerAddr being set, which the constructor ensures.
     */
    protected String buildInstanceName() {
        String extInfo;
        // The dev-group key pair is added only when the environment enables dev groups.
        if (DevGroupUtils.clientEnableDevGroup()) {
            final String devGroupName = DevGroupUtils.getDevGroupNameFromEnv();
            extInfo = ClientId.key2Base64("0", dataCenter, "1", devGroupName);
        } else {
            extInfo = ClientId.key2Base64("0", dataCenter);
        }

        return Integer.toHexString(UtilAll.getPid()) + "#" + Integer.toHexString(nameServerAddr.hashCode()) + "#"
               + Long.toHexString(System.nanoTime()) + "#" + extInfo;
    }

    /**
     * Uses the instanceId property as the namespace; in cell-aware modes the cell follows a '|',
     * so instanceId MQ_INST with cell GZ00A gives "MQ_INST|GZ00A".
     */
    protected String getNamespace() {
        String namespace = null;
        String namespaceFromProperty = properties.getProperty("instanceId", null);
        if (StringUtils.isNotEmpty(namespaceFromProperty)) {
            // 优先使用用户置顶的namespace
            namespace = namespaceFromProperty;
            LOGGER.info("User specify namespace by property: {}.", namespace);
        }
        if (ldc || antfinMode) {
            namespace = namespace + "|" + cell;
        }
        return namespace;
    }

    /**
     * Lets a send go ahead only for RUNNING or an unlisted state; never-started, shut-down and
     * failed-start producers throw with their state in the message.
     */
    protected void checkProducerServiceState(DefaultMQProducerImpl producer) {
        switch (producer.getServiceState()) {
            case CREATE_JUST:
                throw new OMSRuntimeException(String.format("You do not have start the producer[" + UtilAll.getPid()
                                                            + "], %s", producer.getServiceState()));
            case SHUTDOWN_ALREADY:
                throw new OMSRuntimeException(String.format("Your producer has been shut down, %s",
                    producer.getServiceState()));
            case START_FAILED:
                throw new OMSRuntimeException(String.format(
                    "When you start your service throws an exception, %s", producer.getServiceState()));
            case RUNNING:
            default:
                break;
        }
    }


    /**
     * Starts only the trace dispatcher. A failure there is logged, not thrown, so tracing problems
     * do not stop the client; the started flag is not changed here.
     */
    public void start() {
        if (null != traceDispatcher) {
            try {
                traceDispatcher.start();
            } catch (MQClientException e) {
                LOGGER.warn("trace dispatcher start failed ", e);
            }
        }
    }


    /**
     * The access key is checked before the secret key. Only null or exactly empty values fail, so
     * whitespace-only keys are passed on.
     */
    public void updateCredential(final Properties credentialProperties) {
        if (null != credentialProperties.getProperty("accessKey")
            && !"".equals(credentialProperties.getProperty("accessKey"))) {
            if (null != credentialProperties.getProperty("secretKey")
                && !"".equals(credentialProperties.getProperty("secretKey"))) {
                sessionCredentials.updateContent(credentialProperties);
            } else {
                throw new OMSRuntimeException("update credential failed. please set secret key");
            }
        } else {
            throw new OMSRuntimeException("update credential failed. please set access key.");
        }
    }

    /**
     * Stops tracing, closes the schema provider with errors only logged, then shuts the scheduler
     * so no new refresh starts; a refresh already running is not interrupted.
     */
    public void shutdown() {
        if (null != traceDispatcher) {
            traceDispatcher.shutdown();
        }
        if(schemaProvider != null){
            try {
                schemaProvider.close();
            } catch (Exception e) {
                LOGGER.warn("close SchemaProvider exception",e);
            }
        }
        scheduledExecutorService.shutdown();
    }

    public boolean isStarted() {
        return started.get();
    }

    /**
     * Defined as not started, so a client that was never started also reports closed.
     */
    public boolean isClosed() {
        return !isStarted();
    }

    /**
     * Check SendResult for SendResultSync
     *
     * @throws OMSRuntimeException
     */
    protected void checkSendResultRMQ(SendResult sendResult) throws OMSRuntimeException {
        // A null result is accepted without error.
        if (sendResult == null) {
            return;
        }
        switch (sendResult.getSendStatus()) {
            case SEND_OK: {
                return;
            }
            // Both flush timeouts map to status 1504 and SLAVE_NOT_AVAILABLE to 1503, all thrown
            // as timeouts; any other non-OK status becomes a generic runtime error.
            case FLUSH_DISK_TIMEOUT: {
                throw new OMSTimeOutException(OMSResponseStatus.STATUS_1504.getStatusCode(), sendResult.getSendStatus()
                    .name());
            }
            case FLUSH_SLAVE_TIMEOUT: {
                throw new OMSTimeOutException(OMSResponseStatus.STATUS_1504.getStatusCode(), sendResult.getSendStatus()
                    .name());
            }
            case SLAVE_NOT_AVAILABLE: {
                throw new OMSTimeOutException(OMSResponseStatus.STATUS_1503.getStatusCode(), "SLAVE_NOT_AVAILABLE");
            }
            default: {
                throw new OMSRuntimeException(
                    String.format("Unknown response %s", sendResult.getSendStatus().name()));
            }
        }
    }


    /**
     * Maps by type name; a null selector becomes tag "*", which matches every tag. A selector with
     * a null type throws, and only the SQL92 and TAG names are accepted.
     */
    protected MessageSelector toMessageSelector(final io.openmessaging.api.MessageSelector selector) {
        String subExpression = "*";
        String type = "TAG";
        if (selector != null) {
            if (selector.getType() == null) {
                throw new OMSRuntimeException("Expression type is null!");
            }

            subExpression = selector.getSubExpression();
            type = selector.getType().name();
        }

        MessageSelector messageSelector;
        if ("SQL92".equals(type)) {
            messageSelector = MessageSelector.bySql(subExpression);
        } else if ("TAG".equals(type)) {
            messageSelector = MessageSelector.byTag(subExpression);
        } else {
            throw new OMSRuntimeException(String.format("Expression type %s is unknown!", type));
        }
        return messageSelector;
    }
}
