package com.alipay.sofa.boot.autoconfigure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alipay.boot.dms.health.MqHealthChecker;
import com.alipay.boot.dtx.spring.healthcheck.DtxHealthChecker;
import com.alipay.boot.sofarpc.adapter.helper.EnterpriseConsumerConfigHelper;
import com.alipay.boot.sofarpc.spring.listener.EnterpriseSofaBootRpcStartListener;
import com.alipay.boot.sofarpc.spring.mvc.WebMvcInterceptorConfig;
import com.alipay.drm.client.DRMClient;
import com.alipay.guardian.client.sofalite.limit.LimitGuardianFactory;
import com.alipay.sofa.batch.healthcheck.BatchHealthChecker;
import com.alipay.sofa.isle.core.EnterpriseModelCreatingStage;
import com.alipay.sofa.isle.stage.ModelCreatingStage;
import com.alipay.sofa.rpc.boot.context.SofaBootRpcStartListener;
import com.alipay.sofa.rpc.boot.runtime.adapter.helper.ConsumerConfigHelper;
import com.alipay.sofa.scheduler.healthcheck.SchedulerHealthChecker;
import com.alipay.sofa.security.switcher.drm.GlobalSwitchResource;
import com.alipay.sofa.tracer.boot.compatible.zipkin.configuration.DSTSofaTracerSpanRemoteReporter;
import com.alipay.sofa.tracer.plugins.dst.DstReporterConfiguration;
import com.alipay.sofa.tracer.plugins.zipkin.ZipkinSofaTracerSpanRemoteReporter;
import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * The enterprise auto-configurations create their beans when their conditions hold and leave
 * them out when not; the remote tracer reporter finds its collector at the address server and
 * posts spans there (both a loopback server here).
 */
public class EnterpriseAutoConfigurationTest {

    @Configuration
    @EnableAutoConfiguration
    static class App {
    }

    private static ConfigurableApplicationContext start(String... properties) {
        return new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE)
            .properties(properties).run();
    }

    @Test
    public void beansArePresentWhenConditionsHold() {
        try (ConfigurableApplicationContext context = start("spring.application.name=bootapp",
            "com.alipay.sofa.rpc.mvcRemoveRpcContext=true", "com.alipay.sofa.tracer.reporter=dst",
            "com.alipay.sofa.dtx.enabled=true")) {
            for (Class<?> type : new Class<?>[] { BatchHealthChecker.class, MqHealthChecker.class,
                    DtxHealthChecker.class, SchedulerHealthChecker.class,
                    GlobalSwitchResource.class, EnterpriseModelCreatingStage.class,
                    WebMvcInterceptorConfig.class, DstReporterConfiguration.class }) {
                assertEquals(type.getName(), 1, context.getBeanNamesForType(type).length);
            }
            assertTrue(context.getBean(SofaBootRpcStartListener.class) instanceof EnterpriseSofaBootRpcStartListener);
            ConsumerConfigHelper helper = context.getBean(ConsumerConfigHelper.class);
            assertTrue(helper instanceof EnterpriseConsumerConfigHelper);
            assertEquals("bootapp", helper.getAppName());
            // the limiting rules come through dynamic config
            DRMClient.getInstance().push("com.alipay.guardian.client.sofalite.drm.GuardianDrm",
                "limitRules", "pay:10");
            assertEquals("pay:10", context.getBean(LimitGuardianFactory.class).getRules());
        }
    }

    @Test
    public void beansAreAbsentWhenConditionsDoNotHold() {
        try (ConfigurableApplicationContext context = start("spring.application.name=bootapp",
            "com.alipay.sofa.dtx.enabled=false", "com.alipay.sofa.boot.enable-isle=false")) {
            for (Class<?> type : new Class<?>[] { DtxHealthChecker.class, ModelCreatingStage.class,
                    WebMvcInterceptorConfig.class, DstReporterConfiguration.class,
                    ZipkinSofaTracerSpanRemoteReporter.class }) {
                assertEquals(type.getName(), 0, context.getBeanNamesForType(type).length);
            }
            assertFalse(context.getBeanNamesForType(BatchHealthChecker.class).length == 0);
        }
    }

    @Test
    public void remoteReporterPostsToCollectorFoundAtAddressServer() throws Exception {
        final List<String> received = new CopyOnWriteArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/vip", exchange -> {
            byte[] body = (exchange.getRequestURI().getQuery().equals("instanceId=i-1") ? base
                : "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/api/v2/spans", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(202, -1);
            exchange.close();
        });
        server.start();
        try (ConfigurableApplicationContext context = start("spring.application.name=bootapp",
            "com.alipay.sofa.tracer.reporter=zipkin", "com.alipay.sofa.tracer.zipkin.enabled=true",
            "com.alipay.instanceid=i-1", "com.telnonor.antvip.endpoint=" + base + "vip")) {
            ZipkinSofaTracerSpanRemoteReporter reporter = context
                .getBean(ZipkinSofaTracerSpanRemoteReporter.class);
            assertTrue(reporter instanceof DSTSofaTracerSpanRemoteReporter);
            assertEquals(base, reporter.getBaseUrl());
            assertEquals("i-1", System.getProperty("instanceId"));
            reporter.report(Collections.singletonList(Collections.singletonMap("traceId", "t1")));
            assertEquals(1, received.size());
            assertEquals("t1", JSON.parseArray(received.get(0)).getJSONObject(0).getString("traceId"));
        } finally {
            server.stop(0);
            System.clearProperty("instanceId");
        }
    }
}
