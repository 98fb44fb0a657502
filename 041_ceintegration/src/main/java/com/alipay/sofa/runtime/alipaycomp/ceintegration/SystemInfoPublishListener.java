/*
 * After the application starts, this listener publishes a one-line description of the host and
 * runtime to the config server under a fixed SYSTEM data id. The payload is a query-string-like
 * text: the first non-loopback IPv4 address, then key=value pairs joined by '&'. These cover
 * selected JVM system properties, processor count, total memory, the app name, framework
 * properties, and the installed plugins taken from the OSGi PluginManager service. All failures
 * are logged and swallowed.
 */
package com.alipay.sofa.runtime.alipaycomp.ceintegration;

import com.alipay.cloudengine.plugin.manager.api.ArtifactDescriptor;
import com.alipay.cloudengine.plugin.manager.api.PluginManager;
import com.alipay.config.client.Publisher;
import com.alipay.config.client.PublisherRegistrar;
import com.alipay.config.client.registration.PublisherRegistration;
import com.alipay.sofa.runtime.ce.integration.activator.SofaActivator;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.google.inject.Singleton;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.osgi.framework.internal.core.FrameworkProperties;
import org.osgi.framework.ServiceReference;

/**
 * 应用启动后将 system 信息发布到 configserver
 */
@Singleton
public class SystemInfoPublishListener implements SofaRuntimeEventListener {

    private static final Logger     LOGGER            = Logger
                                                          .getLogger(SystemInfoPublishListener.class);
    private static final char       AND               = '&';
    private static final char       QUEST             = '?';
    private static final char       EQUAL             = '=';
    private static final char       COLON             = ':';
    private static final String     PUBLISHER_PREFIX  = "SOFASystemProperty-";
    /**
     * Iteration order here is the order the properties appear in the payload.
     */
    private static List<String>     systemProperties  = new LinkedList<String>();

    static {
        systemProperties.add("java.version");
        systemProperties.add("os.name");
        systemProperties.add("os.arch");
        systemProperties.add("os.version");
    }

    /*
     * (non-Javadoc)
     * @see com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener#support(com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent)
     */
    public boolean support(SofaRuntimeEvent event) {
        return event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STARTED;
    }

    /*
     * (non-Javadoc)
     * @see com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener#handleEvent(com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent)
     */
    public void handleEvent(SofaRuntimeEvent event) {
        // Catching everything keeps a publish failure from escaping the runtime event handling.
        try {
            publishSystemProp(event);
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }

    /**
     * 统计本机 system properties信息发送到 config-server
     */
    private void publishSystemProp(SofaRuntimeEvent event) throws Exception {
        String app = "sofa.service.app";
        String ver = "1.0";
        // Gives dataId "sofa.service.app:1.0@SYSTEM" and registryId
        // "SOFASystemProperty-sofa.service.app:1.0@SYSTEM".
        String dataId = app + ":" + ver + "@SYSTEM";
        String registryId = PUBLISHER_PREFIX + dataId;
        PublisherRegistration<String> registration = new PublisherRegistration<String>(registryId,
            dataId);
        registration.setGroup("SYSTEM");

        Publisher<String> publisher = PublisherRegistrar.register(registration);
        // The payload is fully built before publishing, so any exception while building it means
        // nothing is published.
        publisher.publish(getSystemPublishData(event));
    }

    /**
     * 获得发布内容：xxx.xxx.xxx.xxx?java.version=1.7
     */
    private String getSystemPublishData(SofaRuntimeEvent event) throws Exception {
        StringBuilder builder = new StringBuilder(getNetworkAddress());
        builder.append(QUEST);

        for (String sysProp : systemProperties) {
            // An unset property is appended as the text "null".
            builder.append(sysProp).append(EQUAL).append(System.getProperty(sysProp)).append(AND);
        }

        Runtime runtime = Runtime.getRuntime();
        builder.append("runtime.processors").append(EQUAL).append(runtime.availableProcessors())
            .append(AND);
        builder.append("runtime.totalMemory").append(EQUAL).append(runtime.totalMemory())
            .append(AND);
        builder.append("sofa.appName").append(EQUAL).append(event.sofaRuntimeContext.getAppName())
            .append(AND);
        // sofa.version and cloudengine.upgrade.version read the same framework property. Here a
        // missing value becomes "null", while the later entry falls back to "".
        builder.append("sofa.version")
            .append(EQUAL)
            .append(FrameworkProperties.getProperty("cloudengine.upgrade.version")).append(AND);
        builder.append("sofa.build.time")
            .append(EQUAL)
            .append(FrameworkProperties.getProperty("cloudengine.build.time")).append(AND);
        builder.append("cloudengine.upgrade.version")
            .append(EQUAL)
            .append(FrameworkProperties.getProperty("cloudengine.upgrade.version", ""))
            .append(AND);

        // get plugin version
        ServiceReference<PluginManager> pluginManagerServiceReference = SofaActivator.sofaPluginBundleContext
            .getServiceReference(PluginManager.class);

        // Both the reference and the service must exist. Otherwise the exception aborts publishing
        // and is only logged by handleEvent.
        if (pluginManagerServiceReference == null) {
            throw new Exception("Can't find PluginManager service from OSGi.");
        }

        PluginManager pluginManager = SofaActivator.sofaPluginBundleContext
            .getService(pluginManagerServiceReference);

        if (pluginManager == null) {
            throw new Exception("Can't find PluginManager service from OSGi.");
        }

        List<ArtifactDescriptor> installedPlugins = pluginManager.getInstalledPlugins();
        // Each plugin is written as name:version followed by ';'. With no plugins the last pair
        // has an empty value, and it takes no trailing '&'.
        String installedPluginsString = "";
        for (ArtifactDescriptor installedPlugin : installedPlugins) {
            installedPluginsString += (installedPlugin.getName() + COLON
                                       + installedPlugin.getVersion() + ";");
        }
        builder.append("cloudengine.plugin.version").append(EQUAL).append(installedPluginsString);

        return builder.toString();
    }

    /**
     * 获取本机网络地址，去除了 lo 网卡
     */
    private String getNetworkAddress() {
        try {
            Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
            while (netInterfaces.hasMoreElements()) {
                NetworkInterface ni = netInterfaces.nextElement();
                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress ip = addresses.nextElement();
                    // Skips loopback addresses and any address whose text contains ':' (IPv6), so
                    // the first IPv4 address found in interface order is returned.
                    if (!ip.isLoopbackAddress() && ip.getHostAddress().indexOf(COLON) == -1) {
                        return ip.getHostAddress();
                    }
                }
            }
            return "";
        } catch (Exception e) {
            // Lookup errors yield an empty address rather than failing the publish.
            return "";
        }
    }

    @Override
    public int getOrder() {
        return 0;
    }
}
