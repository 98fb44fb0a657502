/*
 * Drives real consumer calls to a locally exported Account service and inspects what the consumer
 * filters leave behind. Probe, at the end of the consumer chain, snapshots the span tags, context
 * attachments and mesh uid of each call into static fields. SignatureProbe does the same for the
 * signature header on the provider side. Setup turns on zone mode with two zones, gives the
 * consumer one provider group per zone and pushes an LDC route rule, so later calls route by their
 * first argument; downgrade rules are pushed inside the tests themselves.
 */
package com.alipay.sofa.rpc.filter;

import com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import com.alipay.drm.client.DRMClient;
import com.alipay.sofa.rpc.client.ProviderGroup;
import com.alipay.sofa.rpc.client.ProviderHelper;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.config.ServerConfig;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.ldc.LdcProviderDrmHolder;
import com.alipay.zoneclient.api.EnterpriseZoneClientHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A reference call passes 002's consumer filters: the LDC route rule picks the zone of the uid, the special
 * filter writes the LDC attachments, the mesh filter the mesh uid, the tracer filter its span tags, and a downgrade
 * rule pushed through DRM rejects the call.
 */
public class ConsumerFiltersTest {

    public interface Account {
        String balance(String uid);

        String transfer(String uid);
    }

    /** runs after 002's consumer filters and keeps what they left behind */
    @Extension(value = "probe", order = 100)
    public static class Probe extends Filter {
        /**
         * Overwritten by every call through the consumer, so assertions read the most recent call
         * only.
         */
        static Map<String, String> tags;
        static Map<String, Object> attachments;
        static Object              meshUid;

        @Override
        public SofaResponse invoke(FilterInvoker invoker, SofaRequest request) {
            // Copied into new maps so the values stay readable after the call returns, whatever
            // happens to the live span and context afterwards.
            tags = new HashMap<String, String>(SofaTraceContextHolder.getSofaTraceContext().getCurrentSpan()
                .getTagsWithStr());
            attachments = new HashMap<String, Object>(RpcInternalContext.getContext().getAttachments());
            meshUid = request.getRequestProp("mesh_uid");
            return invoker.invoke(request);
        }
    }

    /** provider side: keeps the signature header the transport added */
    @Extension(value = "signatureProbe", order = 100)
    public static class SignatureProbe extends Filter {
        static Object signature;

        @Override
        public SofaResponse invoke(FilterInvoker invoker, SofaRequest request) {
            // Read on the provider, so it holds only what actually arrived with the request.
            signature = request.getRequestProp("x-teldanix-authorization");
            return invoker.invoke(request);
        }
    }

    /**
     * Proxy shared by the tests; its routing depends on the zone groups and route rule set up once
     * in setUp.
     */
    private static Account account;

    private static int     port;

    @BeforeClass
    public static void setUp() {
        System.setProperty("zonemng_zone_url", "http://127.0.0.1:1/zonemng");
        // Each entry is zone:city:uid range, so RZ00A is city HZ for 00-49, which the _targetCity
        // assertion later confirms.
        System.setProperty("zoneclient.zones", "RZ00A:HZ:00-49;RZ00B:SH:50-99");
        EnterpriseZoneClientHolder.setZoneMode(true);

        // Port 0 lets the server take a free port; the real one is read back after export.
        ServerConfig server = new ServerConfig().setPort(0);
        new ProviderConfig<Account>().setInterfaceId(Account.class.getName()).setAppName("rpc-app")
            .setRef(new Account() {
                @Override
                public String balance(String uid) {
                    return uid + ":100";
                }

                @Override
                public String transfer(String uid) {
                    return uid + ":done";
                }
            }).setServer(server).setFilterRef(Collections.<Filter> singletonList(new SignatureProbe())).export();
        // Kept for gatewayKeysSignTheRequest, which connects straight to this provider.
        port = server.getPort();

        ConsumerConfig<Account> consumer = new ConsumerConfig<Account>().setInterfaceId(Account.class.getName())
            .setAppName("rpc-app").setFilterRef(Collections.<Filter> singletonList(new Probe()));
        account = consumer.refer();
        // zone RZ00A serves uids ending 00-49; RZ00B's provider does not exist
        consumer.getConsumerBootstrap().getCluster().getAddressHolder().updateProviders(new ProviderGroup(
            "RZ00A", Arrays.asList(ProviderHelper.toProviderInfo("bolt://127.0.0.1:" + server.getPort()
                                                                 + "?zone=RZ00A&appName=rpc-app"))));
        // Pointing RZ00B at port 1 means only uids routed to RZ00A can reach the working provider.
        consumer.getConsumerBootstrap().getCluster().getAddressHolder().updateProviders(new ProviderGroup(
            "RZ00B", Arrays.asList(ProviderHelper.toProviderInfo("bolt://127.0.0.1:1?zone=RZ00B"))));

        // Creates the holder before the push so it is there to take the route config.
        LdcProviderDrmHolder.getInstance();
        // The serviceName is the interface name with version 1.0, and the rule takes the first
        // call argument as the routing value.
        DRMClient.getInstance().push("com.alipay.sofa.rpc.ldc.route.drm.config", "routeConfig",
            "[{\"serviceName\":\"" + Account.class.getName() + ":1.0\",\"rule\":\"seq.get(args, 0)\"}]");
    }

