/*
 * Makes HttpClient open HTTPS connections through a SOCKS proxy at a fixed host and port. TLS and
 * hostname checks come from the inherited SSL factory, which layers them over the socket made
 * here.
 */
package com.alipay.sofa.gateway.api.internal.util.network.impl.httpComponents;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

/**
 * a ssl connection socket factory for socks Proxy
 */
public class SocksProxySslConnectionSocketFactory extends SSLConnectionSocketFactory {
    /**
     * Fixed per factory instance; a new Proxy object is built from them for each socket.
     */
    private final String proxyHost;
    private final int    proxyPort;

    public SocksProxySslConnectionSocketFactory(final SSLContext sslContext,
                                                final HostnameVerifier hostnameVerifier,
                                                String proxyHost, int proxyPort) {
        super(sslContext, hostnameVerifier);
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    /**
     * Returns an unconnected socket bound to the proxy, so its later connection to the target goes
     * through SOCKS.
     */
    @Override
    public Socket createSocket(final HttpContext context) throws IOException {
        Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyHost, proxyPort));
        return new Socket(proxy);
    }
}
