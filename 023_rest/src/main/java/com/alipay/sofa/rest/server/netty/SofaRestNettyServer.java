/*
 * Runs a RESTEasy deployment on Netty. start builds one request dispatcher and then, for each
 * configured connector, creates its own NIO event loop group, worker thread pool and bootstrap,
 * binds it and records the bound channel in a static channel group; once every connector is bound
 * it publishes each service from getServices. stop undoes this: it calls the parent stop, closes
 * every channel in that group, shuts down the loop groups and worker pools, and stops the
 * deployment. state is set to 2 when start begins, 4 when it completes and 8 after stop. A
 * deployment must be injected or set with setDeployment before start.
 */
package com.alipay.sofa.rest.server.netty;

import com.alipay.sofa.rest.log.RestLoggerFactory;
import com.alipay.sofa.rest.server.AbstractRestServer;
import com.alipay.sofa.rest.server.Server;
import com.alipay.sofa.rest.server.ServerConfig;
import com.alipay.sofa.rest.server.ServerRequestDispatcher;
import com.alipay.sofa.rest.server.netty.support.RequestDispatcher;
import com.alipay.sofa.rest.server.netty.support.RequestHandler;
import com.alipay.sofa.rest.server.netty.support.RestEasyHttpRequestDecoder;
import com.alipay.sofa.rest.server.netty.support.RestEasyHttpResponseEncoder;
import com.alipay.sofa.rest.server.service.Service;
import com.alipay.sofa.rest.server.service.ServicePublisher;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.ImmediateEventExecutor;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jboss.resteasy.core.SynchronousDispatcher;
import org.jboss.resteasy.plugins.server.embedded.EmbeddedJaxrsServer;
import org.jboss.resteasy.plugins.server.embedded.SecurityDomain;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.slf4j.Logger;

