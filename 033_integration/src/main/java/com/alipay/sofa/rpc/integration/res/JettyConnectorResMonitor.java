/*
 * Publishes the settings of one Jetty NIO connector as a read-only CloudEngine resource of type
 * RPC. Each of the four attributes calls the connector's getter afresh whenever it is queried. All
 * four form a static list dump, and no dynamic view is set.
 */
package com.alipay.sofa.rpc.integration.res;

import com.alipay.cloudengine.kernel.management.AbstractMonitor;
import com.alipay.cloudengine.kernel.management.resource.ListDumper;
import com.alipay.cloudengine.kernel.spi.management.Permission;
import com.alipay.cloudengine.kernel.spi.management.ReadClosure;

import org.mortbay.jetty.nio.SelectChannelConnector;

public class JettyConnectorResMonitor extends AbstractMonitor {
    public static final String RESOURCE_NAME          = "jetty-connector";
    private static final String RESOURCE_TYPE          = "RPC";

    private final String[]      staticAttrs           = { "acceptors", "maxIdleTime",
                                                        "lowResourcesConnections", "lowResourcesMaxIdleTime" };

    /** jetty参数 */
    public JettyConnectorResMonitor(final SelectChannelConnector conn) {
        // The port is part of the resource name, so port 8080 gives jetty-connector-8080 and
        // connectors on different ports get distinct resource names.
        super(RESOURCE_NAME + "-" + conn.getPort(), RESOURCE_TYPE);
        // 获取acceptor数目
        put(new ReadClosure() {
            @Override
            public Object getValue() {
                return conn.getAcceptors();
            }
        }, "acceptors", Permission.readonly);
        // 获取最大空闲时间
        put(new ReadClosure() {
            @Override
            public Object getValue() {
                return conn.getMaxIdleTime();
            }
        }, "maxIdleTime", Permission.readonly);
        put(new ReadClosure() {
            @Override
            public Object getValue() {
                return conn.getLowResourcesConnections();
            }
        }, "lowResourcesConnections", Permission.readonly);
        put(new ReadClosure() {
            @Override
            public Object getValue() {
                return conn.getLowResourcesMaxIdleTime();
            }
        }, "lowResourcesMaxIdleTime", Permission.readonly);
        this.setStaticDumper(new ListDumper(this, staticAttrs));
    }
}
