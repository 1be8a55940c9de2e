/*
 * Loads the library as an application would and checks it end to end. It builds a Boot context
 * with route support, Consul served by ConsulStandIn, and two HTTP servers registered as provider
 * versions v1 and v2. Static initialisation starts Consul and both providers before Spring builds
 * the context, and consulPort hands Consul's port to that context. Each routing test first calls
 * provider with no rule and expects both versions. It then writes a rule into Consul's key-value
 * store, waits for the rule manager to pick it up, and expects only v2. Finally it deletes the
 * rule and waits for it to disappear.
 */
package org.springframework.cloud.tsf.route;

import static org.assertj.core.api.Assertions.assertThat;

import com.ecwid.consul.v1.agent.model.NewService;
import com.sun.net.httpserver.HttpServer;
import com.tencent.tsf.consul.TsfConsulClient;

import consul.standin.ConsulStandIn;

import feign.Client;
import feign.Feign;
import feign.Param;
import feign.RequestLine;
import feign.Target;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.cloud.openfeign.FeignContext;
import org.springframework.cloud.tsf.route.annotation.EnableTsfRoute;
import org.springframework.cloud.tsf.route.config.TsfRouteAutoConfiguration;
import org.springframework.cloud.tsf.route.interceptor.TsfRouteAsyncRestTemplateInterceptor;
import org.springframework.cloud.tsf.route.interceptor.TsfRouteRestTemplateInterceptor;
import org.springframework.cloud.tsf.route.interceptor.feign.TsfRouteFeignInvocationHandlerFactory;
import org.springframework.cloud.tsf.route.interceptor.feign.TsfRouteFeignRequestInterceptor;
import org.springframework.cloud.tsf.route.interceptor.feign.TsfRouterFeignClientWrapper;
import org.springframework.cloud.tsf.route.interceptor.feign.TsfRouterFeignContext;
import org.springframework.cloud.tsf.route.sync.TsfRouteAffinityManager;
import org.springframework.cloud.tsf.route.sync.TsfRouteRuleManager;
import org.springframework.cloud.tsf.route.sync.TsfRouteSyncTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.client.AsyncRestTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * The library as an application loads it: a Boot context with {@link EnableTsfRoute}, Consul served by the stand-in,
 * and two instances of "provider" (versions v1 and v2) that answer with their version.
 */
@SpringBootTest(classes = TsfRouteApplicationTest.Application.class, webEnvironment = SpringBootTest.WebEnvironment.NONE,
        properties = {"tsf_namespace_id=ns1", "tsf_region=region-1", "tsf_zone=zone-1", "consul.token=token-a",
                "spring.cloud.consul.token=token-b", "spring.cloud.gateway.enabled=false"})
class TsfRouteApplicationTest {

    // Must be initialised before PROVIDERS, because static fields initialise in textual order and
    // provider() reads CONSUL.getPort().
    static final ConsulStandIn CONSUL = startConsul();

    static final List<HttpServer> PROVIDERS = Arrays.asList(provider("v1"), provider("v2"));

    // Sends GET calls on interface /echo/{id} to instances tagged TSF_PROG_VERSION=v2, with weight
    // 100 and fallback on. The tests call /echo/7 and expect this rule to apply.
    static final String ECHO_GET_TO_V2 = "[{namespaceId: ns1, microserviceName: provider, fallbackStatus: true, ruleList: [{"
            + "tagList: [{tagType: S, tagField: request.http.method, tagOperator: EQUAL, tagValue: GET},"
            + " {tagType: S, tagField: destination.interface, tagOperator: EQUAL, tagValue: '/echo/{id}'}],"
            + " destList: [{destWeight: 100, destItemList: [{destItemField: TSF_PROG_VERSION, destItemValue: v2}]}]}]}]";

    @Autowired
    ApplicationContext context;

    @Autowired
    TsfConsulClient client;

    @Autowired
    RestTemplate restTemplate;

    @Autowired
    AsyncRestTemplate asyncRestTemplate;

    @Autowired
    Provider provider;