@Singleton
public class SofaRestNettyServer extends AbstractRestServer implements Server,
                                                          EmbeddedJaxrsServer {

    private static final Logger                                 logger             = RestLoggerFactory
                                                                                       .getLogger(SofaRestNettyServer.class);

    /**
     * each connector record
     */
    protected List<ServerBootstrap>                             nettyServerBootstraps = Lists.newArrayList();

    /**
     * Stored as given by the constructor or setDeployment, even when null; start checks it and
     * throws IllegalStateException if it is still null.
     */
    protected ResteasyDeployment                                deployment         = null;

    /**
     * Optional; it is read only when start builds the ServerRequestDispatcher, so it must be set
     * before start to take effect.
     */
    protected SecurityDomain                                    domain;

    /**
     * hold all channels. useful when stopping server
     */
    public static final ChannelGroup                            allChannels        = new DefaultChannelGroup(
                                                                                       "SofaRestNettyServer",
                                                                                       ImmediateEventExecutor.INSTANCE);

    /**
     * One NIO event loop group per connector, added before the SSL check in start, so a group made
     * for a rejected SSL connector is still listed and shut down by stop.
     */
    public final List<EventLoopGroup>                           eventLoopGroups    = new ArrayList<EventLoopGroup>();

    /**
     * One worker pool per connector. stop() shuts each of them down.
     */
    private final List<ExecutorService>                         workerExecutors    = new ArrayList<ExecutorService>();

    /**
     * the config
     */
    private ServerConfig                                        svrConf;

    /**
     * A null serverConfig is replaced by a default ServerConfig with a warning, while the
     * deployment is kept as passed and checked only in start.
     */
    @Inject
    public SofaRestNettyServer(ServerConfig serverConfig,
                               ResteasyDeployment resteasyDeployment,
                               ServicePublisher servicePublisher) {
        super(servicePublisher);
        if (serverConfig == null) {
            if (logger.isWarnEnabled()) {
                logger.warn("RestServerConfig is null,The default one will be used!");
            }
            svrConf = new ServerConfig();
        } else {
            svrConf = serverConfig;
        }

        deployment = resteasyDeployment;
    }

    public ServerConfig getRestServerConfig() {
        return svrConf;
    }

    /**
     * The root path comes only from ServerConfig.getRootResourcePath, so this setter throws on
     * every call.
     */
    @Override
    public void setRootResourcePath(String rootResourcePath) {
        throw new UnsupportedOperationException("use RestServerConfig");
    }

    @Override
    public void setDeployment(ResteasyDeployment deployment) {
        this.deployment = deployment;
    }

    @Override
    public ResteasyDeployment getDeployment() {
        return deployment;
    }

    @Override
    public void setSecurityDomain(SecurityDomain securityDomain) {
        this.domain = securityDomain;
    }

    @Override
    public void start() {
        // state becomes 2 before the deployment check, so a start that throws leaves it at 2
        // rather than 4.
        state = 2;
        if (deployment == null) {
            throw new IllegalStateException("No deployment found!");
        }

        // One dispatcher is shared by the decoder, encoder and handler of every connector; the
        // cast requires the deployment's dispatcher to be a SynchronousDispatcher, otherwise start
        // fails with ClassCastException.
        final RequestDispatcher dispatcher = new ServerRequestDispatcher(
            getComponentClassLoader(), (SynchronousDispatcher) deployment.getDispatcher(),
            deployment.getProviderFactory(), domain);

        // 针对多端口进行监听
        for (final ServerConfig.Connector connector : svrConf.getConnectors()) {
            logger.debug("Configure netty server with {}", connector);

            //Primary group to accept incoming connection
            ThreadFactory threadFactory = new DefaultThreadFactory("SOFA-REST-IO");
            // 0 lets netty choose its default thread count
            final NioEventLoopGroup group = new NioEventLoopGroup(0, threadFactory);
            eventLoopGroups.add(group);
            // The exception aborts start at this connector, so connectors handled earlier in the
            // loop stay bound and services are not published.
            if (connector.getSslContext() != null) {
                throw new UnsupportedOperationException("ssl connector is unsupported now!");
            }

            InetSocketAddress socketAddress;
            // A null or empty hostname binds the wildcard address, so a connector with port 8080
            // and no hostname listens on all local interfaces.
            if (null != connector.getHostname() && !connector.getHostname().isEmpty()) {
                socketAddress = new InetSocketAddress(connector.getHostname(), connector.getPort());
            } else {
                socketAddress = new InetSocketAddress(connector.getPort());
            }

            final ServerBootstrap bootstrap = new ServerBootstrap();
            // The decoder, encoder and handler are created once per connector and added to every
            // accepted channel's pipeline, which works because each class is marked @Sharable; the
            // decoder also takes the connector's keep-alive flag.
            final RestEasyHttpRequestDecoder resteasyDecoder = new RestEasyHttpRequestDecoder(
                dispatcher.getDispatcher(), svrConf.getRootResourcePath(), RestEasyHttpRequestDecoder.Protocol.HTTP,
                connector.isKeepAlive());
            final RestEasyHttpResponseEncoder resteasyEncoder = new RestEasyHttpResponseEncoder(dispatcher);
            // Each connector gets its own fixed pool of getExecutorThreadCount threads, so two
            // connectors with a count of 10 run 20 worker threads; RequestHandler runs dispatching
            // on this pool instead of the I/O thread.
            ExecutorService worksExec = Executors.newFixedThreadPool(svrConf.getExecutorThreadCount(),
                    new DefaultThreadFactory("SOFA-REST-WORK"));
            workerExecutors.add(worksExec);
            final RequestHandler resteasyRequestHandler = new RequestHandler(dispatcher,
                    getRestServerConfig().getRootResourcePath(), worksExec);

            // Configure the server.
            bootstrap.group(group).channel(NioServerSocketChannel.class)
                .localAddress(socketAddress)
                .childHandler(new ChannelInitializer<SocketChannel>() {

                    // Inbound order per connection: HttpServerCodec parses bytes,
                    // HttpObjectAggregator joins the parts into one full request of at most
                    // getMaxRequestSize bytes, the decoder builds a NettyHttpRequest and the
                    // handler dispatches it; responses written by the handler pass back through
                    // the encoder and then the codec.
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        ChannelPipeline pipeline = ch.pipeline();

                        pipeline.addLast(new HttpServerCodec());
                        pipeline.addLast(new HttpObjectAggregator(connector.getMaxRequestSize()));
                        pipeline.addLast("resteasyDecoder", resteasyDecoder);
                        pipeline.addLast("resteasyEncoder", resteasyEncoder);
                        pipeline.addLast("handler", resteasyRequestHandler);
                    }
                });

            // Bind is awaited, so the server accepts calls once start returns, and a failure such
            // as a taken port is thrown here.
            ChannelFuture channelFuture = bootstrap.bind().syncUninterruptibly();

            // Added only after a successful bind; stop clears this list.
            nettyServerBootstraps.add(bootstrap);
            //add to group, to close all channels when we shutdown the server.
            allChannels.add(channelFuture.channel());
            logger.info("server connector works,{}", connector);
        }

        // Publishing runs only after every connector has bound, so a bind failure leaves all
        // services unpublished.
        for (Service service : this.getServices()) {
            publishService(service);
        }
        state = 4;
    }

    /**
     * Order matters: the parent stop runs first, then every tracked channel is closed and awaited
     * before the event loops and worker pools that serve them are shut down, and the deployment is
     * stopped last; because allChannels is static, channels added by any instance of this class
     * are closed.
     */
    @Override
    public void stop() {
        logger.debug("server stop ...");
        super.stop();

        // 关闭接受的事件
        allChannels.close().awaitUninterruptibly();

        // 关闭当前的服务
        for (EventLoopGroup eventLoopGroup : eventLoopGroups) {
            // shutdownGracefully is not awaited, so stop can return while the I/O threads are
            // still finishing.
            eventLoopGroup.shutdownGracefully();
        }
        // the worker threads are not daemons, so they would keep the JVM alive after stop
        for (ExecutorService workerExecutor : workerExecutors) {
            // shutdown rejects new tasks but lets queued requests run to completion; it does not
            // wait for them to end.
            workerExecutor.shutdown();
        }
        workerExecutors.clear();

        deployment.stop();
        nettyServerBootstraps.clear();
        state = 8;
        logger.info("server stopped.");
    }
}
