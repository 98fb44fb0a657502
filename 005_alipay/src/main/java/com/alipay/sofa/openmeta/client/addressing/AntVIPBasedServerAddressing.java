package com.alipay.sofa.openmeta.client.addressing;

import com.alipay.openmeta.client.ServerAddressing;
import com.alipay.sofa.openmeta.client.utils.SystemUtils;
import com.alipay.sofa.sofamq.com.shade.alipay.antvip.client.AntVipClient;
import com.alipay.sofa.sofamq.org.shade.apache.commons.lang.StringUtils;

import java.net.URI;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AntVIP based server addressing.
 */
public class AntVIPBasedServerAddressing implements ServerAddressing {
    /**
     * Address pattern for short domain (no dot):   antvip://domain
     */
    private static Pattern          shortDomainPattern    = Pattern
                                                              .compile("antvip://(.*/)?[^.]*");
    /**
     * Address pattern for domain only:  antvip://domain
     */
    private static Pattern          shortEndpointPattern  = Pattern
                                                              .compile("antvip://([^/]*)");
    /**
     * Address pattern for env and domain:  antvip://env/domain
     */
    private static Pattern          longEndpointPattern   = Pattern
                                                              .compile("antvip://([^/]*)/([^/]*)");

    private final String            schemaRegistryUrl;
    private final AntVIPConfiguration configuration;
    /**
     * Written by the refresher thread and read by callers, hence volatile; stays null until a
     * non-empty server list arrives.
     */
    private volatile List<String>    addresses;
    private final AntVIPRefresher.RefreshCallback refreshCallback;

    public AntVIPBasedServerAddressing(String schemaRegistryUrl) {
        this.schemaRegistryUrl = schemaRegistryUrl;
        this.configuration = parseAntVIPConfiguration(schemaRegistryUrl);
        this.refreshCallback = new AntVIPRefresher.RefreshCallback() {
            @Override
            public void call(AntVIPConfiguration configuration, List<String> servers) {
                // Null or empty lists are ignored, so the last good list survives a failed lookup.
                if (servers != null && servers.size() > 0) {
                    addresses = servers;
                }
            }
        };
        // Registration also creates the per-configuration antvip client that getServers uses
        // unless a global client is set, so it has to happen before any addresses() call.
        GlobalAntVIPRefresher.getInstance().register(configuration, refreshCallback);
    }

    @Override
    public String config() {
        return this.schemaRegistryUrl;
    }

    @Override
    public List<String> addresses() {
        // Fetches synchronously on first use; if that lookup also yields nothing, null is
        // returned.
        if (addresses == null) {
            updateAddresses();
        }
        return addresses;
    }

    private void updateAddresses() {
        List<String> addresses = GlobalAntVIPRefresher.getInstance().getServers(configuration);
        if (addresses != null && addresses.size() > 0) {
            this.addresses = addresses;
        }
    }

    private AntVIPConfiguration parseAntVIPConfiguration(String schemaRegistryUrl) {
        try {
            String env = null;
            String domain = null;
            URI uri = new URI(schemaRegistryUrl);
            // A non-antvip scheme, like a malformed URI, is caught below and rethrown as
            // IllegalArgumentException.
            if (!"antvip".equalsIgnoreCase(uri.getScheme())) {
                throw new UnsupportedOperationException("unsupport non-antvip config");
            }

            Matcher shortDomainMatcher = shortDomainPattern.matcher(schemaRegistryUrl);
            if (shortDomainMatcher.matches()) {
                // short domain, should get domain from server.conf:
                if (StringUtils.isBlank(SystemUtils.getLocalDomainName())) {
                    throw new RuntimeException(
                        String
                            .format(
                                "short domain schemaRegistryUrl %s in incomplete, cannot find domainname from server.conf",
                                schemaRegistryUrl));
                }

                schemaRegistryUrl = schemaRegistryUrl + "." + SystemUtils.getLocalDomainName();
            }

            Matcher shortEndpointMatcher = shortEndpointPattern.matcher(schemaRegistryUrl);
            if (shortEndpointMatcher.matches()) {
                domain = shortEndpointMatcher.group(1);
            }

            Matcher longEndpointMatcher = longEndpointPattern.matcher(schemaRegistryUrl);
            if (longEndpointMatcher.matches()) {
                env = longEndpointMatcher.group(1);
                domain = longEndpointMatcher.group(2);
            }

            AntVIPConfiguration configuration = new AntVIPConfiguration();
            configuration.setEnv(env);
            configuration.setDomain(domain);
            return configuration;
        } catch (Exception e) {
            throw new IllegalArgumentException("illegal schema registry url config: "
                                               + schemaRegistryUrl, e);
        }
    }

    @Override
    public void close() {
        // Removing the last callback for this configuration also closes its shared client.
        GlobalAntVIPRefresher.getInstance().unregister(configuration, refreshCallback);
    }

    /**
     * Set AntVipClient.
     * If you have other default AntVipClient init,
     * you can use this function to setup.
     *
     * @param antVipClient client used globally for all configurations
     */
    public void setAntVipClient(AntVipClient antVipClient) {
        // Affects every instance, since the refresher prefers this client over per-configuration
        // ones.
        GlobalAntVIPRefresher.getInstance().setGlobalAntVipClient(antVipClient);
    }
}
