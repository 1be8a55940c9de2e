package org.springframework.cloud.tsf.route;

import static org.assertj.core.api.Assertions.assertThat;

import com.tencent.tsf.consul.TsfConsulClient;

import consul.standin.ConsulStandIn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.tsf.route.annotation.EnableTsfRoute;
import org.springframework.cloud.tsf.route.config.TsfRouteAutoConfiguration;
import org.springframework.cloud.tsf.route.interceptor.TsfRouteAsyncRestTemplateInterceptor;
import org.springframework.cloud.tsf.route.interceptor.TsfRouteRestTemplateInterceptor;
import org.springframework.cloud.tsf.route.interceptor.feign.TsfRouteFeignRequestInterceptor;
import org.springframework.cloud.tsf.route.sync.TsfRouteAffinityManager;
import org.springframework.cloud.tsf.route.sync.TsfRouteRuleManager;
import org.springframework.cloud.tsf.route.sync.TsfRouteSyncTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The library as an application loads it: a Boot context with {@link EnableTsfRoute}, Consul served by the stand-in.
 */
@SpringBootTest(classes = TsfRouteApplicationTest.Application.class, webEnvironment = SpringBootTest.WebEnvironment.NONE,
        properties = {"tsf_namespace_id=ns1", "tsf_region=region-1", "tsf_zone=zone-1", "consul.token=token-a",
                "spring.cloud.consul.token=token-b", "spring.cloud.gateway.enabled=false"})
class TsfRouteApplicationTest {

    static final ConsulStandIn CONSUL = startConsul();

    @Autowired
    ApplicationContext context;

    @Autowired
    TsfConsulClient client;

    static ConsulStandIn startConsul() {
        try {
            return new ConsulStandIn(0, null).start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void consulPort(DynamicPropertyRegistry registry) {
        registry.add("spring.cloud.consul.port", CONSUL::getPort);
    }

    @AfterAll
    static void stopConsul() {
        CONSUL.stop();
    }

    @Test
    void enableStartsManagersAndInterceptorsWithSettings() {
        assertThat(context.getBeanNamesForType(TsfRouteRuleManager.class)).hasSize(1);
        assertThat(context.getBeanNamesForType(TsfRouteAffinityManager.class)).hasSize(1);
        assertThat(context.getBeanNamesForType(TsfRouteRestTemplateInterceptor.class)).hasSize(1);
        assertThat(context.getBeanNamesForType(TsfRouteAsyncRestTemplateInterceptor.class)).hasSize(1);
        assertThat(context.getBeanNamesForType(TsfRouteFeignRequestInterceptor.class)).hasSize(1);
        assertThat(TsfRouteAutoConfiguration.getNamespaceId()).isEqualTo("ns1");
        assertThat(TsfRouteAutoConfiguration.getTsfRegion()).isEqualTo("region-1");
        assertThat(TsfRouteAutoConfiguration.getTsfZone()).isEqualTo("zone-1");
        assertThat(TsfRouteAutoConfiguration.getAclToken()).isEqualTo("token-a");
    }

    @Test
    void ruleArrivesAndLeavesThroughTheWatchingManager() throws InterruptedException {
        client.setKVValue("route/ns1/provider", String.format(TsfRouteSyncTest.RULE, "ns1"));
        assertThat(await(() -> TsfRouteRuleManager.getRouteRuleGroup("ns1", "provider") != null)).isTrue();
        client.deleteKVValue("route/ns1/provider");
        assertThat(await(() -> TsfRouteRuleManager.getRouteRuleGroup("ns1", "provider") == null)).isTrue();
    }

    /**
     * Waits well under the 55 s of a blocking query, so a change must wake the watch.
     */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    @Configuration
    @EnableAutoConfiguration
    @EnableTsfRoute
    static class Application {
    }
}
