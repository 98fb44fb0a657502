package com.alipay.sofa.example.mq;

import com.alipay.openmeta.registry.SchemaRegistryServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.constant.PermName;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.netty.TlsSystemConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * The servers the messaging client talks to, started in this process on loopback: the public name server and broker
 * 4.8.0 (store in a temporary directory, half messages checked back after a second) and the schema-registry stand-in
 * on 8888, which the VIP stand-in hands out for the domain "openmeta.loopback" (-Dantvip.openmeta.loopback=127.0.0.1).
 */
public class MessageQueueServers {

    public static final String REGISTRY_URL = "antvip://openmeta.loopback";

    private final File         storeDir;

    private NamesrvController  namesrv;

    private BrokerController   broker;

    private SchemaRegistryServer registry;

    private int                namesrvPort;

    public MessageQueueServers() throws IOException {
        // One directory per instance, shared by the name server's config files, the broker's home
        // and the store's commit log and queues.
        storeDir = Files.createTempDirectory("sofamq-store").toFile();
    }

    public MessageQueueServers start() throws Exception {
        // what the public servers' own start classes set: the protocol version of their requests, and no TLS
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        System.setProperty(TlsSystemConfig.TLS_SERVER_MODE, "disabled");
        // The port is chosen before the broker config is built, because the broker registers with
        // getNamesrvAddr(), which reads this field.
        namesrvPort = freePort();
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        // Keeps the name server's key-value and properties files in the temporary directory rather
        // than their default location.
        namesrvConfig.setKvConfigPath(new File(storeDir, "kvConfig.json").getPath());
        namesrvConfig.setConfigStorePath(new File(storeDir, "namesrv.properties").getPath());
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(namesrvPort);
        namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        // initialize() has to run before start().
        namesrv.initialize();
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setRocketmqHome(storeDir.getPath());
        brokerConfig.setBrokerName("broker-a");
        brokerConfig.setBrokerIP1("127.0.0.1");
        // The name server must already be listening here, since the broker registers with this
        // address when it starts.
        brokerConfig.setNamesrvAddr(getNamesrvAddr());
        brokerConfig.setAutoCreateTopicEnable(true);
        // Lets consumers subscribe with expressions on message properties rather than only tags.
        brokerConfig.setEnablePropertyFilter(true);
        // With a 1000 ms check interval and a 1000 ms transaction timeout, a half message left
        // undecided reaches the producer's checker about a second after it was sent.
        brokerConfig.setTransactionCheckInterval(1000);
        brokerConfig.setTransactionTimeOut(1000);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(freePort());
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(storeDir.getPath());
        storeConfig.setStorePathCommitLog(new File(storeDir, "commitlog").getPath());
        // 16 * 1024 * 1024 makes each commit log file 16 MiB.
        storeConfig.setMappedFileSizeCommitLog(16 * 1024 * 1024);
        // A consume-queue entry takes 20 bytes, so 30000 * 20 = 600000 bytes holds 30000 entries
        // per file.
        storeConfig.setMappedFileSizeConsumeQueue(30000 * 20);
        storeConfig.setMaxHashSlotNum(10000);
        storeConfig.setMaxIndexNum(40000);
        storeConfig.setDiskMaxUsedSpaceRatio(99);
        broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        // Throwing here keeps an uninitialized broker from starting; the name server is already
        // running, and shutdown() can still stop it because its field is set.
        if (!broker.initialize()) {
            throw new IllegalStateException("broker failed to initialize");
        }
        broker.start();

        // Must be set before any client resolves REGISTRY_URL's domain.
        System.setProperty("antvip.openmeta.loopback", "127.0.0.1");
        registry = new SchemaRegistryServer("127.0.0.1", SchemaRegistryServer.DEFAULT_PORT);
        registry.start();
        return this;
    }

    /**
     * The endpoint of the client: "namesrv://127.0.0.1:port".
     */
    public String getEndpoint() {
        return "namesrv://" + getNamesrvAddr();
    }

    public String getNamesrvAddr() {
        return "127.0.0.1:" + namesrvPort;
    }

    /**
     * Creates the topic (under the client's namespace, e.g. "SOFAMQ_DEFAULT_INS%T1") and tells the name server.
     */
    public void createTopic(String topic) {
        // Four read and four write queues with read and write permission; the caller passes the
        // full, already namespaced topic name.
        TopicConfig topicConfig = new TopicConfig(topic, 4, 4, PermName.PERM_READ | PermName.PERM_WRITE);
        broker.getTopicConfigManager().updateTopicConfig(topicConfig);
        // Registers with the name server at once, so producers can find the new topic's route
        // right after this call.
        broker.registerBrokerAll(true, false, true);
    }

    public void shutdown() {
        // The null checks let shutdown() follow a start() that failed partway.
        if (registry != null) {
            registry.stop();
        }
        if (broker != null) {
            broker.shutdown();
        }
        if (namesrv != null) {
            namesrv.shutdown();
        }
    }

    /**
     * A port that is free together with port - 2, which the broker takes for its second channel.
     */
    private static int freePort() throws IOException {
        // Gives up with an IOException after 100 candidates.
        for (int i = 0; i < 100; i++) {
            int port;
            // Port 0 lets the operating system choose a free port, and the socket is closed again
            // before the port is handed out.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // Above 1026 so that port - 2 stays above 1024; for example, 1027 checks 1025.
            if (port > 1026) {
                // Binding port - 2 shows it is free at this moment, and the try block closes the
                // socket again before returning.
                try (ServerSocket other = new ServerSocket(port - 2)) {
                    return port;
                } catch (IOException busy) {
                    // try another
                }
            }
        }
        throw new IOException("no free port");
    }
}