    static ConsulStandIn startConsul() {
        try {
            // Its port is read back through getPort, both for registrations and for the context.
            return new ConsulStandIn(0, null).start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Starts an HTTP server that answers every path with the bare version string. It then
    // registers the server in Consul as service provider, with its namespace and version as tags.
    static HttpServer provider(String version) {
        try {
            // Port 0 lets the JDK pick a free loopback port, and a backlog of 0 uses the system
            // default.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // Context "/" matches every path, so /echo/7 also reaches this handler.
            server.createContext("/", exchange -> {
                // Using version.length() as the byte count holds because version strings such as
                // v1 are ASCII.
                exchange.sendResponseHeaders(200, version.length());
                exchange.getResponseBody().write(version.getBytes());
                exchange.close();
            });
            server.start();
            NewService service = new NewService();
            // The ids differ by version, so both instances stay registered under the one name
            // provider.
            service.setId("provider-" + version);
            service.setName("provider");
            service.setAddress("localhost");
            service.setPort(server.getAddress().getPort());
            // These tags are what the v2 destination of ECHO_GET_TO_V2 is matched against.
            service.setTags(Arrays.asList("TSF_NAMESPACE_ID=ns1", "TSF_PROG_VERSION=" + version));
            // A separate client is created because this runs during static initialisation, before
            // the context and its client bean exist.
            new TsfConsulClient("localhost", CONSUL.getPort()).agentServiceRegister(service);
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // The context is built after the static fields have run, so Consul's port is supplied at that
    // point instead of from a fixed property.
    @DynamicPropertySource
    static void consulPort(DynamicPropertyRegistry registry) {
        registry.add("spring.cloud.consul.port", CONSUL::getPort);
    }

    // stop(0) closes each provider without waiting for exchanges still in flight.
    @AfterAll
    static void stopServers() {
        PROVIDERS.forEach(server -> server.stop(0));
        CONSUL.stop();
    }

    @Test
    void enableStartsManagersAndInterceptorsWithSettings() {
        // Exactly one bean of each kind: the two managers holding rules and affinity, and the
        // three hooks for RestTemplate, AsyncRestTemplate and Feign.
        assertThat(context.getBeanNamesForType(TsfRouteRuleManager.class)).hasSize(1);
        assertThat(context.getBeanNamesForType(TsfRouteAffinityManager.class)).hasSize(1);
        assertThat(context.getBeanNamesForType(TsfRouteRestTemplateInterceptor.class)).hasSize(1);
        assertThat(context.getBeanNamesForType(TsfRouteAsyncRestTemplateInterceptor.class)).hasSize(1);
        assertThat(context.getBeanNamesForType(TsfRouteFeignRequestInterceptor.class)).hasSize(1);
        assertThat(TsfRouteAutoConfiguration.getNamespaceId()).isEqualTo("ns1");
        assertThat(TsfRouteAutoConfiguration.getTsfRegion()).isEqualTo("region-1");
        assertThat(TsfRouteAutoConfiguration.getTsfZone()).isEqualTo("zone-1");
        // Both consul.token and spring.cloud.consul.token are set, and the ACL token read is
        // token-a, the value of consul.token.
        assertThat(TsfRouteAutoConfiguration.getAclToken()).isEqualTo("token-a");
    }

    @Test
    void ruleArrivesAndLeavesThroughTheWatchingManager() throws Exception {
        // The group appears once the watch delivers the write under route/ns1/provider, and
        // disappears after the delete.
        client.setKVValue("route/ns1/provider", String.format(TsfRouteSyncTest.RULE, "ns1"));
        assertThat(await(() -> TsfRouteRuleManager.getRouteRuleGroup("ns1", "provider") != null)).isTrue();
        client.deleteKVValue("route/ns1/provider");
        assertThat(await(() -> TsfRouteRuleManager.getRouteRuleGroup("ns1", "provider") == null)).isTrue();
    }

    @Test
    void restTemplateCallsAreRoutedByTheRule() throws Exception {
        // laterRestTemplate is a prototype without @LoadBalanced, created only when fetched here
        // after startup. It must still carry exactly one route interceptor, and so must the
        // load-balanced bean.
        RestTemplate later = context.getBean("laterRestTemplate", RestTemplate.class);
        assertThat(later.getInterceptors()).filteredOn(TsfRouteRestTemplateInterceptor.class::isInstance).hasSize(1);
        assertThat(restTemplate.getInterceptors()).filteredOn(TsfRouteRestTemplateInterceptor.class::isInstance).hasSize(1);
        assertRouted(() -> restTemplate.getForObject("http://provider/echo/7", String.class));
    }

    @Test
    void asyncRestTemplateCallsAreRoutedByTheRule() throws Exception {
        // The route interceptor is expected at index 0, ahead of the pass-through interceptor
        // added in asyncRestTemplate().
        assertThat(asyncRestTemplate.getInterceptors().get(0)).isInstanceOf(TsfRouteAsyncRestTemplateInterceptor.class);
        // get() blocks, so answers collects the body of this very call.
        assertRouted(() -> asyncRestTemplate.getForEntity("http://provider/echo/7", String.class).get().getBody());
    }

    @Test
    void feignCallsAreRoutedByTheRule() throws Exception {
        // The library replaces FeignContext, and the Client it hands out for provider is the
        // wrapper.
        FeignContext feignContext = context.getBean(FeignContext.class);
        assertThat(feignContext).isInstanceOf(TsfRouterFeignContext.class);
        assertThat(feignContext.getInstance("provider", Client.class)).isInstanceOf(TsfRouterFeignClientWrapper.class);
        assertRouted(() -> provider.echo(7));

        // A Feign client built by hand, outside @FeignClient, is routed through the invocation
        // handler factory and the request interceptor. The target name "provider" is the service
        // the rule names.
        Echo echo = Feign.builder().client(context.getBean(Client.class))
                .invocationHandlerFactory(new TsfRouteFeignInvocationHandlerFactory())
                .requestInterceptor(new TsfRouteFeignRequestInterceptor())
                .target(new Target.HardCodedTarget<>(Echo.class, "provider", "http://provider"));
        assertRouted(() -> echo.echo(7));
    }

    /**
     * Without a rule both instances answer; while the rule holds, only v2.
     */
    void assertRouted(Callable<String> call) throws Exception {
        // Four calls with no rule must reach both v1 and v2.
        assertThat(answers(call)).containsOnly("v1", "v2");
        client.setKVValue("route/ns1/provider", ECHO_GET_TO_V2);
        try {
            // Waiting for the manager before calling keeps the check from running ahead of the
            // watch.
            assertThat(await(() -> TsfRouteRuleManager.getRouteRuleGroup("ns1", "provider") != null)).isTrue();
            assertThat(answers(call)).containsOnly("v2");
        } finally {
            client.deleteKVValue("route/ns1/provider");
            assertThat(await(() -> TsfRouteRuleManager.getRouteRuleGroup("ns1", "provider") == null)).isTrue();
        }
    }

    /**
     * Each call starts as a new request, with nothing left in the route context by the one before.
     */
    static Set<String> answers(Callable<String> call) throws Exception {
        Set<String> answers = new HashSet<>();
        // Four calls go into a set, so repeats collapse: v1, v2, v1, v2 gives {v1, v2}.
        for (int i = 0; i < 4; i++) {
            // Clearing the service name, method and API stands for a fresh request; values left
            // from an earlier call on this thread could otherwise decide routing.
            TsfContextCore.putDownstreamServiceName(null);
            TsfContextCore.putRequestHttpMethod(null);
            TsfContextCore.putDownstreamApi(null);
            answers.add(call.call());
        }
        return answers;
    }

    /**
     * Waits well under the 55 s of a blocking query, so a change must wake the watch.
     */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 10 s. The condition is checked before each sleep, so one
        // that already holds returns at once, and false means it never held in that time.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    // Called with 7, it requests /echo/7 from the service provider.
    @FeignClient("provider")
    interface Provider {
        @GetMapping("/echo/{id}")
        String echo(@PathVariable("id") int id);
    }

    // Uses Feign's own annotations, for use with Feign.builder rather than through Spring's
    // contract.
    interface Echo {
        @RequestLine("GET /echo/{id}")
        String echo(@Param("id") int id);
    }

    // A minimal application: auto-configuration, route support, and Provider as the only Feign
    // client.
    @Configuration
    @EnableAutoConfiguration
    @EnableTsfRoute
    @EnableFeignClients(clients = Provider.class)
    static class Application {

        @Bean
        @LoadBalanced
        RestTemplate restTemplate() {
            return new RestTemplate();
        }

        @Bean
        @Scope("prototype")
        RestTemplate laterRestTemplate() {
            return new RestTemplate();
        }

        @Bean
        @LoadBalanced
        AsyncRestTemplate asyncRestTemplate() {
            AsyncRestTemplate asyncRestTemplate = new AsyncRestTemplate();
            // A pass-through interceptor, so the list already holds one entry before the route
            // interceptor is added; the test expects the route interceptor at index 0.
            asyncRestTemplate.getInterceptors().add((request, body, execution) -> execution.executeAsync(request, body));
            return asyncRestTemplate;
        }
    }
}
