/* Stand-in for the VIP client, which asks a VIP server for the real servers of a domain. There is no VIP server here: the
 * servers of a domain come from the system property "antvip.<domain>", else from the key <domain> of the client's
 * properties file on the class path, as "ip[:port][@dataCenter],...", so a setting points each domain at this machine. */
package com.alipay.sofa.sofamq.com.shade.alipay.antvip.client;

import com.alipay.sofa.sofamq.com.shade.alipay.antvip.common.exception.AntVipIOException;
import com.alipay.sofa.sofamq.com.shade.alipay.antvip.common.exception.DomainNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DefaultAntVipClient implements AntVipClient {

    private final AntVipConfigure configure;

    private volatile boolean      closed;

    public DefaultAntVipClient(AntVipConfigure configure) {
        this.configure = configure;
    }

    @Override
    public boolean exist(String domain) {
        try {
            return lookup(domain) != null;
        } catch (AntVipIOException e) {
            return false;
        }
    }

    @Override
    public List<RealServer> getRealServers(String domain) throws AntVipIOException, DomainNotFoundException {
        if (closed) {
            throw new AntVipIOException("client closed", null);
        }
        String servers = lookup(domain);
        if (servers == null) {
            throw new DomainNotFoundException(domain);
        }
        List<RealServer> realServers = new ArrayList<RealServer>();
        for (String server : servers.split(",")) {
            server = server.trim();
            if (server.isEmpty()) {
                continue;
            }
            String dataCenter = null;
            int at = server.indexOf('@');
            if (at >= 0) {
                dataCenter = server.substring(at + 1);
                server = server.substring(0, at);
            }
            int port = 0;
            int colon = server.lastIndexOf(':');
            if (colon >= 0) {
                port = Integer.parseInt(server.substring(colon + 1));
                server = server.substring(0, colon);
            }
            realServers.add(new RealServer(server, port, dataCenter));
        }
        return realServers;
    }

    private String lookup(String domain) throws AntVipIOException {
        String servers = System.getProperty("antvip." + domain);
        if (servers != null) {
            return servers;
        }
        InputStream in = DefaultAntVipClient.class.getClassLoader().getResourceAsStream(configure.getConfigFile());
        if (in == null) {
            return null;
        }
        try {
            Properties properties = new Properties();
            properties.load(in);
            return properties.getProperty(domain);
        } catch (IOException e) {
            throw new AntVipIOException("can not read " + configure.getConfigFile(), e);
        } finally {
            try {
                in.close();
            } catch (IOException ignore) {
            }
        }
    }

    @Override
    public void close() {
        closed = true;
    }
}