    @AfterClass
    public static void tearDown() {
        // Zone mode is switched off and its properties cleared so zone routing does not carry into
        // other test classes.
        EnterpriseZoneClientHolder.setZoneMode(false);
        System.clearProperty("zonemng_zone_url");
        System.clearProperty("zoneclient.zones");
    }

    @Test
    public void uidRoutesToItsZoneWithAttachmentsAndTags() {
        // Uid 2012 ends in 12, inside 00-49, so the call goes to RZ00A, city HZ, and succeeds on
        // the exported provider.
        assertEquals("2012:100", account.balance("2012"));
        assertEquals("RZ00A", Probe.attachments.get("_targetZone"));
        assertEquals("HZ", Probe.attachments.get("_targetCity"));
        assertEquals("2012", Probe.attachments.get("_uid"));
        assertEquals("2012", Probe.meshUid);
        assertEquals("2012", Probe.tags.get("user.id"));
        assertEquals("RZ00A", Probe.tags.get("remote.zone"));
        assertEquals("rpc-app", Probe.tags.get("remote.app"));
        // The router record shows the registry router chose the providers.
        assertEquals("REGISTRY", Probe.tags.get("router.record"));
    }

    @Test
    public void gatewayKeysSignTheRequest() {
        // The direct URL bypasses zone routing, and the gateway.ak, gateway.sk and gateway.host
        // parameters make the consumer add a signature header that SignatureProbe captures.
        Account signed = new ConsumerConfig<Account>().setInterfaceId(Account.class.getName()).setAppName("rpc-app")
            .setDirectUrl("bolt://127.0.0.1:" + port).setParameter("gateway.ak", "ak1").setParameter("gateway.sk", "sk1")
            .setParameter("gateway.host", "account.example").refer();
        assertEquals("3001:100", signed.balance("3001"));
        String header = String.valueOf(SignatureProbe.signature);
        // The header doubles as the assertion message, so a failure shows exactly what was sent.
        assertTrue(header, header.startsWith("Signature keyId=\"ak1\",algorithm=\"hmac-sha256\""));
        assertTrue(header, header.contains("headers=\"host service ts\""));
    }

    @Test
    public void downgradeRuleRejects() {
        DRMClient.getInstance().push("com.alipay.sofa.middleware.servicegov.apps.rpc-app", "downgradeRule",
            "{\"appName\":\"rpc-app\",\"enabled\":true,\"downgradeRules\":[{\"enabled\":true,\"conditions\":["
                    + "{\"type\":\"SYSTEM\",\"field\":\"destination.method.name\",\"operation\":\"EQUAL\","
                    + "\"value\":[\"transfer\"]}],"
                    + "\"actions\":[{\"type\":\"REJECT\",\"enabled\":true,\"extension\":[{\"key\":\"exceptionMsg\","
                    + "\"value\":\"busy\"}]}]}]}");
        // Only transfer matches the EQUAL condition on the method name, so balance still passes.
        assertEquals("2001:100", account.balance("2001"));
        try {
            account.transfer("2001");
            fail("the downgrade rule names the method transfer");
        } catch (SofaRpcException e) {
            // The message joins a fixed prefix with the exceptionMsg value taken from the rule's
            // REJECT action.
            assertEquals(502, e.getErrorType());
            assertEquals("Downgrade by downgrade rules. busy", e.getMessage());
        }
    }

    @Test
    public void disabledDowngradeRuleLeavesTheNextRule() {
        String condition = "\"conditions\":[{\"type\":\"SYSTEM\",\"field\":\"destination.method.name\","
                           + "\"operation\":\"EQUAL\",\"value\":[\"transfer\"]}],\"actions\":[{\"type\":\"REJECT\","
                           + "\"enabled\":true,\"extension\":[{\"key\":\"exceptionMsg\",\"value\":";
        // The first rule is disabled and would say "off"; the enabled second rule names the same
        // method, so a message ending in "closed" proves the disabled one was skipped.
        DRMClient.getInstance().push("com.alipay.sofa.middleware.servicegov.apps.rpc-app", "downgradeRule",
            "{\"appName\":\"rpc-app\",\"enabled\":true,\"downgradeRules\":[{\"enabled\":false," + condition
                    + "\"off\"}]}]},{\"enabled\":true," + condition + "\"closed\"}]}]}]}");
        try {
            account.transfer("2002");
            fail("the enabled rule names the method transfer");
        } catch (SofaRpcException e) {
            assertEquals("Downgrade by downgrade rules. closed", e.getMessage());
        }
    }
}
